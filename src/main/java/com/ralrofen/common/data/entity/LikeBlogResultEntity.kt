/*
 * Carries a single vote count that defaults to zero when not supplied.
 */
package com.ralrofen.common.data.entity

class LikeBlogResultEntity(val voteCount: Int = 0)
