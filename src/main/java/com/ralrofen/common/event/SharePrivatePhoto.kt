package com.ralrofen.common.event

/**
 * Whether private photos were shared with a user or that share was taken back.
 */
enum class SharePrivatePhoto {
    SHARE_ACTION,
    UN_SHARE_ACTION
}
