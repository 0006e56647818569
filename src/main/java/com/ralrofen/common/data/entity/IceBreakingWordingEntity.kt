/*
 * Groups IcebreakerEntity lists into five categories; no field has a default, so every list must
 * be supplied.
 */
package com.ralrofen.common.data.entity

data class IceBreakingWordingEntity(
    val controversial: List<IcebreakerEntity>,
    val experience: List<IcebreakerEntity>,
    val hypothetical: List<IcebreakerEntity>,
    val personalFact: List<IcebreakerEntity>,
    val relationship: List<IcebreakerEntity>
)
