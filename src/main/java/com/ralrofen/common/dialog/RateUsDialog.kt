/*
 * Shows a rate-us prompt whose five stars send the user either to in-app feedback (one to three
 * stars) or to the store listing (four or five). When built with needLogic, show() first reads
 * three cached values: a never-show flag, an earliest next-show time and the version name stored
 * after a store tap. If any of them blocks, it returns without showing. Every show that goes ahead
 * moves the next allowed time one day forward through showAfterXDays and sets the KEY_SHOW_RATE_US
 * preference, which a cancel also sets. The companion's neverShow and showAfterXDays write the
 * same cache keys that show() reads.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.go
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.Flog

/**
 * needLogic turns on the cache checks in show(); without it the dialog shows on every call.
 */
class RateUsDialog(
    context: Context,
    private val needLogic: Boolean = false,
    private val openFrom: String = ""
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val title by bind<TextView>(R.id.tv_title)
    private val starOne by bind<ImageView>(R.id.star_one)
    private val starTwo by bind<ImageView>(R.id.star_two)
    private val starThree by bind<ImageView>(R.id.star_three)
    private val starFour by bind<ImageView>(R.id.star_four)
    private val starFive by bind<ImageView>(R.id.star_five)
    private val starGroup by bind<Group>(R.id.start_group)
    private val noButton by bind<Button>(R.id.btn_no)
    private val yesButton by bind<Button>(R.id.btn_yes)
    private val tips by bind<TextView>(R.id.tips)
    private val bottomGroup by bind<Group>(R.id.bottom_group)

    init {
        // The layout is set before initView runs, because initView reads the views bound from it.
        setContentView(R.layout.dialog_rate_us_star)
        initView()
    }

    private fun initView() {
        // A cancel (back press or outside tap) writes the same preference flag that show() writes,
        // while dismiss() calls from the buttons do not reach this listener.
        setOnCancelListener {
            SharedPreferenceUtil.put("KEY_SHOW_RATE_US", true)
        }
        window?.let {
            val metrics = it.context.resources.displayMetrics
            val lp: WindowManager.LayoutParams = it.attributes
            // The width is 80% of the screen width, truncated, so a 1080 px screen gives 864 px.
            lp.width = (metrics.widthPixels * 0.8).toInt()
            it.attributes = lp
        }
        title.text = context.getString(R.string.rate_title)
        starOne.click { actionClickStar(1) }
        starTwo.click { actionClickStar(2) }
        starThree.click { actionClickStar(3) }
        starFour.click { actionClickStar(4) }
        starFive.click { actionClickStar(5) }
        noButton.click {
            AnalysisHelper.logEvent("RateUs_PopUp_Android_NotNow_Click")
            dismiss()
        }
        // Start state: the star row is visible, the buttons are hidden and all five stars are
        // unlit.
        starGroup.visible()
        bottomGroup.gone()
        setStarNum(0)
    }

    private fun showStar(view: ImageView, show: Boolean) {
        view.setImageResource(if (show) R.drawable.rate_star_select else R.drawable.rate_star_un)
    }

    /**
     * Lights stars 1 through num and clears the rest, so 0 clears all five, 3 lights the first
     * three and anything above 5 lights all of them.
     */
    private fun setStarNum(num: Int) {
        showStar(starOne, num >= 1)
        showStar(starTwo, num >= 2)
        showStar(starThree, num >= 3)
        showStar(starFour, num >= 4)
        showStar(starFive, num >= 5)
    }

    private fun actionClickStar(num: Int) {
        setStarNum(num)
        // For example, tapping the third star lights three stars, hides the star row and offers a
        // COMMENT button that opens the feedback screen with this dialog named as its source.
        if (num < 4) {
            title.setText(R.string.rate_title_bad)

            tips.text = context.getString(R.string.rate_tips_bad)
            starGroup.gone()
            bottomGroup.visible()
            yesButton.text = "COMMENT"
            yesButton.click {
                AnalysisHelper.logEvent("RateUs_PopUp_Android_Feedback_Click")
                go("/setting/feedback") {
                    withString("key_open_from", "RateUsDialog")
                }
                dismiss()
            }
        } else {
            // With four or five stars the star row stays visible next to the buttons, and yes
            // opens the store listing for this app's package.
            title.setText(R.string.rate_title_good)
            tips.text =
                context.getString(R.string.rate_tips_good, context.getString(R.string.app_name))
            bottomGroup.visible()
            yesButton.click {
                AnalysisHelper.logEvent("RateUs_PopUp_Android_Review_Click")
                try {
                    // The market scheme needs an installed store app; without one, startActivity
                    // throws and the catch below swallows it.
                    val uri = Uri.parse("market://details?id=${context.packageName}")
                    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                        // NEW_TASK lets startActivity work when the context is not an Activity.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // This runs whether or not the store opened. Storing the current version name
                    // makes later needLogic shows return until the version changes.
                    CacheManager.instance.put(
                        KEY_SHOW_VERSION,
                        AppUtil.getVersionName()
                    )
                    dismiss()
                }
            }
        }
    }

    override fun show() {
        if (needLogic) {
            val neverShow = CacheManager.instance.get(KEY_NEVER_SHOW) as String?
            val showTime = CacheManager.instance.get(KEY_SHOW_TIME) as Long?
            val versionName = CacheManager.instance.get(KEY_SHOW_VERSION) as String?
            Flog.e("showTime", "${showTime?.minus(System.currentTimeMillis())}")
            // The first case that matches returns, so a stored time one hour ahead stops the
            // dialog even if the version differs; when no case matches, execution falls through to
            // the show.
            when {
                neverShow != null && neverShow == "1" -> {
                    return
                }
                showTime != null && showTime > System.currentTimeMillis() -> {
                    return
                }
                versionName != null && versionName == AppUtil.getVersionName() -> {
                    return
                }
            }
        }
        // Moves the next allowed time to now plus one DateUtils.ONE_DAY_TIME, so a second
        // needLogic call within that span returns at the time check.
        showAfterXDays(1)
        AnalysisHelper.logEvent("RateUs_PopUp_Android_View")
        super.show()
        SharedPreferenceUtil.put("KEY_SHOW_RATE_US", true)
        Flog.e(
            "lifeCycle dialog",
            "show==" + this@RateUsDialog.javaClass.name
        )
    }

    companion object {
        const val KEY_NEVER_SHOW = "KEY_NEVER_SHOW"
        const val KEY_SHOW_TIME = "KEY_SHOW_TIME"
        const val KEY_SHOW_VERSION = "KEY_SHOW_VERSION"
        /**
         * Writes the "1" that show() compares against; after this call, needLogic dialogs never
         * appear.
         */
        fun neverShow() {
            CacheManager.instance.put(KEY_NEVER_SHOW, "1")
        }

        /**
         * Stores now plus num times DateUtils.ONE_DAY_TIME. A num of 0 stores the current time,
         * which the strict greater-than check in show() no longer blocks once the clock moves on.
         */
        fun showAfterXDays(num: Int) {
            CacheManager.instance.put(KEY_SHOW_TIME, System.currentTimeMillis() + DateUtils.ONE_DAY_TIME * num)
        }
    }

}
