/*
 * Binds chat users to invite rows with an avatar, a name and an invite button, in one of two modes
 * selected by adapterIsCompanion. Users who hide their profile, have blocked the viewer or have
 * status 3, 4 or 5 get a grey name and, unless they are support or team-channel entries, no
 * avatar. In companion mode joinedEvent marks a user as invited. Otherwise a user counts as
 * invited when hasInvited() is true or when a stored flag keyed by room and user id is set. Only
 * uninvited users reach the callback registered through setInviteCallback.
 */
package com.ralrofen.message.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatUsersListEntity

class InviteUserAdapter :
    BaseQuickAdapter<ChatUsersListEntity, BaseViewHolder>(R.layout.item_chat_room_invite_user) {

    /**
     * Status codes treated as abnormal for the avatar and the name colour.
     */
    private val abnormalUserStatus = arrayOf(3, 4, 5)

    /**
     * Stays null until setInviteCallback runs, and taps on invite do nothing until then.
     */
    private var inviteCallback: ((chatUserEntity: ChatUsersListEntity) -> Unit)? = null

    /**
     * Read at every bind and tap, so existing rows show a change of mode only after they are
     * rebound.
     */
    var adapterIsCompanion: Boolean = false

    /**
     * Combined with each item's userId into the preference key, so the non-companion invited flag
     * is kept per room and user.
     */
    var adapterGroupRoomId: String = ""

    fun setInviteCallback(inviteCallback: (chatUserEntity: ChatUsersListEntity) -> Unit) {
        this.inviteCallback = inviteCallback
    }

    override fun convert(holder: BaseViewHolder, item: ChatUsersListEntity) {
        val ivAvatar = holder.getView<ImageView>(R.id.iv_invite_user_avatar)
        val ivContent = holder.getView<TextView>(R.id.iv_invite_user_name)
        val inviteUser = holder.getView<TextView>(R.id.tv_invite_user)

        // Hides the button on the viewer's own row. This needs a logged-in user, because user!!
        // throws otherwise.
        inviteUser.visible(item.userId != UserManager.getInstance().user!!.userId)

        // The avatar URL is passed only when the profile is visible, the user has not blocked the
        // viewer and the status is not abnormal. Support and team-channel entries always get their
        // avatar. In every other case null is passed.
        ivAvatar.load(
            if (item.isHideProfile == false && item.blockedMe != 1 && !abnormalUserStatus.contains(
                    item.status
                )
                || item.isSupport()
                || item.isTeamChannel()) item.avatar else null,
            "option_circle"
        )
        ivAvatar.click {
            goProfile(item.userId, from = "")
        }
        // Tapping the name forwards to the avatar's click, which opens the same profile.
        ivContent.click {
            ivAvatar.performClick()
        }
        // Unlike the avatar, the grey name has no exception for support or team-channel entries.
        if (item.blockedMe == 1 ||
            item.isHideProfile ||
            abnormalUserStatus.contains(item.status)) {
            ivContent.setTextColor(color(ivContent.context, com.ralrofen.common.R.color.color_888888))
        } else {
            ivContent.setTextColor(color(ivContent.context, com.ralrofen.common.R.color.text_theme))
        }
        ivContent.text = item.username

        // The tap rules match the label rules below, so a row labelled as invited never invokes
        // the callback.
        inviteUser.click {
            if (adapterIsCompanion) {
                if (item.joinedEvent) return@click
                inviteCallback?.invoke(item)
            } else {
                // The flag is read when the tap happens, and false is the fallback when nothing is
                // stored.
                val action = SharedPreferenceUtil.getWithSaveTime(
                    "key_topic_invite_action_${adapterGroupRoomId}${item.userId}",
                    false
                )

                if (item.hasInvited() || action) {
                    // 己邀请里不能再邀请
                } else {
                    inviteCallback?.invoke(item)
                }
            }
        }

        // Invited rows get the invited text, no background and 4dp side padding. Uninvited rows
        // get the invite text on the premium tag background with 8dp side padding.
        if (adapterIsCompanion) {
            if (item.joinedEvent) {
                inviteUser.text = string(R.string.label_invite_members_invited)
                inviteUser.background = null
                inviteUser.setPadding(
                    4.dp.toInt(),
                    3.dp.toInt(),
                    4.dp.toInt(),
                    2.dp.toInt()
                )
            } else {
                inviteUser.text = string(R.string.label_invite_members)
                inviteUser.background =
                    drawable(inviteUser.context, com.ralrofen.common.R.drawable.bg_profile_user_premium_tag)
                inviteUser.setPadding(
                    8.dp.toInt(),
                    3.dp.toInt(),
                    8.dp.toInt(),
                    2.dp.toInt()
                )
            }
        } else {
            // Same key as the click handler, but read at bind time to choose the label.
            val action = SharedPreferenceUtil.getWithSaveTime(
                "key_topic_invite_action_${adapterGroupRoomId}${item.userId}",
                false
            )
            if (!item.hasInvited() && !action) {
                inviteUser.text = string(R.string.label_invite_members)
                inviteUser.background =
                    drawable(inviteUser.context, com.ralrofen.common.R.drawable.bg_profile_user_premium_tag)
                inviteUser.setPadding(
                    8.dp.toInt(),
                    3.dp.toInt(),
                    8.dp.toInt(),
                    2.dp.toInt()
                )
            } else {
                inviteUser.text = string(R.string.label_invite_members_invited)
                inviteUser.background = null
                inviteUser.setPadding(
                    4.dp.toInt(),
                    3.dp.toInt(),
                    4.dp.toInt(),
                    2.dp.toInt()
                )
            }
        }
    }
}
