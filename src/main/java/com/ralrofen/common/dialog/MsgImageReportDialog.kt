/*
 * Shows a centered dialog that lists report categories in a horizontal row and sends the chosen
 * category key with a label or free text to a callback. The selected key and value live in fields
 * on the dialog. The row's adapter reads them to draw the selection and writes them on a tap. Key
 * 16 requires at least 10 trimmed characters of description, and updateReportEnable turns the
 * report button and warning on or off to match. Reporting dismisses the dialog first, then passes
 * the key and either the typed text or the category value.
 */
package com.ralrofen.common.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil

@SuppressLint("SetTextI18n")
class MsgImageReportDialog(
    context: Context,
    private val isCustomSticker: Boolean = false,
    private val reportAction: ((Long, String) -> Unit)? = null
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val tvCancel by bind<TextView>(R.id.tvCancel)
    private val tvReport by bind<TextView>(R.id.tvReport)
    private val reportRv by bind<RecyclerView>(R.id.reportRv)
    private val tvTitle by bind<TextView>(R.id.title)
    private val etDesc by bind<EditText>(R.id.etDesc)
    private val tvDesc by bind<TextView>(R.id.tvDesc)
    private val tvWarn by bind<TextView>(R.id.tv_warn)

    /**
     * These are the defaults for when the configured category list is empty. Otherwise the adapter
     * initializer replaces them with the first entry.
     */
    private var key: Long = 19L
    private var value = "Porn"
    private var reportDesc = ""

    /**
     * The lazy adapter is first built in init, when it is attached to the list, so the first-entry
     * selection is set before any input arrives.
     */
    private val selectAdapter by lazy {
        Adapter().apply {
            setNewInstance(TypeConfig.getInstance().typeMsgImageReport.data)
            if (data.isNotEmpty()) {
                key = data[0].key
                value = data[0].value
            }
            setOnItemClickListener { _, _, position ->
                key = getItem(position).key
                value = getItem(position).value
                // A full refresh is needed because every row compares itself with the shared key,
                // so the row selected before also has to redraw as unselected.
                notifyDataSetChanged()
                tvDesc.text = string(
                    if (key == 16L)
                        R.string.label_more_details_must
                    else
                        R.string.label_more_details
                )
                updateReportEnable()
            }
        }
    }

    init {
        setContentView(R.layout.dialog_message_image_report)

        reportRv.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = selectAdapter
            addLinearItemDecoration(true, 16.dp2Px(), false, false)
        }

        tvCancel.click {
            dismiss()
        }

        etDesc.apply {
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // The warning appears only when the field gains focus. Losing focus leaves it
                    // as it was until updateReportEnable runs again.
                    tvWarn.visible(key == 16L && text.toString().trim().length < 10)
                }
            }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    updateReportEnable()
                }
            })
        }

        tvReport.apply {
            isSelected = true
            setTextColor(context.color(R.color.black))
            isEnabled = true
            click {
                dismiss()
                // The trimmed description, when not blank, replaces the category value. For
                // example, category "Spam" with typed text "  fake  " reports "fake" under the
                // same key.
                val desc = etDesc.text.trim()
                if (desc.isNotEmpty()) {
                    value = desc.toString()
                }
                reportAction?.invoke(key, value)
            }
        }

        // The warning text is formatted with the same minimum of 10 used by the checks.
        tvWarn.text = string(R.string.edit_profile_min_char_tip, 10)
        if(isCustomSticker) {
            tvTitle.text = string(R.string.what_s_wrong_with_this_emoji)
        }
    }

    private fun updateReportEnable() {
        // For key 16 with "hello" (5 characters), the button is disabled and greyed, and the
        // warning shows only while the field has focus. Any other key, or 10 or more characters,
        // enables the button and hides the warning.
        if (key == 16L && etDesc.text.toString().trim().length < 10) {
            tvWarn.visible(etDesc.hasFocus())
            tvReport.isSelected = false
            tvReport.setTextColor(context.color(R.color.color_999999))
            tvReport.isEnabled = false
        } else {
            tvWarn.gone()
            tvReport.isSelected = true
            tvReport.setTextColor(context.color(R.color.black))
            tvReport.isEnabled = true
        }
    }


    override fun onStart() {
        super.onStart()
        window?.let {
            with(it) {
                setGravity(Gravity.CENTER)
                // The window is set to 90% of the screen width, so a 1080 px wide screen gives 972
                // px, and the height wraps the content.
                attributes.width = (ScreenUtil.getScreenWidth() * 0.9).toInt()
                attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
            }
        }
    }

    private inner class Adapter : BaseQuickAdapter<TypeEntity, BaseViewHolder>(
        R.layout.item_image_report
    ) {

        /**
         * A row shows as bold and selected when its key equals the dialog's current key, so a
         * change to key shows up only after the adapter refreshes.
         */
        override fun convert(holder: BaseViewHolder, item: TypeEntity) {
            holder.getView<TextView>(R.id.tvReportTitle).apply {
                text = item.value
                if (key == item.key) {//选中
                    typeface = Typeface.create(typeface, Typeface.BOLD)
                    holder.getView<View>(R.id.btnReport).isSelected = true
                } else {//非选中
                    typeface = Typeface.create(typeface, Typeface.NORMAL)
                    holder.getView<View>(R.id.btnReport).isSelected = false
                }
            }
        }

    }
}
