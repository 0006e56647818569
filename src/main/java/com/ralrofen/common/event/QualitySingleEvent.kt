/*
 * Pairs a type code with a status code; equality compares both.
 */
package com.ralrofen.common.event

data class QualitySingleEvent(var type: Int, var status: Int) {
}
