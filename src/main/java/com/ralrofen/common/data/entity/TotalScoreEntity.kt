/*
 * Pairs a user score with a weight as plain integers, compared by both values.
 */
package com.ralrofen.common.data.entity

data class TotalScoreEntity(
    val user: Int,
    val weight: Int
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TotalScoreEntity) return false

        if (user != other.user) return false
        if (weight != other.weight) return false

        return true
    }

    override fun hashCode(): Int {
        var result = user.hashCode()
        // An Int hashes to itself, so user 2 and weight 3 give 2*31+3 = 65.
        result = 31 * result + weight.hashCode()
        return result
    }

    override fun toString(): String {
        return "TotalScoreEntity(user=$user, weight=$weight)"
    }
}
