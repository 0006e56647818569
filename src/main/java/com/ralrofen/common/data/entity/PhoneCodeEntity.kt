/*
 * Holds an Int phone code plus en, zh and locale strings.
 */
package com.ralrofen.common.data.entity

class PhoneCodeEntity(
    var en: String = "",
    var zh: String = "",
    var locale: String = "",
    var code: Int = 0
)
