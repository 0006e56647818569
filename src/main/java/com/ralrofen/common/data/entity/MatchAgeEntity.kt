package com.ralrofen.common.data.entity

import java.io.Serializable

/**
 * The age range a user is looking for; 0 means no bound was set.
 */
data class MatchAgeEntity(var min: Int = 0, var max: Int = 0) : Serializable
