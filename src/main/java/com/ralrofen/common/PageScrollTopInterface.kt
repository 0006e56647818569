package com.ralrofen.common

/**
 * A page that can scroll back to its top, as when its tab is tapped again.
 */
interface PageScrollTopInterface {
    fun onScrollTop()
}
