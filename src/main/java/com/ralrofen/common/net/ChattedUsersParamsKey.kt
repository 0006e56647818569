/*
 * Plain page and offset parameter names, without the bracketed grouping used elsewhere.
 */
package com.ralrofen.common.net

object ChattedUsersParamsKey {

    const val TYPE_PAGE = "page"
    const val TYPE_OFFSET = "offset"

}
