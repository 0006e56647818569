/*
 * Binds each photo comment into a list row and builds that row's overflow menu. It works out from
 * the entity flags and the signed-in user whether to mask the commenter with a placeholder avatar
 * and grey name. Tapping the name or avatar opens that user's profile. Every menu action does no
 * work itself: it calls one of the constructor callbacks with the row's layout position, so the
 * caller must map that position back to its own data and rebind the row.
 */
package com.ralrofen.module_center.showoff

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ProfilePhotoCommentEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R

/**
 * profId is turned into a string and compared with the signed-in user's id to decide whether the
 * viewer owns the photo and may hide other people's comments.
 */
class ShowOffYourPicsCommentAdapter(
    private val profId: Int,
    private val blockUser: (position: Int) -> Unit,
    private val reportUser: (position: Int) -> Unit,
    private val unblockUser: (position: Int) -> Unit,
    private val hideComment: (position: Int) -> Unit,
    private val unHideComment: (position: Int) -> Unit,
    private val deleteComment: (position: Int) -> Unit,
) : BaseQuickAdapter<ProfilePhotoCommentEntity,BaseViewHolder>(R.layout.item_show_off_your_pics_comment) {

    override fun convert(holder: BaseViewHolder, item: ProfilePhotoCommentEntity) {
        val layerComment = holder.getView<View>(R.id.layer_comment)
        val layerAvatar = holder.getView<View>(R.id.layer_avatar)
        val tvComment = holder.getView<ExpandableTextView>(R.id.tvComment)
        val tvAge = holder.getView<TextView>(R.id.tv_age)
        val tvName = holder.getView<TextView>(R.id.tvName)
        val ivAvatar = holder.getView<ImageView>(R.id.iv_avatar)
        val ivMore = holder.getView<ImageView>(R.id.more)
        // A commenter is masked if any of the four flags is set, but a user's own comment is never
        // masked.
        val hidden = (UserHelper.userIsHideForMe(item)
                || item.isBlockedMe()
                || item.isSupport()
                || item.isBlocked())
                && !item.isSelf()
        val gender =
            TypeConfig.instance.typeGender.getValueByKey(item.gender)

        // With age 25 and gender value "Male" this gives "25, Male", and with age 0 and no gender
        // it stays empty.
        tvAge.text = buildString {
            item.age.takeIf { it > 0 }?.let {
                append(it)
            }
            gender.takeIf { it.isNotEmpty() }?.let {
                append(", ")
                append(it)
            }
        }
        tvAge.visible(false)
        // When masked, the hidden-circle drawable replaces the avatar URL, and the man-circle
        // drawable is passed as the last two image arguments.
        ivAvatar.load(
            if (hidden) com.ralrofen.common.R.drawable.hidden_circle else item.avatar,
            "option_circle",
            true,
            com.ralrofen.common.R.drawable.svg_man_circle,
            com.ralrofen.common.R.drawable.svg_man_circle
        )
        // deleteSugar is applied before lowercasing, and the same call is used on the comment text
        // below.
        tvName.text = StringUtils.deleteSugar(item.username).lowercase()
        if (hidden) {
            tvName.setTextColor(tvName.context.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvName.setTextColor(tvName.context.color(com.ralrofen.common.R.color.text_theme))
        }
        listOf(tvName, ivAvatar).clicks {
            goProfile(userId = item.userId, from = "Profile_Comment")
        }
        // If nobody is signed in this is null, so isSameUser is false and no hide item appears.
        val currentUserId = UserManager.instance.user?.userId
        val notBlocked = !item.isBlocked()
        val isSameUser = profId.toString() == currentUserId
        // The user's own comments get a menu with only the delete action.
        if (item.isSelf()) {
            ivMore.click {
                MoreDialog.Builder(it.context)
                    .addItem(
                        MoreDialog.Item(
                            com.ralrofen.common.R.drawable.ic_delete,
                            string(com.ralrofen.common.R.string.label_delete).uppercase()
                        ) to {
                            deleteComment(holder.layoutPosition)
                        }
                    )
                    .cancelButton()
                    .build()
                    .show()
            }
        } else {
            ivMore.click {
                val builder = MoreDialog.Builder(it.context)
                // Only the photo owner can hide or unhide other users' comments
                if (isSameUser && currentUserId != item.userId) {
                    builder.addItem(
                        MoreDialog.Item(
                            com.ralrofen.common.R.drawable.ic_block,
                            if (item.commentStatus == "2") {
                                string(com.ralrofen.common.R.string.label_unHide)
                            } else {
                                string(com.ralrofen.common.R.string.label_Hide)
                            }.uppercase()
                        ) to {
                            // Only status "2" unhides. Any other status hides, matching the label.
                            if (item.commentStatus != "2") {
                                hideComment(holder.layoutPosition)
                            } else {
                                unHideComment(holder.layoutPosition)
                            }
                        }
                    )
                }
                // The block item is shown for every comment by another user. Its label and action
                // come from the item as it was at bind time, so the row has to be rebound after
                // blocking or unblocking before it shows the new state.
                builder.addItem(
                    MoreDialog.Item(
                        com.ralrofen.common.R.drawable.ic_block,
                        if (item.isBlocked()) {
                            string(com.ralrofen.common.R.string.label_unblock)
                        } else {
                            string(com.ralrofen.common.R.string.label_block)
                        }
                    ) to {
                        if (item.isBlocked()) {
                            unblockUser(holder.layoutPosition)
                        } else {
                            blockUser(holder.layoutPosition)
                        }
                    }
                )
                    .addReportItem {
                        reportUser(holder.layoutPosition)
                    }
                    .cancelButton()
                    .build()
                    .show()
            }
        }
        // Other users see placeholder text for a comment with status "2", while its author still
        // sees the real content.
        tvComment.setOriginalText(
            if (item.commentStatus == "2" && !item.isSelf()) {
                string(com.ralrofen.common.R.string.this_comment_has_been_hidden)
            } else {
                StringUtils.deleteSugar(item.commentContent)
            }
        )
        layerAvatar.visible(false)
        // The blocked layer and the comment text both depend on isBlocked, in opposite ways, so
        // only one of them is visible in a row.
        layerComment.visible(item.isBlocked())
        tvComment.visible(notBlocked)
    }
}
