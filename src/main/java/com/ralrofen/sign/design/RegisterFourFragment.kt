/*
 * Shows the fourth sign-up step, where the user fills in three text fields: about me, about their
 * match, and a headline. Saved values in registerMap are restored first. Each field is then
 * wrapped with its min/max counts, and its change callback stores the trimmed text and re-checks
 * whether Next may be enabled. Tapping Next writes the three trimmed strings as register
 * parameters, logs analytics, and calls register?.onNextStep(). Touch, scroll and keyboard
 * listeners hide the input method and let the multi-line fields scroll inside the ScrollView.
 */
package com.ralrofen.sign.design

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.manager.AppMemberManager
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.sign.R

class RegisterFourFragment : RegisterDesignFragment() {

    override val layoutResId: Int get() {
        return R.layout.frg_register_design_four
    }

    private val next by bind<Button>(R.id.next)
    private val aboutMe by bind<EditText>(R.id.about_me_input)
    private val aboutMatch by bind<EditText>(R.id.about_match_input)
    private val headline by bind<EditText>(R.id.headline_input)
    private val scAbout by bind<ScrollView>(R.id.sc_about)
    /**
     * Defaults to a single space. It is replaced only by restored data or by the change callback,
     * so a field the user never edits keeps this value.
     */
    private var headlineStr = " "
    private var aboutMeStr = " "
    private var aboutMatchStr = " "
    private val tvTips by bind<TextView>(R.id.tv_tips)
    /**
     * The min/max counts come from integer resources; the minimums gate Next and the maximums are
     * handed to wrapperContent.
     */
    private val aboutMeMinLimit = int(com.ralrofen.common.R.integer.about_me_min_limit)
    private val aboutMeMaxLimit = int(com.ralrofen.common.R.integer.about_me_max_limit)
    private val aboutMatchMinLimit = int(com.ralrofen.common.R.integer.about_match_min_limit)
    private val aboutMatchMaxLimit = int(com.ralrofen.common.R.integer.about_match_max_limit)
    private val headlineMinLimit = int(com.ralrofen.common.R.integer.headline_min_limit)
    private val headlineMaxLimit = int(com.ralrofen.common.R.integer.headline_max_limit)
    private var hasShowSoftKeyBord = false

    /**
     * Next is enabled only when all three fields, trimmed, reach their minimum lengths. For
     * example, "  hi  " counts as 2, so it fails a minimum of 3. The check reads the live EditText
     * text, not the stored strings.
     */
    private fun nextEnable() {
        next.isEnabled = aboutMe.text.trim().length >= aboutMeMinLimit
                && aboutMatch.text.trim().length >= aboutMatchMinLimit
                && headline.text.trim().length >= headlineMinLimit
    }

