/*
 * Builds a centered dialog that offers a checklist of block reasons from ItemsCacheManager, plus
 * three ways to close it. Tapping a row flips the checked flag on the entity itself and redraws
 * the list. The no button gathers the checked reasons. The yes button and the clickable report
 * word inside the tips text each just dismiss and run their own callback. Everything is wired in
 * init, and show only sizes the window.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.config.BlockReasonsEntity
import com.ralrofen.common.manager.ItemsCacheManager
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import java.util.Locale

/**
 * Describe:屏蔽人员弹窗
 */
class BlockUserDialog(
    context: Context,
    private val leftAction: (what:String?) -> Unit,
    private val rightAction: (() -> Unit)? = null,
    private val reportAction: () -> Unit,
) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val noButton: Button by bind(R.id.btn_no)
    private val yesButton: TextView by bind(R.id.btn_yes)
    private val reportTips: TextView by bind(R.id.report_tips)
    private val optionalRecycler: RecyclerView by bind(R.id.optional_recycler)

    init {
        setContentView(R.layout.dialog_block)
        val adapter = ItemAdapter()
        adapter.setOnItemClickListener { _, _, position ->
            val model = adapter.getItem(position)
            model.checked = !model.checked
            adapter.notifyDataSetChanged()
        }
        noButton.click {
            dismiss()
            // Checked reasons are joined one per line in list order. When none are checked the
            // joined string is empty, so leftAction gets null instead.
            val reasons = adapter.data.filter { it.checked }
            val str = reasons.joinToString("\n") { it.reason }
            leftAction(str.takeIf { str.isNotBlank() })
        }
        yesButton.click {
            dismiss()
            // rightAction is optional, and when it is null this button only closes the dialog.
            rightAction?.invoke()
        }
        // Make the "report" word inside the tips text clickable
        val builder = SpannableStringBuilder(reportTips.text)
        // indexOf is case-sensitive, so the lowercased report string must appear in lowercase in
        // the tips text. The span then covers exactly that word's characters.
        val report = string(R.string.report).lowercase(Locale.ROOT)
        val start = reportTips.text.indexOf(report)
        val color = context.color(R.color.text_theme)
        builder.setSpan(MasonClickableSpan(color, true, false) {
            dismiss()
            reportAction()
        }, start, report.length + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        reportTips.text = builder
        // Without LinkMovementMethod the clickable span gets no touch events, and the transparent
        // highlight keeps the word from being tinted while pressed.
        reportTips.movementMethod = LinkMovementMethod.getInstance()
        reportTips.highlightColor = Color.TRANSPARENT
        optionalRecycler.run {
            layoutManager = LinearLayoutManager(this.context)
            this.adapter = adapter
        }

        ItemsCacheManager.getInstance().blockReasons.run {
            // Row taps toggle the checked flag on these cached entities in place, so it is cleared
            // here and each new dialog starts with nothing ticked.
            forEach {
                it.checked = false
            }
            adapter.setList(this)
        }

    }

    override fun show() {
        super.show()
        Flog.e("lifeCycle dialog", "show==${this.javaClass.name}")
        window?.apply {
            setGravity(Gravity.CENTER)
            val displayMetrics = context.resources.displayMetrics
            // The width is 90% of the screen, for example 972 px on a 1080 px wide display.
            // Assigning attributes back makes the window apply the changed values.
            attributes.width = (0.9 * displayMetrics.widthPixels).toInt()
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes = attributes
        }
    }

    inner class ItemAdapter : BaseQuickAdapter<BlockReasonsEntity, BaseViewHolder>(R.layout.dialog_block_optional_item) {
        override fun convert(holder: BaseViewHolder, item: BlockReasonsEntity) {
            holder.getView<ImageView>(R.id.iv_check).isSelected = item.checked
            holder.getView<TextView>(R.id.content).text = item.reason
        }
    }
}
