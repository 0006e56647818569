/*
 * Read-only, Serializable pair of attachment id and URL, with both values defaulting to empty
 * strings.
 */
package com.ralrofen.common.data.entity

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ValuableIdeaAttachEntity(@SerializedName("attachId") val attachId: String = "",
                                    @SerializedName("url") val url: String = "") : Serializable
