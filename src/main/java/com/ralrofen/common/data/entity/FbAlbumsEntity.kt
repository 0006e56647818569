/*
 * A list of albums plus paging cursors; either may be null.
 */
package com.ralrofen.common.data.entity

import java.util.ArrayList

data class FbAlbumsEntity(
    val data: ArrayList<FbAlbumEntity>?,
    val paging: FbCursorsEntity?
)
