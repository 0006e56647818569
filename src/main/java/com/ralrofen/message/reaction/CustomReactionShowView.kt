/*
 * Shows a message's reactions as a four-column grid of emoji-and-count cells, with an optional
 * trailing "add" cell. Callers pass data to setReactionList, which appends the add placeholder
 * while there are fewer reactions than ChatReactionManager offers. It then updates the adapter's
 * own list in place, by a single insertion, by per-item changes, or by full replacement.
 * ReactionShowAdapter sends type-0 items to the add provider and all others to the show provider.
 * Taps on any cell go to the callback given to setShowReactionCallback.
 */
package com.ralrofen.message.reaction

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.extend.isAvailable
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.message.R
import com.ralrofen.message.entity.ReactionInfoIncludeMsgId
import com.ralrofen.message.msgenum.MessageReactionTypeIdEnum

class CustomReactionShowView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val rvShowReactionView: RecyclerView by bind(R.id.rvShowReactionView)
    private val llShowReactionViewRoot: LinearLayout by bind(R.id.llShowReactionViewRoot)
    private val reactionSpace: Space by bind(R.id.reactionSpace)
    /**
     * Stays null until setShowReactionCallback is called; while null, taps do nothing.
     */
    private var selectItem: ((reaction: ReactionInfoIncludeMsgId, view: View) -> Unit)? = null

    private val dataList = arrayListOf<ReactionInfoIncludeMsgId>()

    // Placeholder item (type 0) rendered as the "add reaction" cell
    private val addItemData = ReactionInfoIncludeMsgId()
    /**
     * Assigned in initRev during init, so it is set after construction; setReactionList does
     * nothing while it is null.
     */
    private var reactionShowAdapter: ReactionShowAdapter? = null

    init {
        // initRev uses the bound views, so the layout is inflated first.
        UIHelper.inflate(context, R.layout.custom_reaction_show_view_layout, this)
        initRev()
    }

    private fun initRev() {
        val columns = 4
        rvShowReactionView.run {
            this.layoutManager = GridLayoutManager(this.context, columns)
            this.addGridItemDecoration(6.dp2Px(), 6.dp2Px())
        }
        ReactionShowAdapter().apply {
            this.setDiffCallback(DiffReactionCallback())
            // The position indexes the adapter's data, which includes the placeholder, so tapping
            // the add cell also calls the callback with addItemData.
            this.setOnItemClickListener { _, viewData, position ->
                selectItem?.invoke(this.data[position], viewData)
            }
            reactionShowAdapter = this
            this.setList(dataList)
        }.let { adapter -> rvShowReactionView.adapter = adapter }
    }

    /**
     * The caller's list is modified: the add placeholder may be appended to it, and it may become
     * the adapter's data.
     */
    fun setReactionList(reactionData: MutableList<ReactionInfoIncludeMsgId>) {
        // An empty list hides both the spacer and the grid, and it never gets the placeholder.
        reactionSpace.visible(reactionData.isNotEmpty())
        rvShowReactionView.visible(reactionData.isNotEmpty())
        reactionShowAdapter?.run {
            // For example, 3 reactions with 5 options give 3 items plus add, 4 in all; with all 5
            // options used there is no add cell.
            if (reactionData.isNotEmpty() &&
                reactionData.size < ChatReactionManager.instance.reactionOptionList
                    .size
            ) {
                reactionData.add(addItemData)
            }
            val oldList = this.data
            // Exactly one item longer is treated as one new item placed before the "add" cell, or
            // at the end when there is none. Earlier positions are kept as they are and are not compared.
            if (oldList.size + 1 == reactionData.size) {
                // For example, old [A, B, add] and new [A, B, C, add]: index is 2 and C is
                // inserted there, giving [A, B, C, add]. Without an add cell, the new item is
                // taken from the end.
                val index = if (oldList.lastOrNull()?.type == 0) oldList.size - 1 else oldList.size
                val newItem = reactionData[index]
                oldList.add(index, newItem)
                this.notifyItemInserted(index)
            } else if (oldList.size == reactionData.size) {
                // Only cnt, reacted, type and msgId are compared; a change in any other field
                // leaves the row as it is.
                reactionData.forEachIndexed { index, info ->
                    if (oldList[index].cnt != info.cnt || oldList[index].reacted != info.reacted || oldList[index].type != info.type || oldList[index].msgId != info.msgId)  {
                        oldList[index] = info
                        this.notifyItemChanged(index)
                    }
                }
            } else {
                // Any other size change replaces the whole list.
                this.setList(reactionData)
            }
        }
    }

    fun setShowReactionCallback(clickShowReactionCallback: ((reaction: ReactionInfoIncludeMsgId, view: View) -> Unit)?) {
        this.selectItem = clickShowReactionCallback
    }

    inner class ReactionShowProvider(
        override val itemViewType: Int,
        override val layoutId: Int
    ) : BaseItemProvider<ReactionInfoIncludeMsgId>() {

        override fun convert(helper: BaseViewHolder, item: ReactionInfoIncludeMsgId) {
            val imgReaction = helper.getView<ImageView>(R.id.imgShowReaction)
            // When the context is not available, no image is loaded and the ImageView keeps
            // whatever it showed before.
            if (context.isAvailable()) {
                Glide.with(context)
                    .load(getChatRoomReactionDrawable(item.type))
                    .into(imgReaction)
            }
            helper.getView<TextView>(R.id.tvReactionCount)
                .text = item.cnt.toString()
            helper.getView<LinearLayout>(R.id.llReactionRoot)
                .apply {
                    // Only reacted == 1 selects the highlighted background; every other value gets
                    // the plain one.
                    background = if (item.reacted == 1) {
                        this@CustomReactionShowView.drawable(R.drawable.shape_chat_room_reaction_send_bg_selected)
                    } else {
                        this@CustomReactionShowView.drawable(R.drawable.shape_chat_room_reaction_send_bg)
                    }
                }
        }

    }

    inner class ReactionAddProvider(
        override val itemViewType: Int,
        override val layoutId: Int
    ) : BaseItemProvider<ReactionInfoIncludeMsgId>() {

        /**
         * The add cell has nothing to bind; its layout is shown as it is.
         */
        override fun convert(helper: BaseViewHolder, item: ReactionInfoIncludeMsgId) {

        }

    }

    inner class ReactionShowAdapter :
        BaseProviderMultiAdapter<ReactionInfoIncludeMsgId>() {

        init {
            addItemProvider(ReactionAddProvider(0, R.layout.custom_reaction_show_view_add_layout_item))
            addItemProvider(ReactionShowProvider(1, R.layout.custom_reaction_show_view_layout_item))
        }

        /**
         * Any item with type 0 is drawn as the add cell, including a real reaction whose type is
         * 0.
         */
        override fun getItemType(data: List<ReactionInfoIncludeMsgId>, position: Int): Int {
            return if (data[position].type == 0) {
                0
            } else {
                1
            }
        }
    }

    /**
     * AGREE and NICE share one drawable, and unknown types fall back to it too, loaded through the
     * application context.
     */
    fun getChatRoomReactionDrawable(reactionType: Int): Drawable? {
        return when (reactionType) {
            MessageReactionTypeIdEnum.LOVE.value -> {
                drawable(com.ralrofen.common.R.drawable.emoji_love_1)
            }

            MessageReactionTypeIdEnum.KISS.value -> {
                drawable(com.ralrofen.common.R.drawable.emoji_kiss_1)
            }

            MessageReactionTypeIdEnum.AGREE.value -> {
                drawable(com.ralrofen.common.R.drawable.emoji_nice_1)
            }

            MessageReactionTypeIdEnum.NICE.value -> {
                drawable(com.ralrofen.common.R.drawable.emoji_nice_1)
            }

            MessageReactionTypeIdEnum.BELITTLE.value -> {
                drawable(com.ralrofen.common.R.drawable.emoji_belittle_1)
            }

            else -> {
                BaseApplication.gContext.drawable(com.ralrofen.common.R.drawable.emoji_nice_1)
            }
        }
    }

}
