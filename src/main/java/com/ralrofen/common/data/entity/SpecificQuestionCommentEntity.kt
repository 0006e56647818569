/*
 * Comment carrying a list of nested comments, empty by default; generated equals and hashCode
 * compare only that list, not inherited fields.
 */
package com.ralrofen.common.data.entity

data class SpecificQuestionCommentEntity(
    var comments: List<SpecificQuestionCommentBaseEntity> = listOf()
) : SpecificQuestionCommentBaseEntity()
