/*
 * Card that shows the first work-history entry for userId. It starts hidden and is shown only if
 * the app_centers integer array contains 17. Each time its window becomes visible and that same
 * check passes, it fetches vitae info for userId off the main thread and binds the first item back
 * on the main thread. A click opens the career-stories route, passing userId. userId should be set
 * before the window is shown, because the request reads it at that moment.
 */
package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.ralrofen.common.R
import com.ralrofen.common.data.entity.VitaeWorkEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.cleanString
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.intArray
import com.ralrofen.libs.extend.visible

class MyCareerStoriesCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val storyTipTv by bind<TextView>(R.id.storyTipTv)
    private val storyTitle by bind<TextView>(R.id.storyTitle)
    private val storyTime by bind<TextView>(R.id.storyTime)
    private val storyCompanyName by bind<TextView>(R.id.storyCompanyName)
    private val storyContent by bind<ExpandableTextView>(R.id.storyContent)

    /**
     * Read both when the request is made and when the card is clicked; it is empty until a caller
     * sets it.
     */
    var userId: String = ""

    init {
        // Hidden before inflation; only the array check below can make it visible.
        gone()
        inflate(context, R.layout.layout_my_career_stories_card_view, this)
        click {
            try {
                go("/tabAppCenter/my_career_stories") {
                    withString("profile_user_id", userId)
                }
            } catch (e: Throwable) {
            }
        }
        // Any element equal to 17 makes the card visible; duplicate matches simply call visible
        // again.
        R.array.app_centers.intArray().forEach {
            if (it == 17) {
                visible()
            }
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // The check is repeated here rather than cached, so each visibility change reads the array
        // again.
        var enabled = false
        R.array.app_centers.intArray().forEach {
            if (it == 17) {
                enabled = true
            }
        }
        // Fires on every change to VISIBLE, so returning to the screen fetches the data again.
        if (enabled && visibility == View.VISIBLE) {
            requestData()
        }
    }

    private fun requestData() {
        // An empty result list makes firstOrNull return null, so bindView takes its empty branch.
        ApiService.api.getVitaeInfo(userId).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onSuccess = {
            this.bindView(it.firstOrNull())
        }))
    }

    private fun bindView(data: VitaeWorkEntity? = null) {
        // The null branch hides title, time and company and clears the content text, but leaves
        // the content view's visibility unchanged.
        if (data == null) {
            storyTitle.gone()
            storyTime.gone()
            storyCompanyName.gone()
            storyContent.originalText = ""
        } else {
            storyTitle.visible(!data.jobName.isNullOrEmpty())
            storyTime.visible(!data.jobStartDate.isNullOrEmpty())
            storyCompanyName.visible(!data.companyName.isNullOrEmpty())
            storyContent.visible(!data.jobDescription.isNullOrEmpty())
            // Example: start "2019-05-01" and end null give "2019 - ".
            val timeStr = dealTimeStr(data.jobStartDate) + " - " + dealTimeStr(data.jobEndDate)
            storyTitle.text = "Title: ${data.jobName}"
            storyTime.text = "Time: $timeStr"
            storyCompanyName.text = "Company: ${data.companyName}"
            storyContent.originalText = "Description: ${data.jobDescription?.cleanString() ?: ""}"
        }

    }

    /**
     * Reduces a date string to its year. Example: "2019-05-01" becomes "2019/05/01", is cut to
     * "2019/05", and yields "2019". Null or empty input returns "".
     */
    private fun dealTimeStr(value: String?): String {
        if (value.isNullOrEmpty()) return ""
        val target = value.replace("-", "/")
        // Seven characters keep a "yyyy/MM" prefix.
        val substring = if (target.length > 7) {
            target.substring(0, 7)
        } else {
            target
        }
        return substring.split("/").getOrNull(0).toString()
    }
}
