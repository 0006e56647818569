/*
 * Holds a single selection flag, false until something sets it.
 */
package com.ralrofen.common.data.entity

data class ShowPatternItem(

      var isSelect   : Boolean  = false
)
