/*
 * Holds a stored value, its lifetime in ms, and its creation time.
 */
package com.ralrofen.common.util

import java.io.Serializable

data class SpSaveModel<T>(var saveTime: Long,
                          var value: T,
                          var currentTime: Long = System.currentTimeMillis()) : Serializable