    override fun initView(root: View) {
        // Runs before wrapperContent attaches its change callbacks, so restoring text here does
        // not rely on them, and Next state is recomputed directly.
        resetData()
        aboutMe.hint = string(com.ralrofen.common.R.string.tips_complete_profile_about_me)
        aboutMatch.hint = string(com.ralrofen.common.R.string.tips_complete_profile_match)
        headline.hint = string(com.ralrofen.common.R.string.tips_complete_profile_headline)

        fun setTipsContent() {
            if (boolean(com.ralrofen.common.R.bool.register_is_show_members_number)) {
                val value = AppMemberManager.getInstance().appMemberLiveData.value
                val counts = value?.memberCount ?: 0
                // With a memberCount of 2,500,000, integer division gives 2, which is greater than
                // 0, so 2500000 / 1000000f = 2.5 is formatted into the tip. Counts under 1,000,000
                // use the fixed value instead.
                if (counts.toInt() / 1000000 > 0) {
                    val content =
                        String.format(string(R.string.tips_register_information), (counts.toInt() / 1000000f))
                    tvTips.text = content
                } else {
                    val content = String.format(string(R.string.tips_register_information), 2.4)
                    tvTips.text = content
                }
            } else {
                tvTips.text = string(com.ralrofen.common.R.string.tips_about_change)
            }
        }
        setTipsContent()

        aboutMe.wrapperContent(requireContext(), {
            maxCount = aboutMeMaxLimit
            minCount = aboutMeMinLimit
            textColor = com.ralrofen.common.R.color.color_888888
            padding = Rect(0, 8.dp.toInt(), 0, 0)
            startHidden = true
        }, {
            // The stored value is trimmed, so the parameters sent on Next and the logged lengths
            // exclude surrounding whitespace.
            aboutMeStr = it.toString().trim()
            nextEnable()
            true
        })
        aboutMatch.wrapperContent(requireContext(), {
            maxCount = aboutMatchMaxLimit
            minCount = aboutMatchMinLimit
            textColor = com.ralrofen.common.R.color.color_888888
            padding = Rect(0, 8.dp.toInt(), 0, 0)
            startHidden = true
        }, {
            aboutMatchStr = it.toString().trim()
            nextEnable()
            true
        })
        headline.wrapperContent(requireContext(), {
            maxCount = headlineMaxLimit
            minCount = headlineMinLimit
            textColor = com.ralrofen.common.R.color.color_888888
            padding = Rect(0, 8.dp.toInt(), 0, 0)
            startHidden = true
        }, {
            headlineStr = it.toString().trim()
            nextEnable()
            true
        })

        // Sets the initial Next state before any typing, because the change callbacks have not
        // fired yet.
        nextEnable()
        next.click {
            hiddenInputMethod()
            putRegisterParameter("user[headline]" to headlineStr)
            putRegisterParameter("user[about]" to aboutMeStr)
            putRegisterParameter("user[matchAbout]" to aboutMatchStr)
            // Each logged length is that of the trimmed stored string.
            AnalysisHelper.logEvent(
                "SignUp_4_Information_About_Me_Page_Open", mapOf(
                    "about me number" to aboutMeStr.length.toString()
                )
            )
            AnalysisHelper.logEvent(
                "SignUp_4_Information_About_My_Match_Page_Open", mapOf(
                    "about match number" to aboutMatchStr.length.toString()
                )
            )
            AnalysisHelper.logEvent(
                "SignUp_4_Information_Headline_Page_Open", mapOf(
                    "headline number" to headlineStr.length.toString()
                )
            )

            AnalysisHelper.logEvent(
                "SignUp_4_Information_Continue_Touch",
                mapOf("Result" to "Success")
            )
            AnalysisHelper.logEvent("RegisterStep_Fourth_Complete")
            register?.onNextStep()
        }
        // The listener returns false, so the touch is not consumed and normal handling continues.
        root.setOnTouchListener { _, event ->
            hideInputWhenTouchOtherView(requireActivity(), event, mutableListOf(aboutMe, aboutMatch, headline))
            false
        }
        scAbout.setOnTouchListener { _, event ->
            hideInputWhenTouchOtherView(requireActivity(), event, mutableListOf(aboutMe, aboutMatch, headline))
            false
        }

        //监听键盘打开
        registerKeyBoard()
        // The keyboard is hidden on scroll only while the keyboard listener reports it as shown.
        scAbout.setOnScrollChangeListener { _, _, _, _, _ ->
            if (hasShowSoftKeyBord) {
                hiddenInputMethod()
            }
        }

        // Only aboutMe and aboutMatch get this handler; headline does not.
        aboutMe.setOnTouchListener { v, event ->
            onTouch(v, event)
        }
        aboutMatch.setOnTouchListener { v, event ->
            onTouch(v, event)
        }

    }

    /**
     * True when the text wraps to more lines than the view shows, meaning the field has content of
     * its own to scroll.
     */
    private fun canScroll(editText: EditText): Boolean {
        return editText.lineCount > editText.maxLines
    }

    /**
     * If either field can scroll and the touched view is one of the two, the parent is asked not
     * to intercept. That lets the EditText scroll its own text instead of the ScrollView taking
     * the gesture. The request is released on ACTION_UP. Returning false lets the EditText still
     * process the event.
     */
    private fun onTouch(v: View, event: MotionEvent): Boolean {

        /**
         * 通知父视图不允许拦截子视图的触摸事件
         * 解决ScrollView 嵌套EditText多行文本垂直滚动冲突问题
         */
        if (canScroll(aboutMatch) || canScroll(aboutMe)) {
            if (v.id == aboutMatch.id || v.id == aboutMe.id) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                if (event.action == MotionEvent.ACTION_UP) {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }

        return false
    }

    private var softKeyBoardListener: SoftKeyBoardListener? = null
    private fun registerKeyBoard() {
        // If the fragment has no activity, no listener is created and hasShowSoftKeyBord stays
        // false, so scrolling never hides the keyboard.
        activity?.let {
            softKeyBoardListener = SoftKeyBoardListener(it, {
                hasShowSoftKeyBord = true
            }, {
                hasShowSoftKeyBord = false
            })
        }
    }

    private fun resetData() {
        // Only keys already present in registerMap overwrite the defaults. For example, coming
        // back to this step refills the fields with the earlier entries.
        registerMap["user[headline]"]?.let {
            headlineStr = it
            headline.setText(headlineStr)
        }
        registerMap["user[about]"]?.let {
            aboutMeStr = it
            aboutMe.setText(aboutMeStr)
        }
        registerMap["user[matchAbout]"]?.let {
            aboutMatchStr = it
            aboutMatch.setText(aboutMatchStr)
        }
        nextEnable()
    }

    override fun onDestroy() {
        // Releases the keyboard listener before the superclass teardown. The safe call covers the
        // case where no listener was created.
        softKeyBoardListener?.destroy()
        super.onDestroy()
    }

    private var isFirst = false
    override fun onResume() {
        super.onResume()
        // isFirst is per fragment instance, so the page view is logged on the first resume only,
        // not on later returns to the screen.
        if (isFirst.not()) {
            isFirst = true
            AnalysisHelper.logEvent("Register_Fourth_Page_View")
        }
    }

}
