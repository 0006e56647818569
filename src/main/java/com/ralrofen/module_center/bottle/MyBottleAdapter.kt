/*
 * Binds each DraftBottleEntity row: the other party's name, a message line, an avatar, an unread
 * badge, a row click and a swipe-to-delete action. Deletion is not done here. Tapping llDelete
 * passes the item and its swipe layout to the constructor's delete callback, which decides what to
 * do and can close the menu.
 */
package com.ralrofen.module_center.bottle

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.DraftBottleEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.widget.ConversationSwipeMenuLayout
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R

class MyBottleAdapter(
    val delete: (DraftBottleEntity, ConversationSwipeMenuLayout) -> Unit
) : BaseQuickAdapter<DraftBottleEntity, BaseViewHolder>(R.layout.bottle_mine_item) {
    override fun convert(holder: BaseViewHolder, item: DraftBottleEntity) {
        holder.getView<TextView>(R.id.name).text = item.otherName
        // An unavailable user always shows the fixed placeholder. Otherwise a null or empty
        // lastMessage falls back to descr.
        if (item.isUnavaiableUser) {
            holder.getView<TextView>(R.id.lastMessage).text = "(Unavailable user)"
        } else {
            if (item.lastMessage.isNullOrEmpty()) {
                holder.getView<TextView>(R.id.lastMessage).text = item.descr
            } else {
                holder.getView<TextView>(R.id.lastMessage).text = item.lastMessage
            }
        }
        val header = holder.getView<ImageView>(R.id.header)
        // Which anonymity flag applies depends on who owns the bottle. The owner sees the
        // receiver's flag, and the receiver sees the owner's. A value of "1" shows the bundled
        // icon and sets an empty click, which replaces any profile click left on a recycled view.
        if (item.isSelfOwner && item.receiverAnonymous == "1") {
            header.setImageResource(item.receiverAnonymousIcon)
            header.click {
                // 不跳转profile
            }
        } else if (!item.isSelfOwner && item.ownerAnonymous == "1") {
            header.setImageResource(item.ownerAnonymousIcon)
            header.click {
                // 不跳转profile
            }
        } else {
            header.load(item.bottleIcon?.url)
            header.click {
                if (item.otherId.isNotEmpty()) {
                    goProfile(userId = item.otherId, from = "bottle")
                }
            }
        }
        holder.getView<TextView>(R.id.newMessage).apply {
            // Only the exact string "0" hides the badge. Any other value, including an empty
            // string, is shown as text.
            visible(item.unSeeCnt != "0")
            text = item.unSeeCnt
        }
        holder.getView<View>(R.id.container).click {
            // An empty otherId blocks both this draft-reply navigation and the avatar's profile
            // jump.
            if (item.otherId.isNotEmpty()) {
                go("/tabAppCenter/draftReply") {
                    withSerializable("key_bottle_draft", item)
                }
            }
        }
        val csMine = holder.getView<ConversationSwipeMenuLayout>(com.ralrofen.module_center.R.id.csMine)
        csMine.setSwipeEnable(true)
        // csMine is passed along so the callback can close the swipe menu once it handles the
        // delete.
        holder.getView<View>(R.id.llDelete).click { delete(item, csMine) }
    }
}
