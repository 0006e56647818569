/*
 * Holds a location update reply; Gson fills result from the JSON key ret, and result defaults to
 * -1.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName

data class UpdateLocationEntity(@SerializedName("ret") var result: Int = -1, var curAddress: String = "")
