package com.ralrofen.common

/**
 * A page that can scroll its list back to the top when its tab is tapped again.
 */
interface PageScrollTopInterface {
    fun onScrollTop()
}
