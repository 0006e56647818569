/*
 * Pairs an album name with the Uri of its first item; both stay mutable.
 */
package com.ralrofen.common.data.gallery

import android.net.Uri

class Album(firstUri: Uri, name: String) {
    var name = ""
    var firstUri: Uri = firstUri
    init {
        this.name = name
        this.firstUri = firstUri
    }
}
