/*
 * A bottom-sheet menu whose Builder collects rows, each an Item paired with an optional click
 * action, along with button and flag settings into one Params object that build() hands to the
 * private constructor. When the dialog is first created, onCreate inflates the layout, gives the
 * Item halves of those pairs to the list adapter, and routes each row click back to the action at
 * the same position. The confirm and cancel buttons stay hidden unless their Builder calls ran,
 * and each button click runs its action and then closes the sheet.
 */
package com.ralrofen.common.dialog

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.util.applyImmersion
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper

/**
 * p is the Builder's own Params object, not a copy, so Builder calls made after build() still
 * change what onCreate reads, provided the dialog has not been created yet.
 */
class MoreDialog private constructor(context: Context, themeResId: Int, private val p: Params) :
    BottomSheetDialog(context, themeResId) {

    private lateinit var recycler: RecyclerView
    /**
     * Created empty with the dialog; it only receives rows in onCreate.
     */
    private var adapter: Adapter = Adapter()
    private lateinit var btnOk: Button
    private lateinit var btnCancel: Button
    private lateinit var divider: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentView = UIHelper.inflate(context, R.layout.dialog_more)
        recycler = contentView.findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter
        // Only the Item halves go to the adapter, so a row position indexes both the adapter data
        // and p.items; for example, tapping the second row runs p.items[1].second.
        adapter.addData(p.items.map { it.first })
        // A row whose action is null still closes the sheet, because dismissAfterClick defaults to
        // true and no Builder method changes it.
        adapter.setOnItemClickListener { _, _, position ->
            p.items[position].second?.invoke()
            if (p.dismissAfterClick) {
                dismiss()
            }
        }
        btnOk = contentView.findViewById(R.id.btn_ok)
        // Stays GONE unless okButton was called on the Builder.
        btnOk.visibility = p.btnOkVisible
        // A null text leaves the label from the layout.
        p.btnOkText?.let { btnOk.text = it }
        btnOk.click {
            p.btnOkClickListener?.invoke()
            dismiss()
        }
        btnCancel = contentView.findViewById(R.id.btn_cancel)
        btnCancel.visibility = p.btnCancelVisible
        p.btnCancelText?.let { btnCancel.text = it }
        // The listener is optional; with none set the button only dismisses.
        btnCancel.click {
            p.btnCancelClickListener?.invoke()
            dismiss()
        }
        btnCancel.keepOriginTextSize(14f)
        // With no typeface given, the button keeps the layout's typeface.
        p.cancelBtnTypeface?.let {
            btnCancel.typeface = it
        }
        divider = contentView.findViewById(R.id.view_divider)
        // The divider shows unless hideDivider was called.
        divider.visible(!p.hideDivider)

        window?.applyImmersion()
        setContentView(contentView)
        // This only decides whether a tap outside the sheet closes it.
        setCanceledOnTouchOutside(p.cancelable)
    }

    /**
     * Each add call appends to the end of the list, so rows appear in the order the Builder calls
     * were made; style defaults to the module's sheet theme.
     */
    class Builder(private val context: Context, private val style: Int = R.style.MoreDialog_Sheet) {
        private val p = Params()

        //rely
        fun addRelyItem(click: (() -> Unit)? = null): Builder {
            p.items.add(
                Pair(
                    Item(
                        R.drawable.ic_reply,
                        string(R.string.label_reply)
                    ), click
                )
            )
            return this
        }


        //report
        fun addReportItem(click: (() -> Unit)? = null): Builder {
            p.items.add(
                Pair(
                    Item(
                        R.drawable.ic_report,
                        string(R.string.report_upper)
                    ), click
                )
            )
            return this
        }

        //block
        fun addBlockItem(click: (() -> Unit)? = null): Builder {
            p.items.add(
                Pair(
                    Item(
                        R.drawable.ic_block,
                        string(R.string.label_block)
                    ), click
                )
            )
            return this
        }

        fun addAuthorBlogItem(click: (() -> Unit)? = null): Builder {
            p.items.add(
                Pair(
                    Item(
                        R.drawable.icon_blog_share,
                        string(R.string.label_author_blog)
                    ), click
                )
            )
            return this
        }

        //flow
        fun addFlowBlogItem(click: (() -> Unit)? = null): Builder {
            p.items.add(
                Pair(
                    Item(
                        R.drawable.icon_follow_blog,
                        string(R.string.label_follow_author)
                    ), click
                )
            )
            return this
        }

        //un flow
        fun addUnFlowBlogItem(click: (() -> Unit)? = null): Builder {
            p.items.add(
                Pair(
                    Item(
                        R.drawable.icon_unfollow_blog,
                        string(R.string.label_un_follow_author)
                    ), click
                )
            )
            return this
        }

        //delete
        fun addDeleteItem(icon: Int = R.drawable.ic_delete, click: (() -> Unit)? = null): Builder {
            p.items.add(
                Pair(
                    Item(
                        icon,
                        string(R.string.delete_upper)
                    ), click
                )
            )
            return this
        }

        //edit
        fun addEditItem(icon: Int = R.drawable.ic_edit, click: (() -> Unit)? = null): Builder {
            p.items.add(
                Pair(
                    Item(
                        icon,
                        string(R.string.label_edit)
                    ), click
                )
            )
            return this
        }

        /**
         * Calling this shows the button even with no arguments; a null text keeps any text set
         * earlier, while the listener is always overwritten, including with null.
         */
        fun okButton(text: String? = null, l: (() -> Unit)? = null): Builder {
            p.btnOkVisible = View.VISIBLE
            text?.let { p.btnOkText = it }
            p.btnOkClickListener = l
            return this
        }

        fun addJoinItem(icon: Int = R.drawable.ic_join_companion, click: (() -> Unit)? = null): Builder {
            p.items.add(
                Pair(
                    Item(
                        icon,
                        string(R.string.label_join_companion)
                    ), click
                )
            )
            return this
        }

        /**
         * Unlike text, a null typeface clears any typeface passed in an earlier call.
         */
        fun cancelButton(
            text: String? = null,
            typeface: Typeface? = null,
            l: (() -> Unit)? = null
        ): Builder {
            p.btnCancelVisible = View.VISIBLE
            text?.let { p.btnCancelText = it }
            p.btnCancelClickListener = l
            p.cancelBtnTypeface = typeface
            return this
        }

        fun hideDivider(): Builder {
            p.hideDivider = true
            return this
        }

        /**
         * Calling with no argument sets the flag back to true.
         */
        fun cancelable(cancelable: Boolean = true): Builder {
            p.cancelable = cancelable
            return this
        }

        /**
         * Lets callers supply an Item with flags such as showPremium, tip or showRedColor, which
         * the fixed add methods never set.
         */
        fun addItem(item: Pair<Item, (() -> Unit)?>): Builder {
            p.items.add(item)
            return this
        }

        fun addItem(item: List<Pair<Item, (() -> Unit)?>>): Builder {
            p.items.addAll(item)
            return this
        }

        /**
         * Params is passed without copying, so building twice from one Builder gives dialogs that
         * share the same row list.
         */
        fun build(): MoreDialog {
            return MoreDialog(context, style, p)
        }

    }

    /**
     * convert sets every view on each bind, covering both branches of each flag, so a recycled row
     * does not keep state from a different item.
     */
    private inner class Adapter : BaseQuickAdapter<Item, BaseViewHolder>(R.layout.item_more_dialog) {
        override fun convert(holder: BaseViewHolder, item: Item) {
            val iv = holder.getView<ImageView>(R.id.iv)
            val tv = holder.getView<TextView>(R.id.tv)
            val ivNew = holder.getView<ImageView>(R.id.iv_new)
            val divider = holder.getView<View>(R.id.divider)
            val moreParentView = holder.getView<View>(R.id.moreParentView)
            // The per-row divider is hidden for every row.
            divider.gone()
            tv.keepOriginTextSize(15f)
            // Red text for items flagged showRedColor, the theme text color otherwise.
            if (item.showRedColor) {
                tv.setTextColor(context.getColor(R.color.color_E23B36))
            } else {
                tv.setTextColor(context.getColor(R.color.text_theme))
            }
            ivNew.visible(item.showNew)
            // Bold font when needBold is set; otherwise semi-bold, so every row gets one of the
            // two fonts.
            if (item.needBold) {
                tv.typeface = ResourcesCompat.getFont(context, com.ralrofen.libs.R.font.mm_hind_bold)
            } else {
                tv.typeface = ResourcesCompat.getFont(
                    context,
                    com.ralrofen.libs.R.font.mm_hind_semi_bold
                )
            }
            iv.setImageResource(item.iconRes)
            iv.gone()
            tv.text = item.text
            // The premium tag is looked up only when needed and hidden otherwise.
            if (item.showPremium) {
                val premiumTag = holder.getView<TextView>(R.id.tagPremium)
                premiumTag.visible(true)
                premiumTag.keepOriginTextSize(9f)
            } else {
                holder.getView<View>(R.id.tagPremium).gone()
            }
            // Only when the list holds exactly one row is the row's padding cleared; with more
            // rows the layout's padding stays.
            if (adapter.data.size == 1) {
                moreParentView.setPadding(0, 0, 0, 0)
            }
            // An empty tip, which is the default, hides the tip view.
            if (item.tip.isNotEmpty()) {
                holder.setVisible(R.id.tvTip, true)
                holder.setText(R.id.tvTip, item.tip)
            } else {
                holder.setGone(R.id.tvTip, true)
            }
        }

    }

    /**
     * Rows are described by value; the defaults give a plain, unflagged row with no tip.
     */
    data class Item(
        var iconRes: Int,
        var text: String,
        var showPremium: Boolean = false,
        var showRedColor: Boolean = false,
        var needBold: Boolean = false,
        var tip: String = "",
        var showNew: Boolean = false
    )

    /**
     * Defaults: both buttons hidden, no rows, dismiss after a row click, closable by an outside
     * tap, divider shown.
     */
    private data class Params(
        var btnOkVisible: Int = View.GONE,
        var btnOkText: String? = null,
        var btnOkClickListener: (() -> Unit)? = null,
        var btnCancelVisible: Int = View.GONE,
        var btnCancelText: String? = null,
        var btnCancelClickListener: (() -> Unit)? = null,
        var items: MutableList<Pair<Item, (() -> Unit)?>> = mutableListOf(),
        var dismissAfterClick: Boolean = true,
        var cancelable: Boolean = true,
        var hideDivider: Boolean = false,
        var cancelBtnTypeface: Typeface? = null
    )

    /**
     * Each call to show also writes a log line with the runtime class name.
     */
    override fun show() {
        super.show()
        Flog.e("lifeCycle dialog", "show==${this.javaClass.name}")
    }

}
