package com.ralrofen.common.router.provider

/**
 * A blog list page whose filter the app center tab drives.
 */
interface IBlogService {
    fun isRequesting(): Boolean
    fun refreshPage()
}
