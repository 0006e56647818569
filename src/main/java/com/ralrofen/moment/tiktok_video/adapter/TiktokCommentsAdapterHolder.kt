/*
 * View holder for one comment row. It owns a nested reply adapter that is created once per holder
 * and reused across binds. The init block configures the reply RecyclerView and routes child
 * clicks: the avatar or name opens a profile, and the more button calls the callback set through
 * setReplyMoreCallback. The owning adapter must call setReplyList and setReplyMoreCallback on each
 * bind, and until the callback is set, taps on the more button do nothing.
 */
package com.ralrofen.moment.tiktok_video.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.MomentReplyEntity
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.moment.R

class TiktokCommentsAdapterHolder(itemView: View) : BaseViewHolder(itemView) {

    var ivAvatar = getView<ImageView>(R.id.iv_item_detail_comment_avatar)
    var tvName = getView<TextView>(R.id.tv_item_detail_comment_name)
    var tvContent = getView<ExpandableTextView>(R.id.tv_item_detail_comment_content)

    var tvReply = getView<TextView>(R.id.tvReply)
    var tvExpand = getView<TextView>(R.id.tvExpand)
    var tvHideReplies = getView<TextView>(R.id.tvHideReplies)

    var recyclerReply = getView<RecyclerView>(R.id.recyclerReply)

    private val replayAdapter = TiktokCommentReplyAdapter()
    private var replyMoreCallback: ((reply: MomentReplyEntity) -> Unit)? = null

    init {
        recyclerReply.vertical()
        // The decoration is added only when the list has none yet, so this code adds the 16dp
        // spacing at most once.
        if (recyclerReply.itemDecorationCount <= 0) {
            recyclerReply.addLinearItemDecoration(
                space = 16.dp2Px(),
                includeStart = true,
                includeEnd = true
            )
        }
        recyclerReply.adapter = replayAdapter
        // Only these three child ids reach the listener below, and taps elsewhere in a reply row
        // are not routed.
        replayAdapter.addChildClickViewIds(
            R.id.ivAvatar, R.id.tvName, R.id.ib_item_reply_comment_more
        )
        // The position indexes replayAdapter's own data, so getItem and data.get refer to the same
        // reply.
        replayAdapter.setOnItemChildClickListener { _, view, position ->
            val item = replayAdapter.getItem(position)

            when (view.id) {
                R.id.ivAvatar, R.id.tvName -> {
                    goProfile(
                        userId = item.userId,
                        from = "Moments",
                    )
                }

                R.id.ib_item_reply_comment_more -> {
                    // When no callback has been set, the tap is ignored.
                    replyMoreCallback?.invoke(replayAdapter.data.get(position))
                }
            }

        }
    }

    fun setReplyList(replies: List<MomentReplyEntity>) {
        // setList replaces the whole reply list rather than appending to it.
        replayAdapter.setList(replies)
    }

    fun setReplyMoreCallback(replyMoreCallback: (reply: MomentReplyEntity) -> Unit) {
        this.replyMoreCallback = replyMoreCallback
    }
}
