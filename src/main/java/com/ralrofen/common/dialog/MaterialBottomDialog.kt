/*
 * Shows a bottom-sheet menu with a vertical list of icon-and-text rows, optional OK and Cancel
 * buttons, and a divider. The Builder fills one private Params object step by step, and build()
 * hands that same object to the dialog. The dialog reads Params only in onCreate, when it inflates
 * its layout. Row clicks find their callback by adapter position in params.items, so the rows
 * shown and the callbacks must stay in the same order. Each button and each row runs its callback
 * first and then dismisses the dialog.
 */
package com.ralrofen.common.dialog

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper

class MaterialBottomDialog private constructor(
    context: Context,
    theme: Int,
    private val params: Params
) : BottomSheetDialog(context, theme) {

    /**
     * Created empty with the dialog and filled from params.items in onCreate.
     */
    private val adapter = Adapter()

    /**
     * Assigned only in onCreate, so touching these views before the dialog is created throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var btnOk: Button
    private lateinit var btnCancel: Button
    private lateinit var divider: View
    private lateinit var recycler: RecyclerView

    data class Item(var iconRes: Int, var text: String)

    /**
     * Both buttons start GONE until okButton or cancelButton is called; a null text keeps whatever
     * text the layout already gives the button.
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
        var hideDivider: Boolean = false
    )

    class Builder(
        private val context: Context,
        private val style: Int = R.style.MoreDialog_Sheet
    ) {
        /**
         * Every builder call mutates this one instance, so two build() calls would give two
         * dialogs sharing the same Params and items list.
         */
        private val params = Params()

        /**
         * A null text leaves any earlier text in place, but a null listener replaces an earlier
         * one; the button still shows and still dismisses.
         */
        fun okButton(text: String? = null, l: (() -> Unit)? = null): Builder {
            params.btnOkVisible = View.VISIBLE
            text?.let { params.btnOkText = it }
            params.btnOkClickListener = l
            return this
        }

        fun cancelButton(text: String? = null, l: (() -> Unit)? = null): Builder {
            params.btnCancelVisible = View.VISIBLE
            text?.let { params.btnCancelText = it }
            params.btnCancelClickListener = l
            return this
        }

        /**
         * Feeds only setCanceledOnTouchOutside in onCreate.
         */
        fun cancelable(cancelable: Boolean = true): Builder {
            params.cancelable = cancelable
            return this
        }

        fun addItem(item: Pair<Item, (() -> Unit)?>): Builder {
            params.items.add(item)
            return this
        }

        /**
         * Appends the pairs in list order after any rows already added.
         */
        fun addItem(item: List<Pair<Item, (() -> Unit)?>>): Builder {
            params.items.addAll(item)
            return this
        }

        /**
         * The label is resolved through string() at call time, and rows appear in the order the
         * add calls are made.
         */
        fun addReportItem(click: (() -> Unit)? = null): Builder {
            params.items.add(Item(R.drawable.ic_report, string(R.string.report_upper)) to click)
            return this
        }

        fun addDeleteItem(icon: Int = R.drawable.ic_delete, click: (() -> Unit)? = null): Builder {
            params.items.add(Item(icon, string(R.string.delete_upper)) to click)
            return this
        }

        fun addEditItem(icon: Int = R.drawable.ic_edit, click: (() -> Unit)? = null): Builder {
            params.items.add(Item(icon, string(R.string.label_edit)) to click)
            return this
        }

        fun addBlockItem(click: (() -> Unit)? = null): Builder {
            params.items.add(Item(R.drawable.ic_block, string(R.string.label_block)) to click)
            return this
        }

        fun addAuthorBlogItem(click: (() -> Unit)? = null): Builder {
            params.items.add(
                Item(
                    R.drawable.icon_blog_share,
                    string(R.string.label_author_blog)
                ) to click
            )
            return this
        }

        fun addFlowBlogItem(click: (() -> Unit)? = null): Builder {
            params.items.add(
                Item(
                    R.drawable.icon_follow_blog,
                    string(R.string.label_follow_author)
                ) to click
            )
            return this
        }

        fun addUnFlowBlogItem(click: (() -> Unit)? = null): Builder {
            params.items.add(
                Item(
                    R.drawable.icon_unfollow_blog,
                    string(R.string.label_un_follow_author)
                ) to click
            )
            return this
        }

        fun addRelyItem(click: (() -> Unit)? = null): Builder {
            params.items.add(
                Item(
                    R.drawable.ic_reply,
                    string(R.string.label_reply)
                ) to click
            )
            return this
        }

        fun hideDivider(): Builder {
            params.hideDivider = true
            return this
        }

        /**
         * Only constructs the dialog; the caller still has to call show().
         */
        fun build() = MaterialBottomDialog(
            context,
            style,
            params
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = UIHelper.inflate(context, R.layout.dialog_material_more)

        recycler = view.findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter
        // map keeps the order of params.items, which the click handler below relies on to match
        // positions.
        adapter.addData(params.items.map { it.first })
        // Tapping the third row calls params.items[2].second; a row with a null callback still
        // dismisses when dismissAfterClick is true, which the Builder never changes.
        adapter.setOnItemClickListener { _, _, position ->
            params.items[position].second?.invoke()
            if (params.dismissAfterClick) {
                dismiss()
            }
        }

        btnOk = view.findViewById(R.id.btn_ok)
        btnOk.visibility = params.btnOkVisible
        params.btnOkText?.let { btnOk.text = it }
        // Dismisses unconditionally, whatever dismissAfterClick holds.
        btnOk.click {
            params.btnOkClickListener?.invoke()
            dismiss()
        }

        btnCancel = view.findViewById(R.id.btn_cancel)
        btnCancel.visibility = params.btnCancelVisible
        params.btnCancelText?.let { btnCancel.text = it }
        btnCancel.click {
            params.btnCancelClickListener?.invoke()
            dismiss()
        }

        divider = view.findViewById(R.id.view_divider)
        // The divider shows unless hideDivider() was called on the builder.
        divider.visible(!params.hideDivider)

        // The content is set only after every view has been configured from params.
        setContentView(view)
        // Set during creation, so it is already in force the first time the dialog is shown.
        setCanceledOnTouchOutside(params.cancelable)
    }

    override fun show() {
        super.show()

        // Logs each show at error level with the concrete class name.
        Flog.e("lifeCycle dialog", "show==${javaClass.name}")
    }

    /**
     * Binds each Item to one row, with its icon resource in the image view and its text in the
     * text view.
     */
    private inner class Adapter :
        BaseQuickAdapter<Item, BaseViewHolder>(R.layout.item_material_bottom_dialog) {
        override fun convert(holder: BaseViewHolder, item: Item) {
            val iv = holder.getView<ImageView>(R.id.iv)
            val tv = holder.getView<TextView>(R.id.tv)
            iv.setImageResource(item.iconRes)
            tv.text = item.text
        }
    }
}
