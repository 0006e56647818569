/*
 * Open, mutable comment base adding string ids and text, each defaulting to empty, to what
 * BaseUserStatusEntity supplies.
 */
package com.ralrofen.common.data.entity

open class SpecificQuestionCommentBaseEntity(
    var id: String = "",
    var refId: String = "",
    var authorId: String = "",
    var questionId: String = "",
    var text: String = "",
    var commentId: String = ""
) : BaseUserStatusEntity()
