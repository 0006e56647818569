package com.ralrofen.user.infoStuff.callback

/**
 * What a page of StuffInfoDialog asks of the dialog that holds it.
 */
interface PagerControllerCallback {
    /** A single-select page chose value for type: store it and go to the next page. */
    fun pageNextByData(type: String, value: Long)

    /** The shown page selects several options, so the dialog shows its Next button. */
    fun isMultiplePage(isMultiple: Boolean)

    /** A multi-select page's current sum of selected keys. */
    fun multipleSelected(type: String, ids: Long)

    fun dismissDialog()
}
