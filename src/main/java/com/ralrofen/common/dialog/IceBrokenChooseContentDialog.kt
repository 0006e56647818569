/*
 * Fills a full-width dialog at the bottom of the screen with the list IcebreakerDataManager
 * returns, and shows each entry's value. A tap reports the entry's key and value to chooseContent
 * and then dismisses. The refresh icon replaces the whole list by calling again with true, and the
 * close icon dismisses without choosing.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.IcebreakerEntity
import com.ralrofen.common.manager.IcebreakerDataManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

/**
 * Lists one icebreaker of each category; refresh draws new ones. A tap hands the pick's key and
 * text to chooseContent and closes the dialog.
 */
class IceBrokenChooseContentDialog(
    context: Context,
    private val chooseContent: (String, String?) -> Unit
) : Dialog(context, R.style.MoreDialog) {

    private val rvList: RecyclerView by bind(R.id.rvList)
    private val ivRefresh: View by bind(R.id.ivRefresh)
    private val ivClose: View by bind(R.id.ivClose)

    private val adapter = object : BaseQuickAdapter<IcebreakerEntity, BaseViewHolder>(R.layout.item_ice_broken_choose_content) {
        override fun convert(holder: BaseViewHolder, item: IcebreakerEntity) {
            holder.setText(R.id.tvContent, item.value)
        }
    }

    init {
        setContentView(R.layout.dialog_ice_broken_choose_content)
        // The width matches the screen, the height wraps the list, and gravity pins the dialog to
        // the bottom edge.
        window?.apply {
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
            setGravity(Gravity.BOTTOM)
        }
        rvList.layoutManager = LinearLayoutManager(context)
        rvList.adapter = adapter
        // The first fill calls without an argument, while refresh passes true.
        adapter.setList(IcebreakerDataManager.instance.getRandomIcebreakerContents())
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            // The callback runs before dismiss, so the caller gets the choice while the dialog is
            // still showing.
            chooseContent(item.key, item.value)
            dismiss()
        }
        // setList replaces the rows instead of appending, so repeated refreshes never make the
        // list longer.
        ivRefresh.click { adapter.setList(IcebreakerDataManager.instance.getRandomIcebreakerContents(true)) }
        ivClose.click { dismiss() }
    }
}
