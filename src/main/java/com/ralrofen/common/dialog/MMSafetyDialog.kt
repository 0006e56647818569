/*
 * A modal dialog that shows a safety notice: an intro text, a tips line and a scrolling list of
 * seven item strings, with agree and disagree controls. onCreate inflates the layout, wires the
 * buttons, fills the list through the inner adapter and then sizes the window. Agree dismisses and
 * then runs the agree callback; disagree and touches outside only close the dialog. While binding,
 * the adapter rewrites the last row as styled text with a tappable underlined link that opens a
 * browser page.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.editRegisteredFlag
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil

/**
 * The agree callback is the only result passed back to the caller; closing the dialog any other
 * way gives no signal.
 */
class MMSafetyDialog (context: Context, val agree: () -> Unit): Dialog(context, R.style.MasonAppTheme_Dialog) {
    private lateinit var recycler : RecyclerView
    private lateinit var safetyContent : TextView
    private lateinit var safetyTips : TextView
    private lateinit var btnAgree : Button
    private lateinit var btnDisagree : TextView
    private var adapter = Adapter()
    private lateinit var safetyItems : ScrollView

    /**
     * Order matters: the adapter treats the last entry as the row that gets the link, so a new
     * item appended here would take over that role.
     */
    private var itemContent = mutableListOf(
        string(R.string.mm_safety_item1),
        string(R.string.mm_safety_item2),
        string(R.string.mm_safety_item3),
        string(R.string.mm_safety_item4),
        string(R.string.mm_safety_item5),
        string(R.string.mm_safety_item6),
        string(R.string.mm_safety_item7)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rootView = LayoutInflater.from(context).inflate(R.layout.dialog_mm_safety, null, false)
        recycler = rootView.findViewById(R.id.safety_content_item)
        safetyContent = rootView.findViewById(R.id.safety_content)
        safetyTips = rootView.findViewById(R.id.safety_tips)
        btnAgree = rootView.findViewById(R.id.btn_agree)
        btnDisagree = rootView.findViewById(R.id.safety_btn_disagree)
        safetyItems = rootView.findViewById(R.id.safety_content_items)
        safetyContent.editRegisteredFlag(string(R.string.mm_safety_content))
        safetyTips.text = string(R.string.mm_safety_tips)
        // dismiss runs first, so the callback runs after the dialog has already been closed.
        btnAgree.click {
            dismiss()
            agree()
        }
        btnDisagree.click {
            dismiss()
        }
        recycler.layoutManager = LinearLayoutManager(context)

        // blank spacer below the last item
        val footerView = View(context).apply {
            layoutParams= ViewGroup.LayoutParams(MATCH_PARENT, 60.dp2Px())
        }
        // The footer shows after the seven data rows, so its adapter position is 7 and it never
        // matches the last-item branch.
        adapter.addFooterView(footerView)

        recycler.adapter = adapter
        adapter.setList(itemContent)

        setContentView(rootView)

        // Cancelling by touching outside closes the dialog without calling agree.
        setCanceledOnTouchOutside(true)
        window?.apply {
            setGravity(Gravity.CENTER)
            // With 16dp per side on a 360dp-wide screen, the dialog is 328dp wide. The height
            // leaves 208dp in total for the top and bottom margins.
            attributes.width = ScreenUtil.getScreenWidth() - 32.dp2Px()
            attributes.height =
                ScreenUtil.getScreenHeight() - (120 + 88).dp2Px()
        }
    }

    override fun show() {
        super.show()
        Flog.e("lifeCycle dialog", "show==${javaClass.name}")
    }

    override fun dismiss() {
        super.dismiss()
    }

    private inner class Adapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_safety_dialog){
        override fun convert(holder: BaseViewHolder, item: String) {
            holder.getView<TextView>(R.id.item_content).text = item
        }

        /**
         * super.onBindViewHolder runs convert first. For the last data row, position 6 when
         * itemContent.size is 7, the spannable built below then replaces that plain text. All
         * other rows keep the text that convert set.
         */
        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)
            val textColor = color(context, R.color.text_theme)
            when(position){
                itemContent.size - 1 -> {
                    holder.getView<TextView>(R.id.item_content).buildSpannableString {
                        addText(string(R.string.mm_safety_item7_follow_the), true)
                        addText(string(R.string.mm_safety_item7_Community_Guidelines), true){
                            config(color = textColor, useUnderLine = true) {
                                // The link opens the browser at a page path taken from a string
                                // resource, with a platform query added, and uses the link text as
                                // the page title.
                                jumpPhoneBrowser(
                                    context,
                                    "https://www.app.example/${string(R.string.communityGuideline_url)}?platform=android",
                                    string(R.string.mm_safety_item7_Community_Guidelines)
                                )
                            }
                        }
                        addText(string(R.string.mm_safety_item7_at_all_times), true)
                    }
                }
            }
        }
    }
}
