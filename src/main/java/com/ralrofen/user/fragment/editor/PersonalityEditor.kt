/*
 * Drives the personality section of the profile editor, which is inflated from a view stub. It
 * shows the free-text description in an ExpandableTextView and the selected personality types as
 * tags in a FlowLayout. The tags are capped at three rows, and a "more" button expands them.
 * Tapping the section stops music in SpotifyMusicEditor and opens EditPersonalityDialog; its
 * callbacks write to userInfo, call updateProfile and redraw. calculateItemLine measures how many
 * tags fit, and initFlowData then inflates exactly that many.
 */
package com.ralrofen.user.fragment.editor

import android.text.Layout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.dialog.EditPersonalityDialog
import com.ralrofen.user.fragment.editor.base.BaseEditor2
import com.ralrofen.user.fragment.editor.base.bind
import com.ralrofen.user.fragment.editor.base.getEditor
import com.ralrofen.user.fragment.utils.showProfileScorePopWindow

class PersonalityEditor(fragment: Fragment) : BaseEditor2(fragment) {
    private val csPersonality by bind<ConstraintLayout>(R.id.cs_profile_personality)
    private val tvPersonality by bind<ExpandableTextView>(R.id.tvPersonalityHint)
    private val tvFloeMorePersonality by bind<TextView>(R.id.tv_flow_more_personality)
    private val personalityFlowLayout by bind<FlowLayout>(R.id.personalityFlowLayout)


    /**
     * Id of the view stub that holds this section's layout.
     */
    override fun viewStub(): Int {
        return R.id.layout_personality
    }

    override fun enable(): Boolean {
        return true
    }

    override fun attach() {
        setPersonality()
        initFlowView()

        editorView.click {
            // Music is stopped before the dialog opens.
            getEditor(SpotifyMusicEditor::class.java)?.stopMusic()
            EditPersonalityDialog(requireActivity(),
                    title = string(R.string.my_personality),
                    limitLength = int(com.ralrofen.common.R.integer.about_match_max_limit),
                    content = userInfo.personalityDesc,
                    contentHint = string(R.string.add_personality_hint),
                    onSaveCallback = {
                        userInfo.personalityDesc = it
                        setPersonality()

                        updateProfile("user[personalityDesc]", it)
                    },
                    onSaveTagCallBack = {
                        userInfo.personality = it
                        UserManager.getInstance().user = userInfo
                        updateProfile("user[personality]", userInfo.personality.toString())
                        initFlowView()
                        setPersonality()
                    },
                    select = userInfo.personality
            ).show()

        }
        //弹出完善tips
        val argument = fragment.arguments?.getBoolean("my_personality", false)
        // The tip is shown only when no type is selected (0L), about, headline and matchAbout are
        // all filled, and the argument is true; missing arguments give null, so no tip appears.
        if (userInfo.personality == 0L && userInfo.about.isNotEmpty() && userInfo.headline.isNotEmpty() && userInfo.matchAbout.isNotEmpty() && argument == true) {
            // The section stays gray until the popup's dismiss callback resets it to white.
            csPersonality.setBackgroundColor(color(requireActivity(), com.ralrofen.common.R.color.background_gray5))
            // LifecycleHandler binds the 800 ms delayed popup to the fragment.
            LifecycleHandler(fragment).postDelayed({
                fragment.requireActivity().showProfileScorePopWindow(csPersonality,
                        isDismissWindow = {
                            csPersonality.setBackgroundColor(color(requireContext(), com.ralrofen.common.R.color.white))
                        },
                        tipsText = string(com.ralrofen.common.R.string.add_your_profile_answers_here))
            }, 800)
        }
    }

    private fun initFlowView() {
        // userInfo.personality is a Long of selected types, where 0L means none; the config turns
        // it into display strings.
        val personalityList = TypeConfig.getInstance().typePersonality.getValueListByKey(userInfo.personality)
        // With no types selected, the flow layout and the more-button are hidden.
        if (userInfo.personality != 0L) {
            personalityFlowLayout.visible()
            initHobbiesFlowLayout(personalityFlowLayout, personalityList, tvFloeMorePersonality)
        } else {
            personalityFlowLayout.gone()
            tvFloeMorePersonality.gone()
        }
    }

