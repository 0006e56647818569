/*
 * Shows a full-screen dialog with a grid of users, each with a round avatar and a visit count
 * capped at VIEW_SHOW_MAX_COUNT. onCreate builds everything: it inflates the layout, stretches the
 * window, pads the window container and wires the clicks. It then fills the list adapter from
 * dataList once and adds a blank footer. Tapping a grid item or the buy button goes through
 * goToUpgrade, which opens the upgrade page and cancels the dialog. Tapping the background cancels
 * the dialog without upgrading.
 */
package com.ralrofen.discover.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string

/**
 * dataList is handed to the adapter only in onCreate, so the grid shows the list as it is when the
 * dialog is first created.
 */
class ViewedMeDialog(
    context: Context,
    private val dataList: List<ListUserEntity>
) : Dialog(context, R.style.MoreDialog) {

    private val rvList by bind<RecyclerView>(com.ralrofen.discover.R.id.rvList)
    private val btCancel by bind<TextView>(com.ralrofen.discover.R.id.btCancel)
    private val btBuy by bind<Button>(com.ralrofen.discover.R.id.btBuy)
    private val parentView by bind<ConstraintLayout>(com.ralrofen.discover.R.id.parentView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view is inflated with no parent, so the window attributes set below decide the
        // dialog's size.
        val v = LayoutInflater.from(context).inflate(com.ralrofen.discover.R.layout.dialog_browse_viewed_me, null, false)
        setContentView(v)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        // Width and height are set to MATCH_PARENT so parentView covers the whole screen, which
        // lets a tap on it act as an outside tap that cancels.
        window?.run {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        // After setContentView, v.parent is the window's content container. Padding it keeps a
        // margin of page_inner_horizontal on the sides and a8 on the top and bottom.
        val layout = v.parent as View
        //修改dialog的padding
        val padding = layout.dimen(R.dimen.page_inner_horizontal).run {
            Pair(this, layout.dimen(R.dimen.a8))
        }
        layout.setPadding(
            padding.first, padding.second, padding.first, padding.second
        )

        btCancel.click { cancel() }
        parentView.click { cancel() }
        btCancel.gone()
        // goToUpgrade already cancels the dialog, so the analytics event is logged after the
        // dialog has started closing.
        btBuy.click {
            goToUpgrade()
            AnalysisHelper.logEvent("Discover_Visited_me_See_all")
        }

        //初始化recyclerView
        rvList.run {
            addGridItemDecoration(
                8.dp2Px(),
                12.dp2Px(),
                true
            )
            adapter = object : BaseQuickAdapter<ListUserEntity, BaseViewHolder>(
                com.ralrofen.discover.R.layout.item_viewed_me
            ) {
                override fun convert(holder: BaseViewHolder, item: ListUserEntity) {
                    val ivHeader = holder.getView<ImageView>(com.ralrofen.discover.R.id.ivHeader)
                    ivHeader.run {
                        val context = this.context
                        // If the host is a BaseActivity that is finishing or destroyed, no image
                        // is loaded and the dialog is dismissed instead. Any other kind of context
                        // always loads the avatar.
                        if (context is BaseActivity) {
                            if (!context.isFinishing && !context.isDestroyed) {
                                load(item.avatar, isCircle = true)
                            } else {
                                this@ViewedMeDialog.dismiss()
                            }
                        } else {
                            load(item.avatar, isCircle = true)
                        }
                    }

                    //浏览次数
                    item.visitedMeCnt.run visitCount@{
                        // The singular or plural format is picked from the real count, so 1 uses
                        // time and 2 uses times. If the cap resource were 99, a count of 150 would
                        // show 99 with the times format.
                        string(id = if (this > 1) R.string.times else R.string.time).run {
                            if (this@visitCount > VIEW_SHOW_MAX_COUNT) {
                                holder.setText(com.ralrofen.discover.R.id.tvTimes, String.format(this, VIEW_SHOW_MAX_COUNT))
                            } else {
                                holder.setText(com.ralrofen.discover.R.id.tvTimes, String.format(this, this@visitCount))
                            }
                        }
                    }
                }

            }.apply {
                setList(dataList)
                // A tap on any item takes the same upgrade path as the buy button.
                setOnItemClickListener { _, _, _ ->
                    goToUpgrade()
                }
            }

            //添加一个footer，作为空白意义
            val footerForeView = View(this@ViewedMeDialog.context)
            // A 70dp empty footer leaves blank space below the last grid row.
            val lp =
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 70.dp2Px() /*高度*/)
            footerForeView.layoutParams = lp
            (adapter as BaseQuickAdapter<*, *>).addFooterView(footerForeView)
        }
    }

    /**
     * Sends the user to upgrade with fixed banner and source tags, then cancels the dialog, so
     * every upgrade entry point also closes it.
     */
    private fun goToUpgrade() {
        goUpgrade(
            "PAYMENT_BANNER_INDEX_VISITOR_ALL",
            from = "Discover_Admirer_Popup"
        )
        cancel()
    }

    /**
     * The view event is logged on every call to show, after the dialog is displayed.
     */
    override fun show() {
        super.show()
        AnalysisHelper.logEvent("Discover_Visited_me_View")
    }

    companion object {
        /**
         * Read from resources once, on first use, and shared by all dialog instances.
         */
        private val VIEW_SHOW_MAX_COUNT: Int by lazy {
            int(R.integer.view_me_count_more)
        }
    }
}
