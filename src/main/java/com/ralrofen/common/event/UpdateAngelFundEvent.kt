/*
 * Wraps one mutable AngleFundResultEntity; the data class supplies equality, copy and toString.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.AngleFundResultEntity

data class UpdateAngelFundEvent(var fundEntity:AngleFundResultEntity)
