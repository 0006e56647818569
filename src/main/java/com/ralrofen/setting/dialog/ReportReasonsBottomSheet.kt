/*
 * Shows a bottom sheet of report reasons with a title, an optional subtitle, and back and done
 * actions. init inflates the layout, sizes the root view by the item count, and then calls
 * initView to fill the texts and attach the adapter. lists is read only for its size; the rows
 * shown come from reasonsAdapter.
 */
package com.ralrofen.setting.dialog

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.common.data.config.ReportItemEntity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil

class ReportReasonsBottomSheet(
    context: Context,
    lists: MutableList<ReportItemEntity>,
    private var reasonsAdapter: BaseQuickAdapter<ReportItemEntity, BaseViewHolder>,
    private var titleStr: String = "",
    private var subtitleStr: String = "",
    private val onCancel: () -> Unit = {},
    private val onDone: () -> Unit = {},
) : BottomSheetDialog(context, R.style.MoreDialog_Sheet) {

    private val rootLayout by bind<LinearLayout>(this, R.id.rlRoot)
    private val recycler by bind<RecyclerView>(this, R.id.recycler)
    private val back by bind<TextView>(this, R.id.tvBack)
    private val done by bind<TextView>(this, R.id.tvDone)
    private val title by bind<TextView>(this, R.id.tvTitle)
    private val subTitle by bind<TextView>(this, R.id.subTitle)

    init {
        setContentView(R.layout.dialog_bottom_select)

        // More than five items give two thirds of the screen height, otherwise half. On a 1920 px
        // screen that is 1280 px or 960 px; the multiply comes before the integer divide.
        rootLayout.layoutParams =
            rootLayout.layoutParams.also { lps ->
                lps.height =
                    if (lists.size > 5){
                        ScreenUtil.getScreenHeight() * 2 /3
                    }else{
                        ScreenUtil.getScreenHeight() / 2
                    }
            }

        initView()
    }

    private fun initView() {
        title.text = this.titleStr

        // An empty subtitleStr, which is the default, hides the subtitle row completely.
        if (subtitleStr.isEmpty()){
            subTitle.gone()
        }else{
            subTitle.visible()
            subTitle.text = subtitleStr
        }

        // Each button runs its callback first and then dismisses; both callbacks default to doing
        // nothing.
        back.click {
            onCancel.invoke()
            dismiss()
        }

        // The done button is always made visible, whatever the layout's own default is.
        done.visible()
        done.click {
            onDone.invoke()
            dismiss()
        }

        // Rows are laid out vertically. No item click listener is set here, so any selection
        // handling has to come with reasonsAdapter.
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        recycler.adapter = reasonsAdapter
    }
}
