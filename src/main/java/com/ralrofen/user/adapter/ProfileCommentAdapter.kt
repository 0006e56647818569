/*
 * Binds one profile comment and decides, per row, which actions appear. The profile's owner sees
 * hide/show, and delete shows for the owner or the comment's writer. Block/unblock and report show
 * on every comment but the viewer's own. Ownership is worked out again on each bind from the
 * stored user. Every action passes the row's index, looked up when tapped, to its callback.
 */
package com.ralrofen.user.adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.entity.ProfileCommentEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

/**
 * 个人主页评论: one comment of the profile [profId]. Its owner hides or shows (commentStatus 1
 * shown, 2 hidden) and deletes any comment; a writer deletes their own; anyone else's comment can
 * be blocked, unblocked or reported.
 */
class ProfileCommentAdapter(
    private val profId: Int,
    private val hideOrShowComment: (Int) -> Unit,
    private val blockUser: (Int) -> Unit,
    private val reportUser: (Int) -> Unit,
    private val unBlockUser: (Int) -> Unit,
    private val deleteComment: (Int) -> Unit
) : BaseQuickAdapter<ProfileCommentEntity, BaseViewHolder>(R.layout.item_profile_comment) {

    /**
     * Compares the profile id as a string with the stored user's id: profId 42 against userId "42"
     * is true. With no stored user the result is false, so the owner-only controls stay hidden.
     */
    private val isOwner get() = profId.toString() == UserManager.instance.user?.userId

    override fun convert(holder: BaseViewHolder, item: ProfileCommentEntity) {
        // A lambda rather than a value, so each click gets the index the item has at that moment,
        // not the one it had when bound.
        val position = { getItemPosition(item) }
        holder.getView<ImageView>(R.id.ivHeader).load(item.avatar, isCircle = true)
        holder.setText(R.id.tvUserName, item.username)
        holder.setText(R.id.tv_content, item.text)
        // Tapping one's own avatar does nothing; any other avatar opens that writer's profile.
        holder.getView<View>(R.id.ivHeader).click { if (!item.isSelf()) goProfile(item.userId, from = "Profile_Comment") }
        holder.getView<View>(R.id.tvHideStatus).apply {
            visible(isOwner)
            // commentStatus 1 means the comment is shown, so the button offers "hide"; any other
            // value offers "show".
            holder.setText(R.id.tvHideStatus, context.getString(if (item.commentStatus == 1) CommonR.string.label_hide else CommonR.string.label_show))
            click { hideOrShowComment(position()) }
        }
        holder.getView<View>(R.id.iv_delete).apply {
            visible(isOwner || item.isSelf())
            click { deleteComment(position()) }
        }
        holder.getView<View>(R.id.tv_block).apply {
            visible(!item.isSelf())
            holder.setText(R.id.tv_block, context.getString(if (item.isBlocked()) CommonR.string.label_unblock else CommonR.string.label_block))
            // Block state is read from the item at tap time, so the action matches the label set
            // on the last bind.
            click { if (item.isBlocked()) unBlockUser(position()) else blockUser(position()) }
        }
        holder.getView<View>(R.id.tv_report).apply {
            visible(!item.isSelf())
            click { reportUser(position()) }
        }
    }
}
