/*
 * Pairs an album id with one Action from a closed set: rename, add photo, delete photo, or delete
 * the whole album.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.PhotoEntity

data class CustomAlbumChangeEvent(
    val albumId: Int,
    val action: Action,
) {
    /**
     * Sealed, so a when over Action can be exhaustive without an else branch.
     */
    sealed class Action {
        class ChangeName(val name: String) : Action()
        class AddPhoto(val photo: PhotoEntity) : Action()
        class DeletePhoto(val attachId: String) : Action()

        data object DeleteAlbum : Action()
    }
}
