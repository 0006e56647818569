package com.ralrofen.user.infoStuff.callback

interface StuffItemClickCallback {
    /** name is the option's text; key its id, or on a multi-select list the sum of the selected keys. */
    fun onItemClick(name: String, key: Long)
}
