/*
 * One fragment serves three registration text steps (headline, about me and about my match),
 * picked by the type argument passed to newInstance. initView sets that step's length limits,
 * title and hint, and tracks the trimmed text through the input wrapper. Next is enabled only once
 * the text reaches the minimum length. Pressing Next publishes a field key and the text to the
 * activity-scoped CompleteInfoViewModel, which any fragment of the same activity can observe. A
 * global layout listener scrolls the form to the bottom when the visible window shrinks, and a
 * touch handler lets an overflowing input scroll inside the NestedScrollView.
 */
package com.ralrofen.user.fragment

import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.activityViewModels

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.viewmodel.CompleteInfoViewModel

class CompleteAboutInfoFragment : BaseFragment() {
    private val tvTitle by bind<TextView>(R.id.tv_title)
    private val input by bind<EditText>(R.id.input)
    private val next by bind<Button>(R.id.next)
    private val mainLyt by bind<NestedScrollView>(R.id.main_lyt)
    private val completeInfoViewModel: CompleteInfoViewModel by activityViewModels()
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var minNum = 0
    private var maxNum = 0
    private var inputText = ""

    private var type = TYPE_HEADLINE
    companion object{
        fun newInstance(type:Int):CompleteAboutInfoFragment{
            val fragment = CompleteAboutInfoFragment()
            val bundle = Bundle()
            bundle.putInt(TYPE_KEY,type)
            fragment.arguments = bundle
            return fragment
        }
        const val TYPE_KEY = "type"
        const val TYPE_HEADLINE = 0
        const val TYPE_ABOUT_ME = 1
        const val TYPE_ABOUT_MATCH = 2
    }

    override val layoutResId get() = R.layout.fragment_complete_about

    override fun initView(root: View) {
        // Missing arguments fall back to TYPE_HEADLINE.
        type = arguments?.getInt(TYPE_KEY) ?: TYPE_HEADLINE
        // A type other than the three constants matches no branch, leaving minNum and maxNum at 0
        // and the title and hint as the layout defines them.
        when(type){
            TYPE_HEADLINE -> {
                minNum = int(com.ralrofen.common.R.integer.headline_min_limit)
                maxNum = int(com.ralrofen.common.R.integer.headline_max_limit)
                tvTitle.text = string(com.ralrofen.common.R.string.label_headline)
                input.hint = string(com.ralrofen.common.R.string.tips_complete_profile_headline)
                // Only the headline step sets a fixed input height: 96 dp converted to pixels.
                input.layoutParams.height = 96.dp2Px()
            }
            TYPE_ABOUT_ME -> {
                minNum = int(com.ralrofen.common.R.integer.about_me_min_limit)
                maxNum = int(com.ralrofen.common.R.integer.about_me_max_limit)
                tvTitle.text = string(com.ralrofen.common.R.string.label_about_me)
                input.hint = string(com.ralrofen.common.R.string.tips_complete_profile_about_me)
            }
            TYPE_ABOUT_MATCH -> {
                minNum = int(com.ralrofen.common.R.integer.about_match_min_limit)
                maxNum = int(com.ralrofen.common.R.integer.about_match_max_limit)
                tvTitle.text = string(com.ralrofen.common.R.string.About_my_match)
                input.hint = string(com.ralrofen.common.R.string.tips_complete_profile_match)
            }
        }

        input.wrapperContent(requireContext(), {
            minCount = minNum
            maxCount = maxNum
            padding = Rect(0, 8.dp.toInt(), 0, 0)
        }, {
            // Trimming means surrounding spaces never count toward minNum, so a field holding only
            // spaces keeps Next disabled.
            inputText = it.toString().trim()
            checkEnable()
            true
        })
        input.setOnTouchListener { v, event ->
            onTouch(v, event)
        }
        next.click {
            hiddenInputMethod()
            // Each step writes under its own form key with the trimmed text as the value; a type
            // outside the three constants writes nothing.
            when (type) {
                TYPE_HEADLINE -> {
                    completeInfoViewModel.aboutInfo.value = Pair("user[headline]", inputText)
                }
                TYPE_ABOUT_ME -> {
                    completeInfoViewModel.aboutInfo.value = Pair("user[about]", inputText)
                }
                TYPE_ABOUT_MATCH -> {
                    completeInfoViewModel.aboutInfo.value = Pair("user[matchAbout]", inputText)
                }
            }
        }
        mainLyt.click {
            hiddenInputMethod()
        }
        // rootInvisibleHeight keeps the tallest visible height seen so far, which serves as the
        // keyboard-closed height. isSet stops repeated scrolling while the window stays shrunk.
        var rootInvisibleHeight = 0
        var isSet = false
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val r = Rect()
            if(activity == null){
                return@OnGlobalLayoutListener
            }
            activity?.window?.decorView?.getWindowVisibleDisplayFrame(r)

            //可见屏幕的高度
            val visibleHeight: Int = r.bottom - r.top

            // For example, visible heights of 2000 then 1200 scroll once and set isSet. Further
            // 1200 layouts do nothing, and a return to 2000 clears isSet so the next shrink
            // scrolls again.
            if (visibleHeight > rootInvisibleHeight) {
                rootInvisibleHeight = visibleHeight
            }
            // Visible area shrank (keyboard shown): scroll content to the bottom once
            if (visibleHeight < rootInvisibleHeight && !isSet) {
                mainLyt.scrollTo(0, mainLyt.getChildAt(0).height)
                isSet = true
            } else if(visibleHeight == rootInvisibleHeight) {
                isSet = false
            }
        }
        // The listener is kept in a field so onDestroyView can remove it; otherwise it would
        // outlive the view it scrolls.
        mainLyt.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    override fun onResume() {
        super.onResume()
        when(type){
            TYPE_HEADLINE -> {
                AnalysisHelper.logEvent("Register_Information_Headline_Page_Open")
            }
            TYPE_ABOUT_ME -> {
                AnalysisHelper.logEvent("Register_Information_About_Me_Page_Open")
            }
            TYPE_ABOUT_MATCH -> {
                AnalysisHelper.logEvent("Register_Information_About_My_Match_Page_Open")
            }
        }
        // The keyboard is requested on every resume, not only on first display, along with the
        // page-open event for the current step.
        showSoftInput(this, input)
    }

    override fun onDestroyView() {
        layoutListener?.let {
            mainLyt.viewTreeObserver?.removeOnGlobalLayoutListener(it)
        }
        super.onDestroyView()
    }

    /**
     * Only the lower limit is checked here. For example, with minNum 10, trimmed text of 3
     * characters disables Next and 10 or more enables it.
     */
    private fun checkEnable() {
        if (inputText.length < minNum) {
            next.isEnabled = false
        } else {
            next.isEnabled = true
        }
    }

    private fun canScroll(editText: EditText): Boolean {
        // True when the text needs more lines than the field shows, meaning the input has content
        // of its own to scroll.
        return editText.lineCount > editText.maxLines
    }

    /**
     * While the input can scroll, the parent is told not to intercept touches, so drags move the
     * text rather than the page; the request is released on ACTION_UP. Returning false leaves
     * normal EditText touch handling in place.
     */
    private fun onTouch(v: View, event: MotionEvent): Boolean {
        if (v.id == input.id) {
            // 解决scrollView中嵌套EditText导致不能上下滑动的问题
            if (canScroll(input)) {
                v.parent.requestDisallowInterceptTouchEvent(true)
                if (event.action == MotionEvent.ACTION_UP) {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        return false
    }
}
