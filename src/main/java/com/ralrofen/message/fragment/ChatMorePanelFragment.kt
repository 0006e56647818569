/*
 * Shows a six-column grid of extra chat actions, gallery and chat theme. A tap only posts a
 * MorePanelItemClickEvent carrying the tapped item's type string, so the panel itself runs no
 * action. The companion constants are the type values those events carry.
 */
package com.ralrofen.message.fragment

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.message.R

class ChatMorePanelFragment : BaseFragment() {
    private val recycler: RecyclerView by bind(R.id.recycler)
    override val layoutResId get(): Int = R.layout.frg_chat_more_panel

    companion object {
        const val type_gallery = "type_gallery"
        const val type_chat_theme = "type_chat_theme"
    }

    override fun initView(root: View) {
        recycler.layoutManager = GridLayoutManager(requireContext(), 6)
        val adapter = MoreItemAdapter()
        // The item order here sets both the grid order and the positions used by the click
        // listener.
        adapter.setNewInstance(mutableListOf(
            MorePanelItem(R.drawable.chat_more_panel_gallery, type_gallery),
            MorePanelItem(R.drawable.icon_chat_theme_entrance, type_chat_theme),
        ))
        adapter.setOnItemClickListener { _, _, position ->
            EventBusHelper.post(MorePanelItemClickEvent(adapter.data[position].type))
        }
        recycler.adapter = adapter
    }

    inner class MoreItemAdapter :
        BaseQuickAdapter<MorePanelItem, BaseViewHolder>(R.layout.chat_more_panel_item) {
        override fun convert(holder: BaseViewHolder, item: MorePanelItem) {
            // Only the icon is bound, and the type is never displayed.
            val icon = holder.getView<ImageView>(R.id.icon)
            icon.setImageResource(item.iconRes)
        }
    }
}
