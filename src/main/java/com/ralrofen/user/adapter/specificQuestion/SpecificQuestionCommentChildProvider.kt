/*
 * Binds a reply row under a question comment as view type 1, using the comment layout but indented
 * and with a smaller avatar. Each item is a Pair whose second value is the comment. Comparing the
 * author id with the signed-in user decides whether a delete action appears and whether a hidden
 * author's avatar is masked. Taps on that action, the avatar or the name are forwarded with
 * questionPosition to the constructor callbacks.
 */
package com.ralrofen.user.adapter.specificQuestion

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.SpecificQuestionCommentBaseEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

class SpecificQuestionCommentChildProvider constructor(
    private val questionPosition: Int,
    private val replyOrDelClick: ((questionPosition: Int, myself: Boolean, entity: SpecificQuestionCommentBaseEntity) -> Unit)? = null,
    private val viewProfile: ((SpecificQuestionCommentBaseEntity) -> Unit)? = null
) : BaseItemProvider<Any>() {

    /**
     * Lazy, so the user is read once on first use, and later changes to the signed-in user are not
     * seen by this provider.
     */
    private val mySelf: UserEntity? by lazy {
        UserManager.getInstance().user
    }

    /**
     * Converted from dp once at construction and reused on every bind.
     */
    private val mPaddingStart = 50.dp2Px()
    private val mPaddingTop = 16.dp2Px()
    private val size = 30.dp2Px()

    override val itemViewType: Int
        get() = 1

    override val layoutId: Int
        get() = R.layout.item_specific_question_comment

    /**
     * The cast is unchecked, so an item of the wrong kind fails here or when .second is used as
     * the comment.
     */
    override fun convert(holder: BaseViewHolder, o: Any) {
        val any = o as Pair<Int, SpecificQuestionCommentBaseEntity>
        convert(holder, any)
    }

    fun convert(
        helper: BaseViewHolder,
        item: Pair<Int, SpecificQuestionCommentBaseEntity>
    ) {
        // A 50dp start and 16dp top padding set the reply apart from its parent comment.
        helper.itemView.setPadding(mPaddingStart, mPaddingTop, 0, 0)
        val ivAvatar = helper.getView<ImageView>(R.id.iv_avatar)
        val tvUserName = helper.getView<TextView>(R.id.tv_name)
        val tvContent = helper.getView<TextView>(R.id.tv_content)
        val tvReply = helper.getView<TextView>(R.id.tv_reply)
        val entity = item.second
        val userId = entity.authorId
        val myself = userId == mySelf?.userId
        // The existing layout params are changed in place to make the avatar a 30dp square.
        val layoutParams = ivAvatar.layoutParams
        layoutParams.height = size
        layoutParams.width = size
        // Only the viewer's own replies show tvReply, labelled as delete, so a callback with
        // myself true means a delete request.
        if (myself) {
            tvReply.visible()
            tvReply.text = string(com.ralrofen.common.R.string.label_delete)
        } else {
            tvReply.gone()
        }
        // Bound on every row, and the myself flag lets the caller choose the action.
        tvReply.click {
            replyOrDelClick?.invoke(questionPosition, myself, entity)
        }
        ivAvatar.click {
            viewProfile?.invoke(entity)
        }
        tvUserName.click {
            viewProfile?.invoke(entity)
        }
        // The hidden icon is shown for a blocked author, or for a hidden author who is not the
        // viewer. For example, needHidden true with myself true and not blocked still loads the
        // real avatar.
        ivAvatar.load(
            if ((entity.needHidden() && !myself) || entity.isBlocked()) {
                com.ralrofen.common.R.drawable.icon_profile_hidden
            } else {
                entity.avatar
            }, "option_circle"
        )
        // A blocked author's name becomes a notice and the body is hidden. isAllCaps is set in
        // both branches so a recycled row does not keep the previous row's setting.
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
