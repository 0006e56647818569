/*
 * Shows a bottom sheet that lists every tag in dataList and lets the user pick up to
 * MAX_SELECT_SIZE of them. Picks are written straight into the caller's selectList. A running
 * character total starts at contentLength and moves by each tag's description length plus one as
 * tags are added or removed, and a pick that would push it past contentMaxLength is refused. Each
 * accepted toggle is reported to itemClickCallback, with true for a removal and false for an
 * addition. Then the whole list is redrawn, and each check mark is set again from selectList.
 */
package com.ralrofen.common.dialog

import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible

class AllTagsDialog(
    context: Context,
    contentLength: Int,
    private val contentMaxLength: Int,
    private val dataList: MutableList<TagEntity>,
    private val selectList: MutableList<TagEntity>,
    private var itemClickCallback: (TagEntity, Boolean) -> Unit
) : BottomSheetDialog(context, R.style.MoreDialog_Sheet) {


    private var allContentLength = contentLength
    private val totalTagMaxTimes = 20
    private val maxTagDialog by lazy {
        MaxTagReminderDialog(
            context,
            string(R.string.max_tag_reached),
            string(R.string.max_tag_reached_detail)
        )
    }
    private val tvCancel: TextView by bind(R.id.tv_cancel)
    private val rvTags: RecyclerView by bind(R.id.rv_all_tags)

    companion object {
        const val MAX_SELECT_SIZE = 2
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_all_tags)
        rvTags.run {
            layoutManager = LinearLayoutManager(this.context)
            val adapter = TagsAdapter()
            adapter.setList(dataList)
            this.adapter = adapter
        }
        tvCancel.run {
            click { dismiss() }
        }
    }

    inner class TagsAdapter :
        BaseQuickAdapter<TagEntity, BaseViewHolder>(R.layout.item_all_tags) {
        override fun convert(holder: BaseViewHolder, item: TagEntity) {
            val tagName = holder.getView<TextView>(R.id.tv_item_tag_content)
            val ivSelect = holder.getView<ImageView>(R.id.iv_item_tag_select)
            tagName.text = item.descr
            // A row counts as selected when selectList holds a tag with the same id, so matching
            // is by id and not by object identity.
            val select = selectList.firstOrNull {
                it.id == item.id
            } != null

            ivSelect.visible(select)
            holder.itemView.click {
                // This flag is captured when the row is bound, and notifyDataSetChanged below
                // rebinds every row, so the next click sees the new state.
                if (select) {
                    selectList.removeAll { it.id == item.id }
                    allContentLength = allContentLength - item.descr.length - 1
                    itemClickCallback.invoke(item, true)
                } else {
                    // The length is added first and taken back on overflow. With contentMaxLength
                    // 30 and a total of 20, a 6-letter tag gives 27 and goes on. A 10-letter tag
                    // gives 31, so the total returns to 20 and the click is dropped with no
                    // message and no redraw.
                    allContentLength = allContentLength + (item.descr.length + 1)
                    if (allContentLength > contentMaxLength) {
                        allContentLength = allContentLength - item.descr.length - 1
                        return@click
                    }
                    selectList.run {
                        if (size < MAX_SELECT_SIZE) {
                            add(item)
                            itemClickCallback.invoke(item, false)
                        } else {
                            // Two tags are already held, so the length added above is taken back
                            // before the reminder is shown.
                            allContentLength = allContentLength - item.descr.length - 1
                            showMaxTagTipDialog()
                        }
                    }
                }
                notifyDataSetChanged()
            }
        }
    }

    private fun showMaxTagTipDialog() {
        MaxTagReminderDialog(
            context,
            string(R.string.max_reached),
            string(R.string.max_tag_reached_detail)
        ).show()
    }


}
