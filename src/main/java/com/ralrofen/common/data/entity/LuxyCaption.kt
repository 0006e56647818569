package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * A tag put on a luxury photo.
 */
data class LuxyCaption(var id: String = "", var descr: String = "") : Serializable
