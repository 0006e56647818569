/*
 * Carries one read-only state string, and as a data class it compares equal by that string.
 */
package com.ralrofen.common.event

data class SpotifyMusicChangeEvent(
    val state: String
)
