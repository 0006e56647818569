/*
 * Runs a three-step profile-completion flow: a ViewPager2 that cannot be swiped hosts three
 * about-info pages, and each page posts a (field key, text) pair to the shared
 * CompleteInfoViewModel. The activity stores each text by its key and moves to the next page;
 * after the last page it sends all three texts in one profile update. On success it stores the
 * returned user and logs text-length buckets. Callers that came from registration are then routed
 * to the lock-pattern guide or the main tab, and other callers just finish. Any photo list passed
 * in the intent is handed to UploadPhotoService once, at startup.
 */
package com.ralrofen.user.activity

import android.content.Intent
import androidx.activity.viewModels
import androidx.constraintlayout.widget.Guideline
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.HttpParam
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.user.R
import com.ralrofen.user.fragment.CompleteAboutInfoFragment
import com.ralrofen.user.service.UploadPhotoService
import com.ralrofen.user.viewmodel.CompleteInfoViewModel

class CompleteInfoActivity : BaseActivity() {
    /**
     * Read from the intent in initView; after a successful update it decides between moving on and
     * simply closing.
     */
    private var isFromRegister = false

    private val viewPager by bind<ViewPager2>(R.id.viewPager)
    private val guideLine by bind<Guideline>(R.id.guideLine)
    private val completeInfoViewModel by viewModels<CompleteInfoViewModel>()

    private var headLineText = ""
    private var aboutMeText = ""
    private var aboutMatchText = ""
    /**
     * Photo list string from the intent; reset to an empty string once it has been handed to the
     * upload service.
     */
    private var photos: String? = null

    val fragments: MutableList<BaseFragment> = ArrayList()

    override fun getLayoutId(): Int = R.layout.activity_complete_info

    override fun initView() {
        isFromRegister = intent.getBooleanExtra("key_from_register", false)
        photos = intent.getStringExtra("PublicPhoto")
        fragments.add(CompleteAboutInfoFragment.newInstance(0))
        fragments.add(CompleteAboutInfoFragment.newInstance(1))
        fragments.add(CompleteAboutInfoFragment.newInstance(2))
        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = fragments.size

            override fun createFragment(position: Int) = fragments[position]
        }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Progress bar width: on page 0 of 3 it is 1/3 ≈ 0.33, and on the last page it is
                // 3/3 = 1.0.
                guideLine.setGuidelinePercent((position + 1) / fragments.size.toFloat())
                super.onPageSelected(position)
            }

        })
        // Pages move only through view model events or the back key, never by swiping.
        viewPager.isUserInputEnabled = false
        // A limit of 3 keeps every other page attached, so the fragments are not recreated while
        // the user moves between them.
        viewPager.offscreenPageLimit = fragments.size
        // Sets the starting progress before any page callback fires: currentItem 0 gives 1/3.
        guideLine.setGuidelinePercent((viewPager.currentItem + 1) / fragments.size.toFloat())
        // Each page reports its text; move to the next page or submit after the last one
        completeInfoViewModel.aboutInfo.observe(this) {
            when (it.first) {
                "user[headline]" -> {
                    headLineText = it.second
                }
                "user[about]" -> {
                    aboutMeText = it.second
                }
                "user[matchAbout]" -> {
                    aboutMatchText = it.second
                }
            }
            // An event with an unrecognised key stores nothing but still moves to the next page,
            // or submits if this is the last page.
            if (viewPager.currentItem < viewPager.adapter!!.itemCount - 1) {
                viewPager.setCurrentItem(viewPager.currentItem + 1)
            } else {
                updateInfo()
            }
        }
        AnalysisHelper.logEvent("Register_Eighth_Information_Page_Open")
        updatePhoto()
    }

    private fun updatePhoto(){
        photos.let {
            // Skips null, empty and the literal "[]", so the service starts only when there are
            // photos.
            if (!it.isNullOrEmpty() && it != "[]") {
                val intent = Intent(this, UploadPhotoService::class.java)
                intent.putExtra("photoList", it)
                intent.putExtra("type", 1)
                intent.putExtra("statePopup", false)
                startService(intent)
            }
        }
        photos = ""
    }

    private fun updateInfo() {
        // The agreeGuidelines value comes from a resource flag and is sent as "1" or "0".
        val data = HttpParam.valueOf(
            "user[headline]" to headLineText,
            "user[about]" to aboutMeText,
            "user[matchAbout]" to aboutMatchText,
            "user[agreeGuidelines]" to if (boolean_(com.ralrofen.common.R.bool.is_showing_guideline_first)) "1" else "0")
        // The request runs off the main thread, the result is delivered on the main thread, and a
        // loading indicator is shown meanwhile.
        ApiService.api.updateProfile(data)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<UserEntity>(this, { user ->
                UserManager.instance.user = user
                analysisSuccess()
                if (isFromRegister) {
                    // The lock-pattern guide is shown only when the app has a pattern lock enabled
                    // and no pattern has been saved yet; the activity stack is cleared before
                    // navigating there.
                    if (boolean_(com.ralrofen.common.R.bool.app_has_pattern_lock)) {
                        val lockPatternUtils = LockPatternUtils(this@CompleteInfoActivity)
                        if (!lockPatternUtils.savedPatternExists()) {
                            ActivityStackManager.instance.clearTask(this@CompleteInfoActivity)
                            go("/setting/lock_pattern_guide") {
                                withBoolean("key_from_register", isFromRegister)
                            }
                            finish()
                        } else {
                            goToMainPage()
                        }
                    } else {
                        goToMainPage()
                    }
                } else {
                    finish()
                }
            }, {
                // On failure the user stays on the last page with the error message shown, so they
                // can submit again.
                ToastUtils.textToast(it.message)
                analysisFailed()
            }))
    }

    private fun goToMainPage() {
        // The callback finishes this activity after navigation, and the zero transition suppresses
        // the animation.
        go("/main/mainTab", this,
            {
                finish()
            }
        ) {
            withTransition(0, 0)
            withBoolean("key_from_register", isFromRegister)
        }
    }

    private fun analysisSuccess() {
        // Text-length buckets: 25 characters gives "20-30", while anything of 20 characters or
        // fewer, including empty text, gives "10-20".
        val headLine = when {
            headLineText.length > 30 -> "30-50"
            headLineText.length > 20 -> "20-30"
            else -> "10-20"
        }
        // For example, 600 characters gives "500-1000"; 100 or fewer gives "10-100".
        val aboutMe = when {
            aboutMeText.length > 1000 -> "1000-2000"
            aboutMeText.length > 500 -> "500-1000"
            aboutMeText.length > 100 -> "100-500"
            else -> "10-100"
        }
        val aboutMatch = when {
            aboutMatchText.length > 1000 -> "1000-2000"
            aboutMatchText.length > 500 -> "500-1000"
            aboutMatchText.length > 100 -> "100-500"
            else -> "10-100"
        }
        val map = mapOf(
            "Result" to "Successful",
            "headline number" to headLine,
            "about my match number" to aboutMatch,
            "about me number" to aboutMe
        )
        AnalysisHelper.logEvent("Register_Eighth_Information_Continue_Touch", map)
    }


    private fun analysisFailed() {
        val map = mapOf(
            "Result" to "Failed",
        )
        AnalysisHelper.logEvent("Register_Eighth_Information_Continue_Touch", map)
    }

    /**
     * Goes back one page; on the first page the press does nothing, because super is never called.
     */
    override fun onBackPressed() {
        if (viewPager.currentItem > 0) {
            viewPager.setCurrentItem(viewPager.currentItem - 1)
        }
    }
}
