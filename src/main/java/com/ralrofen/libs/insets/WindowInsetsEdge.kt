package com.ralrofen.libs.insets

/** Which system insets a view makes room for. */
enum class WindowInsetsEdge {
    /** The status bar, at the top. */
    HEADER,

    /** The navigation bar or the keyboard, whichever is taller, at the bottom. */
    CONTENT,

    /** The status bar at the top and the navigation bar at the bottom. */
    ALL
}
