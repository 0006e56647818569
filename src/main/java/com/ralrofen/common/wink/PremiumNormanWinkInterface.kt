package com.ralrofen.common.wink

/**
 * What the wink pages tell the wink dialog.
 */
interface PremiumNormanWinkInterface {
    fun onSendWink(id: String)

    fun onSendInviteSuccess(winkMsg: String, roomId: String, roomName: String)

    /** page is an offset from the current page. */
    fun goToSendCard(page: Int)

    fun cancelSendWink()

    fun sendPremiumWink(ret: Boolean)
}