    private fun setPersonality() {
        tvPersonality.originalText = userInfo.personalityDesc.replaceBlankLeaveOne("\n")
        // The add hint appears only when both description and types are empty; otherwise the text
        // view is visible only for a non-empty description, and the hint is cleared.
        if (userInfo.personalityDesc.isNullOrEmpty() && userInfo.personality == 0L) {
            tvPersonality.visible()
            tvPersonality.hint = string(R.string.add_personality_hint)
        } else {
            tvPersonality.visible(userInfo.personalityDesc.isNotEmpty())
            tvPersonality.hint = ""
        }

    }

    /**
     * 初始化数据
     */
    private fun initHobbiesFlowLayout(flowView: FlowLayout, dataList: List<String>, tvFlowMore: TextView) {
        val isOverflow = initFlowData(flowView, dataList)
        if (isOverflow) {
            tvFlowMore.visible()
        } else {
            tvFlowMore.gone()
        }
        // Expanding hides the button, lets the layout take as many lines as there are tags and
        // redraws every tag with expand set.
        tvFlowMore.click {
            tvFlowMore.gone()
            flowView.specifyLines(dataList.size)
            initFlowData(flowView, dataList, true)
        }
    }

    /**
     * 初始化抬头
     */
    private fun initFlowData(flowLayout: FlowLayout, dataList: List<String>, expand: Boolean = false): Boolean {
        flowLayout.removeAllViews()
        // length is the last index to draw; when expanded it stays at the final index, so every
        // tag is added.
        var length = dataList.size - 1
        var isOverflow = false
        if (!expand) {
            length = calculateItemLine(dataList)
            // Overflow means the last index that fits is before the final one. An empty list gives
            // -1 < -1, which is false.
            isOverflow = length < dataList.size - 1
        }
        dataList.forEachIndexed { index, s ->
            val headTipsView = UIHelper.inflate(fragment.context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
            headTipsView.findViewById<TextView>(com.ralrofen.common.R.id.tvOption).text = s
            flowLayout.addView(headTipsView, null)
            // The loop stops after adding the tag at index length, so tags 0..length are shown.
            // For example, 6 tags with length 3 show 4 tags and report overflow because 3 < 5.
            if (index >= length)
                return isOverflow
        }
        return isOverflow
    }

    /**
     * 计算每一项的行数
     */
    private fun calculateItemLine(contentList: List<String>, maxLine: Int = 3): Int {
        // The holder is inflated only to borrow its TextView's paint for measuring and is never
        // added to a layout.
        val holderView = UIHelper.inflate(fragment.context, com.ralrofen.common.R.layout.item_proile_bottom_type_tag)
        val textView = holderView.findViewById<TextView>(com.ralrofen.common.R.id.tvOption)
        // Usable row width is the screen width minus 32dp.
        val fullScreenWidth = requireContext().resources.displayMetrics.widthPixels - 32.dp2Px()
        var residueWidth = fullScreenWidth
        var top = 1
        val textPaint = textView.paint
        contentList.forEachIndexed { index, s ->
            val calculateWidth = Layout.getDesiredWidth(s, 0, s.count(), textPaint).toInt() + 36.dp2Px()
            residueWidth -= calculateWidth
            // On overflow a new row starts with that tag's width already used. With a 1000px row
            // and 400px tags, the rows hold 2, 2 and 2 tags; the 7th tag (index 6) makes row 4, so
            // the method returns 5.
            if (residueWidth < 0) {
                top++
                if (top > maxLine)
                    return index - 1
                residueWidth = fullScreenWidth - calculateWidth
            }
        }
        // When every tag fits within maxLine rows, the last index is returned.
        return contentList.size - 1
    }
}
