package com.ralrofen.common.stickeydecoration

/**
 * Names the group of an adapter position; consecutive positions with the same name share a header.
 */
interface StickyGroupListener {
    fun getGroupName(position: Int): String?
}
