package com.ralrofen.common

/** The wink chosen in the wink settings; empty when none is. */
const val KEY_WINK = "KEY_WINK_(user_id)"
