/*
 * Pairs a title with content text, and either one may be null.
 */
package com.ralrofen.common.data.entity

data class AuthorityItemBean(
    var title: String?,
    var content: String?
)
