package com.ralrofen.common.data

/**
 * Where a search looks: anywhere, in a chosen region, or around the current location.
 */
enum class BrowseLocationType {
    ANYWHERE,
    REGION,
    CURRENT_LOCATION
}
