/*
 * Holds an album's name and an optional thumbnail Uri.
 */
package com.ralrofen.libs.gallery.entity

import android.net.Uri

data class AlbumEntity(
    val name: String,
    var thumb: Uri? = null
)
