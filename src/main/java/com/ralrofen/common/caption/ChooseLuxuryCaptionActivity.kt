/*
 * Lets the user pick a caption, either by tapping a recommended tag loaded from a string-array
 * resource or by typing custom text. Any choice is posted as a LuxyCaptionEvent on the default
 * EventBus, and then the activity finishes, so the result goes to whatever subscriber is
 * registered rather than through an activity result. Typed text is trimmed and mirrored into
 * tvInput. The input row and the clear icon are visible only while that trimmed text is not empty.
 */
package com.ralrofen.common.caption

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.ralrofen.common.R
import com.ralrofen.common.event.LuxyCaptionEvent
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import org.greenrobot.eventbus.EventBus

class ChooseLuxuryCaptionActivity : BaseActivity() {

    private val rvLabelChooseList by bind<RecyclerView>(R.id.rvLabelChooseList)
    private val etCaption by bind<EditText>(R.id.etCaption)
    private val tvInput by bind<TextView>(R.id.tvInput)
    private val llInput by bind<LinearLayout>(R.id.llInput)
    private val tvCancel by bind<TextView>(R.id.tvCancel)
    private val tvAdd by bind<TextView>(R.id.tvAdd)
    private val imgSearchClear by bind<ImageView>(R.id.imgSearchClear)

    /**
     * Backing list handed to the adapter. It is filled once in initView from the resource array.
     */
    private val recommendSource = mutableListOf<String>()

    override fun getLayoutId(): Int {
        return R.layout.activity_choose_luxy_caption
    }

    override fun initView() {

        recommendSource.addAll(resources.getStringArray(R.array.luxy_recommend_tag).toList())
        //标签列表
        val tagSource = LuxySourceTagSourceAdapter()
        tagSource.setNewInstance(recommendSource)

        // The caption is read from the adapter's own data at the tapped position, then posted
        // before the screen closes.
        tagSource.setOnItemClickListener { adapter, view, position ->
            val caption = tagSource.data[position]
            EventBus.getDefault().post(LuxyCaptionEvent(caption))
            finish()
        }

        // A row-direction flexbox with start alignment wraps the tags onto as many lines as
        // needed.
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexDirection = FlexDirection.ROW //主轴方向
        layoutManager.justifyContent = JustifyContent.FLEX_START //主轴起点对齐
        rvLabelChooseList.layoutManager = layoutManager
        rvLabelChooseList.adapter = tagSource
        initListener()
    }

    private fun initListener() {
        // Emoji input is filtered out and a length filter with limit 20 is applied before the text
        // reaches the watcher.
        etCaption.filters = arrayOf(EmojiInputFilter(), LengthInputFilter(20))
        etCaption.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every edit, so the preview row always matches the trimmed field content.
                tvInput.text = text.toString().trim()

                llInput.visible(text.toString().trim().isNotEmpty())

                imgSearchClear.visible(text.toString().trim().isNotEmpty())
            }

            override fun afterTextChanged(text: Editable?) {}

        })

        tvInput.click {
            EventBus.getDefault().post(LuxyCaptionEvent(etCaption.text.toString().trim()))
            finish()
        }

        // Posts the same trimmed text as tapping the preview row.
        tvAdd.click {
            EventBus.getDefault().post(LuxyCaptionEvent(etCaption.text.toString().trim()))
            finish()
        }

        tvCancel.click {
            finish()
        }

        imgSearchClear.click {
            // Clearing fires onTextChanged with empty text, which hides the preview row and this
            // icon again.
            etCaption.setText("")
        }
    }
}
