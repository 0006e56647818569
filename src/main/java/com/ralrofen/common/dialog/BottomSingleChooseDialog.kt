/*
 * Shows a bottom sheet with a single-choice list of strings and closes as soon as a row is tapped,
 * passing that row's position to onFinish. The row at index selected is drawn as selected, and the
 * default of -1 matches no row. The sheet's back, done and subtitle views are hidden, so a row tap
 * is the only action that reports a choice.
 */
package com.ralrofen.common.dialog

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil

class BottomSingleChooseDialog(
    context: Context, data: MutableList<String>, selected: Int = -1, titleText: String? = null,
    onFinish: (Int) -> Unit
) : BottomSheetDialog(context, R.style.MoreDialog_Sheet) {

    private val rootLayout: LinearLayout by bind(R.id.rlRoot)
    private val recycler: RecyclerView by bind(R.id.recycler)
    private val back: TextView by bind(R.id.tvBack)
    private val done: TextView by bind(R.id.tvDone)
    private val title: TextView by bind(R.id.tvTitle)
    private val subTitle: TextView by bind(R.id.subTitle)

    private val mAdapter by lazy {
        object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.dialog_bottom_select_item) {
            override fun convert(holder: BaseViewHolder, item: String) {
                holder.setText(R.id.content, item)
                holder.itemView.isSelected = holder.layoutPosition == selected
            }
        }.apply {
            setOnItemClickListener { _, _, position ->
                onFinish(position)
                dismiss()
            }
            setList(data)
        }
    }

    init {
        setContentView(R.layout.dialog_bottom_select)
        val layoutParams: ViewGroup.LayoutParams = rootLayout.layoutParams
        // More than five items get two thirds of the screen height, and fewer get half. On an 1800
        // px tall screen that is 1200 px or 900 px.
        if (data.size > 5) {
            layoutParams.height = ScreenUtil.screenHeight * 2 / 3
        } else {
            layoutParams.height = ScreenUtil.screenHeight / 2
        }
        rootLayout.layoutParams = layoutParams
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = mAdapter
        back.gone()
        done.gone()
        title.text = titleText
        subTitle.gone()
    }

    override fun show() {
        super.show()
        Flog.e("lifeCycle dialog", "show==${this.javaClass.name}")
    }

}
