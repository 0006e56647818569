/*
 * Fills the learned-from-experience section from userInfo when the experience_condition flag is
 * set, and makes the layout open the shareYourStory route; otherwise it hides the layout.
 * updateContent writes new text into userInfo and re-renders it.
 */
package com.ralrofen.user.fragment.editor

import android.view.View
import androidx.fragment.app.Fragment
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.user.R

class ExperienceEditor(fragment: Fragment) : BaseEditor(fragment) {

    private val tvExperienceContent by bind<ExpandableTextView>(this, R.id.tv_experience_content)
    private val layoutExperience by bind<View>(this, R.id.layout_experience)


    override fun attach() {
        if (com.ralrofen.common.R.bool.experience_condition.boolean__4()) {
            if (userInfo.learnedFromExperience.isNotEmpty()) {
                // An empty value is skipped, so the view keeps its existing text.
                tvExperienceContent.originalText = userInfo.learnedFromExperience.replaceBlankLeaveOne("\n")
            }
            layoutExperience.click {
                jumpEditLearnedExperience()
            }
        } else layoutExperience.gone()
    }

    private fun initContent() {
        if (userInfo.learnedFromExperience.isNotEmpty()) {
            tvExperienceContent.originalText = userInfo.learnedFromExperience.replaceBlankLeaveOne("\n")
        }
    }

    fun jumpEditLearnedExperience() {
        go("/user/shareYourStory")
    }

    /**
     * Empty content is stored but not shown, because initContent ignores it; the view keeps its
     * old text.
     */
    fun updateContent(content: String) {
        userInfo.learnedFromExperience = content
        initContent()
    }
}
