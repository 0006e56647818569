/*
 * Binds a top-level question comment in the shared comment layout, with items given as Pair values
 * whose second value is the comment. Taps on the avatar or name open the profile callback. A menu
 * icon opens a MoreDialog: delete for the viewer's own comments, and report plus block or unblock
 * for others'. Avatar masking and blocked-author text follow the same rules as reply rows.
 */
package com.ralrofen.user.adapter.specificQuestion

import android.graphics.Paint
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.SpecificQuestionCommentBaseEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

class SpecificQuestionCommentParentProvider constructor(
    private val questionPosition: Int,
    private val replyOrDelClick: ((questionPosition: Int, myself: Boolean, entity: SpecificQuestionCommentBaseEntity) -> Unit)? = null,
    private val viewProfile: ((SpecificQuestionCommentBaseEntity) -> Unit)? = null,
    private val reportClick: ((String) -> Unit)? = null,
    private val blockClick: ((status: Boolean, String) -> Unit)? = null
) : BaseItemProvider<Any>() {

    /**
     * A var that defaults to 0, so the view type can be set after construction.
     */
    override var itemViewType = 0

    private val mySelf: UserEntity? by lazy {
        UserManager.getInstance().user
    }

    override val layoutId: Int
        get() = R.layout.item_specific_question_comment

    override fun convert(holder: BaseViewHolder, o: Any) {
        val any = o as Pair<Int, SpecificQuestionCommentBaseEntity>
        convert(holder, any)
    }

    fun convert(
        helper: BaseViewHolder,
        item: Pair<Int, SpecificQuestionCommentBaseEntity>
    ) {
        val ivAvatar = helper.getView<ImageView>(R.id.iv_avatar)
        val tvUserName = helper.getView<TextView>(R.id.tv_name)
        val tvReply = helper.getView<TextView>(R.id.tv_reply)
        val tvContent = helper.getView<TextView>(R.id.tv_content)
        val ivMenu = helper.getView<ImageView>(R.id.iv_specific_comment_menu)
        val entity = item.second
        val userId = entity.authorId
        val myself = userId == mySelf?.userId
        // ORing in the underline flag leaves it set once, however many times the row is rebound.
        with(tvReply) {
            // The underline flag is added to the existing paint flags.
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // The reply link is hidden on each bind, but its click still forwards the myself flag
            // with questionPosition.
            gone()
            text = string(com.ralrofen.common.R.string.label_reply_lower_case)
            click {
                replyOrDelClick?.invoke(questionPosition, myself, entity)
            }
        }
        ivAvatar.click {
            viewProfile?.invoke(entity)
        }
        tvUserName.click {
            viewProfile?.invoke(entity)
        }
        // The menu icon is shown on every row, whoever wrote the comment.
        ivMenu.apply {
            visible()
            click {
                // The dialog is built at tap time, so isBlocked() is read when the menu opens, not
                // when the row was bound.
                val dialog = MoreDialog.Builder(this@SpecificQuestionCommentParentProvider.context)
                    .apply {
                        // For the viewer's own comment, delete goes through replyOrDelClick with
                        // myself true, the same callback the reply link uses.
                        if (myself) {
                            addDeleteItem {
                                replyOrDelClick?.invoke(questionPosition, myself, entity)
                            }
                        } else {
                            // Report passes only the author id.
                            addReportItem {
                                reportClick?.invoke(entity.authorId)
                            }
                            // For a blocked author, an unblock entry is built by hand with an
                            // uppercased label and calls blockClick with false. Otherwise the
                            // block entry calls it with true.
                            if (entity.isBlocked()) {
                                addItem(
                                    MoreDialog.Item(
                                        com.ralrofen.common.R.drawable.profile_comment_hide,
                                        string(com.ralrofen.common.R.string.unblock).uppercase()
                                    ) to {
                                        blockClick?.invoke(false, entity.authorId)
                                    }
                                )
                            } else {
                                addBlockItem {
                                    blockClick?.invoke(true, entity.authorId)
                                }
                            }
                        }
                        cancelButton()
                    }
                    .build()
                dialog.show()
            }
        }
        // The same masking rule as reply rows applies: blocked, or hidden and not the viewer.
        ivAvatar.load(
            if ((entity.needHidden() && !myself) || entity.isBlocked()) {
                com.ralrofen.common.R.drawable.icon_profile_hidden
            } else {
                entity.avatar
            }, "option_circle"
        )
        // Blocked authors show a notice instead of their name and no body, and isAllCaps is reset
        // in both branches for recycled rows.
        if (entity.isBlocked()) {
            tvUserName.text = string(com.ralrofen.common.R.string.you_blocked_this_user)
            tvUserName.isAllCaps = false
            tvContent.gone()
        } else {
            tvUserName.text = entity.username
            tvUserName.isAllCaps = true
            tvContent.text = entity.text
            tvContent.visible()
        }

    }

}
