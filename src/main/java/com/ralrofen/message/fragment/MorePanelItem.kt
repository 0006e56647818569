/*
 * Pairs an icon resource id with a type string for one panel item.
 */
package com.ralrofen.message.fragment

data class MorePanelItem(val iconRes: Int, val type: String)
