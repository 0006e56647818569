/*
 * Holds one key string from an email code check.
 */
package com.ralrofen.common.data.entity

data class VerifyEmailCodeResult(
    var key: String = ""
)
