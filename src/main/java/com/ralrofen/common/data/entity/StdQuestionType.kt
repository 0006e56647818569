/*
 * Wraps a single mutable standard-type string.
 */
package com.ralrofen.common.data.entity

data class StdQuestionType(
    var stdType: String
)
