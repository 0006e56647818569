/*
 * Holds one Spotify track's details, is Java Serializable, and can be reset in place through clear
 * instead of being rebuilt.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class SpotifyMusicEntity(
    var artists: String = "",
    var externalUrl: String = "",
    var id: String = "",
    var name: String = "",
    var popularity: Int = 0,
    var url: String = "",
    var image: PhotoEntity = PhotoEntity(),
    var isPlaying: Boolean = false
): Serializable {

    /**
     * Sets every field back to its constructor default, giving image a new PhotoEntity rather than
     * clearing the old one.
     */
    fun clear() {
        artists = ""
        externalUrl = ""
        id = ""
        name = ""
        popularity = 0
        url = ""
        image = PhotoEntity()
        isPlaying = false
    }

}
