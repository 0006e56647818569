/*
 * Mutable state record whose string fields, including countryId, default to empty.
 */
package com.ralrofen.common.db

class DbStateEntity(
    var id: String = "",
    var countryId: String = "",
    var name: String = "",
    var abbr: String = "",
)
