package com.ralrofen.user.adapter.specificQuestion.controller

import com.ralrofen.common.data.entity.SpecificQuestionCommentBaseEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.user.adapter.specificQuestion.SpecificQuestionCommentsAdapter

/**
 * One question's answer list: the current user's new answer goes on top (row type 0), a reply
 * (type 1) right under the answer it replies to and that answer's earlier replies.
 */
class SpecificQuestionCommentsControllerWrapper(private val adapter: SpecificQuestionCommentsAdapter) {

    private fun mine(id: String, text: String, refId: String = "") =
        SpecificQuestionCommentBaseEntity(id = id, refId = refId, text = text).apply {
            UserManager.getInstance().user?.let {
                authorId = it.userId
                userId = it.userId
                username = it.username
                avatar = it.avatar
            }
        }

    fun addComment(answerId: String, text: String) {
        adapter.addData(0, Pair(0, mine(answerId, text)))
    }

    fun replyComment(answerId: String, text: String, replyId: String) {
        val last = adapter.data.indexOfLast { it.second.id == replyId || it.second.refId == replyId }
        adapter.addData(last + 1, Pair(1, mine(answerId, text, replyId)))
    }

    /** Removes the answer and, with it, the replies to it. */
    fun removeComment(id: String) {
        adapter.data.filter { it.second.id == id || it.second.refId == id }.forEach { adapter.remove(it) }
    }
}
