/*
 * Wraps a single content string, empty by default, as a Serializable value.
 */
package com.ralrofen.common.data.entity

import java.io.Serializable

data class LifeWishEntity(val content: String = "") : Serializable
