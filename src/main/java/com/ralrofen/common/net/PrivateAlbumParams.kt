package com.ralrofen.common.net

/**
 * These are action values, not field keys: request, accept or reject, and share or notshare.
 */
object PrivateAlbumParams {
    const val REQUEST = "request"
    const val NOT_SEE = "notsee"
    const val ACCEPT = "accept"
    const val REJECT = "reject"
    const val NOT_SHARE = "notshare"
    const val SHARE = "share"
}
