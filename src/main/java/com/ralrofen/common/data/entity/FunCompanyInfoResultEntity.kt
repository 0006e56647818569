/*
 * Carries a single string ret result, empty until set.
 */
package com.ralrofen.common.data.entity

class FunCompanyInfoResultEntity {
    var ret: String = ""
}
