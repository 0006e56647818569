/*
 * Mutable country record whose fields all default to empty or zero.
 */
package com.ralrofen.common.db

class DbCountryEntity(
    var id: String = "",
    var name: String = "",
    var abbr: String = "",
    var code: String = "",
    var weight: Int = 0,
    var isDeveloped: Int = 0
)
