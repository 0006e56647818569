/*
 * Binds the career-story profile row from the first entry of the parent adapter's work history,
 * showing title, time range, company and an expandable description, and hides those views when the
 * history is empty. A tap anywhere on the row opens the user's career stories in preview mode,
 * whether or not an entry exists.
 */
package com.ralrofen.profile.adapter

import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.data.entity.VitaeWorkEntity
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.cleanString
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R

class UserProfileCareerStoryProvider : BaseItemProvider<Any>() {
    override val itemViewType = UserProfileBaseAdapter.TYPE_CAREER_STORY.toInt()
    override val layoutId = R.layout.item_profile_career_story

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user: UserEntity = (getAdapter() as UserProfileBaseAdapter).user
        val vitaeWorkList: List<VitaeWorkEntity> =
            (getAdapter() as UserProfileBaseAdapter).vitaeWorkList

        val storyTitle = helper.getView<TextView>(R.id.storyTitle)
        val storyTime = helper.getView<TextView>(R.id.storyTime)
        val storyCompanyName = helper.getView<TextView>(R.id.storyCompanyName)
        val storyContent = helper.getView<ExpandableTextView>(R.id.storyContent)
        if (vitaeWorkList.size > 0) {
            // Only the first entry is used; each view starts visible only when its source field is
            // non-empty.
            val vitaeWork = vitaeWorkList[0]
            storyTitle.visible(vitaeWork.jobName.isNullOrEmpty().not())
            storyTime.visible(vitaeWork.jobStartDate.isNullOrEmpty().not())
            storyCompanyName.visible(vitaeWork.companyName.isNullOrEmpty().not())
            storyContent.visible(vitaeWork.jobDescription.isNullOrEmpty().not())

            val timeRange =
                "${dealTimeStr(vitaeWork.jobStartDate)} - ${dealTimeStr(vitaeWork.jobEndDate)}"
            storyTitle.text = "Title: ${vitaeWork.jobName}"
            storyTime.text = "Time: $timeRange"
            storyCompanyName.text = "Company: ${vitaeWork.companyName}"
            val description = vitaeWork.jobDescription?.cleanString() ?: ""
            storyContent.setOriginalText("Description: $description")
            storyContent.visible()
        } else {
            storyTitle.gone()
            storyTime.gone()
            storyCompanyName.gone()
            storyContent.gone()
        }

        helper.itemView.click {
            go("/tabAppCenter/my_career_stories") {
                withString("profile_user_id", user.userId)
                withBoolean("Preview", true)
            }
        }
    }

    /**
     * Keeps the part before the first separator: '-' becomes '/', the text is cut to 7 characters,
     * and the first '/' segment is returned, so 'ab-cd-ef' becomes 'ab/cd/e' and then 'ab'. Null
     * or empty input gives an empty string, and split always returns at least one part, so
     * toString never sees null.
     */
    private fun dealTimeStr(value: String?): String {
        if (value.isNullOrEmpty()) return ""

        var dealString = value.replace("-", "/")
        if (dealString.length > 7) {
            dealString = dealString.substring(0, 7)
        }
        return dealString.split("/").getOrNull(0).toString()
    }
}
