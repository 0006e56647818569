/*
 * Runs a multi-step sign-up wizard. It builds an ordered list of step fragments, shows them in a
 * ViewPager2 with swiping turned off, and collects each step's field into a map held by the shared
 * view model. It moves forward when the view model signals "next", and after the last step it
 * posts the collected fields to the register API. A second map, tempMap, is filled from intent
 * extras and TempParamEvent events; whichever map holds more entries is the one sent. On success
 * the user is stored and routed onward; on failure the error code picks a dialog, screen or toast.
 */
package com.ralrofen.sign.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.activity.viewModels
import androidx.constraintlayout.widget.Guideline
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.launcher.ARouter
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.AbTestUtil
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.sign.R
import com.ralrofen.sign.dialog.CountryLimitTipDialog
import com.ralrofen.sign.fragment.RegisterAgeFragment
import com.ralrofen.sign.fragment.RegisterEmailFragment
import com.ralrofen.sign.fragment.RegisterGenderFragment
import com.ralrofen.sign.fragment.RegisterIncomeFragment
import com.ralrofen.sign.fragment.RegisterLivingWithFragment
import com.ralrofen.sign.fragment.RegisterLocationFragment
import com.ralrofen.sign.fragment.RegisterLookForFragment
import com.ralrofen.sign.fragment.RegisterNameFragment
import com.ralrofen.sign.fragment.RegisterPasswordFragment
import com.ralrofen.sign.fragment.RegisterPhotoForMMFragment
import com.ralrofen.sign.fragment.RegisterPhotoFragment
import com.ralrofen.sign.viewmodel.RegisterParamViewModel
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RegisterActivity : BaseActivity() {
    /**
     * Bound lazily to the layout, so these views are only usable after the layout from getLayoutId
     * is set.
     */
    private val viewPager: ViewPager2 by bind(R.id.viewPager)
    private val guideLine: Guideline by bind(R.id.guideLine)
    private val back: ThemeImageView by bind(R.id.back)
    private val doneStep: View by bind(R.id.done_step)
    private val bgStep: View by bind(R.id.bg_step)
    /**
     * Latest photo list from the view model; it is serialized to JSON into the PublicPhoto extra
     * after a successful register.
     */
    private var photos: List<GalleryModel> = ArrayList()
    /**
     * Step order is this list's order; it is filled once by initFragment and read by the adapter,
     * the progress guideline and the back logic.
     */
    private val fragments = mutableListOf<BaseFragment>()
    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }

    /**
     * Obtained through viewModels(), so it is scoped to this activity and outlives configuration
     * changes.
     */
    private val registerParamModel by viewModels<RegisterParamViewModel>()

    override fun initView() {
        // Must run before the adapter and guideline setup below, because both read fragments.size.
        initFragment()

        viewPager.apply {
            adapter = object : FragmentStateAdapter(this@RegisterActivity) {
                override fun getItemCount(): Int = fragments.size

                // Hands back the pre-built instance at that index, so the argument bundles set in
                // initFragment reach the page.
                override fun createFragment(position: Int): Fragment = fragments[position]
            }
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // Progress fraction: with 8 steps, page 0 gives 1/8 = 0.125 and the last page
                    // gives 8/8 = 1.0.
                    guideLine.setGuidelinePercent((position + 1F) / fragments.size)
                    //防止监听快速back带来的重合问题
                    back.isEnabled = false
                    // Re-enables the back button 500 ms after each page change.
                    back.postDelayed({ back.isEnabled = true }, 500)
                    super.onPageSelected(position)
                }
            })
            // With swiping off, pages change only through registerNext, the country skip or
            // onBackPressed.
            isUserInputEnabled = false
            // Keeps every step alive so values typed on earlier pages are not lost when moving on.
            offscreenPageLimit = fragments.size
            // Sets the initial progress, since onPageSelected has not fired yet at this point.
            guideLine.setGuidelinePercent((currentItem + 1F) / fragments.size)
        }
        if (fragments.size > 1) {
            bgStep.visible()
            doneStep.visible()
        } else {
            bgStep.gone()
            doneStep.gone()
        }
        back.click {
            onBack()
        }
        // Each emitted pair is stored under its form-field key; a later pair with the same key
        // overwrites the earlier value.
        registerParamModel.registerParam.observe(this) {
            registerParamModel.signUpParamsMap[it.first] = it.second
            try {
                // Once location sends the country, and income verification and gender_skips_income
                // are both on, a non-male user jumps one extra page. That skips the income step,
                // which initFragment places right after location. A missing gender counts as not
                // male. A non-numeric gender throws in toInt and is caught below, so no skip
                // happens.
                if (it.first == "user[country]") {
                    val gender = registerParamModel.signUpParamsMap["user[gender]"]
                    val isMal = if (!gender.isNullOrEmpty()) {
                        TypeConfig.getInstance().isMale(gender.toInt())
                    } else {
                        false
                    }
                    if (this.boolean_(com.ralrofen.common.R.bool.app_need_verify_income) && this.boolean_(com.ralrofen.common.R.bool.gender_skips_income) && !isMal) {
                        viewPager.currentItem = viewPager.currentItem + 1
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // On any page but the last this advances one page; on the last page it submits the
        // registration.
        registerParamModel.registerNext.observe(this) {
            viewPager.let { viewPage ->
                if (viewPage.currentItem < viewPage.adapter!!.itemCount - 1) {
                    viewPager.currentItem = viewPager.currentItem + 1
                } else {
                    register()
                }
            }
        }
        // If the observer is not active yet, LiveData delivers only the latest of these values, so
        // each one is also kept in tempMap.
        intent.getStringExtra(FACEBOOK_UID)?.let {
            registerParamModel.registerParam.value = Pair("user[facebook]", it)
            tempMap["user[facebook]"] = it
        }
        intent.getStringExtra(GOOGLE_UID)?.let {
            registerParamModel.registerParam.value = Pair("user[googleUid]", it)
            tempMap["user[googleUid]"] = it
        }
        intent.getStringExtra(TIKTOK_UID)?.let {
            registerParamModel.registerParam.value = Pair("user[tiktokUid]", it)
            tempMap["tiktokUid"] = it
        }
        // Seeds photos with the current value and then follows later updates.
        photos = registerParamModel.photosParam.value ?: ArrayList()
        registerParamModel.photosParam.observe(this) { p ->
            photos = p ?: ArrayList()
        }
        // Subscribes onEvent for TempParamEvent; balanced by the unregister call in onDestroy.
        EventBusHelper.register(this)
    }

    private fun initFragment() {
        // Defaults to true when the extra is absent.
        val isShowDaddyTip = intent.getBooleanExtra("key_remove_daddy_tip", true)
        val gender = intent.getIntExtra("user[gender]", 0)
        val matchGender = intent.getIntExtra("user[matchGender]", 0)
        // When both gender values arrive nonzero through the intent, they are stored directly and
        // the gender page is left out; otherwise the gender page becomes the first step.
        if (gender != 0 && matchGender != 0) {
            registerParamModel.signUpParamsMap["user[gender]"] = gender.toString()
            registerParamModel.signUpParamsMap["user[matchGender]"] = matchGender.toString()
            tempMap["user[gender]"] = gender.toString()
            tempMap["user[matchGender]"] = matchGender.toString()
        } else {
            fragments.add(RegisterGenderFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("is_register", true)
                    putBoolean("key_remove_daddy_tip", isShowDaddyTip)
                }
            })
        }
        val openPageFrom = intent.getStringExtra("Key_Page_Open_From")
        fragments.add(RegisterEmailFragment(intent.getStringExtra(EMAIL)).apply {
            arguments = Bundle().apply {
                putString("Key_Page_Open_From", openPageFrom)
            }
        })
        fragments.add(RegisterPasswordFragment())

        fragments.add(RegisterNameFragment())
        // Optional pages depend on config flags. The full order is gender?, email, password, name,
        // living-with?, age, location, income?, photo.
        if (this.boolean_(com.ralrofen.common.R.bool.need_living_with)) {
            fragments.add(RegisterLivingWithFragment())
        }
        fragments.add(RegisterAgeFragment())
        fragments.add(RegisterLocationFragment())
        if (this.boolean_(com.ralrofen.common.R.bool.app_need_verify_income)) {
            fragments.add(RegisterIncomeFragment())
        }
        if (this.boolean_(com.ralrofen.common.R.bool.app_is_new_upload_photo_page)) {
            fragments.add(RegisterPhotoForMMFragment())
        } else {
            fragments.add(RegisterPhotoFragment())
        }
    }

    private fun register() {
        // Avoids stacking a second loading dialog if one is already visible.
        if (!isLoadingShowing()) {
            showLoading()
        }
        // The token is fetched first so the KEY_FIRE_BASE_TOKEN read in the API call below is
        // already populated.
        getFireBaseToken {
            // Attribution JSON cached in preferences, with a JSON default when nothing has been
            // stored.
            registerParamModel.signUpParamsMap["user[afJson]"] = SharedPreferenceUtil.get(
                "af_all_json_field",
                "{\n  \"redirect_response_data\": null\n}"
            )
            tempMap["user[afJson]"] = SharedPreferenceUtil.get(
                "af_all_json_field",
                "{\n  \"redirect_response_data\": null\n}"
            )
            // Example: with 5 entries in the view model map and 7 in tempMap, tempMap is sent. On
            // a tie the view model map wins.
            val body = if (registerParamModel.signUpParamsMap.size < tempMap.size) {
                tempMap
            } else {
                registerParamModel.signUpParamsMap
            }
            // The token read here is empty when the Firebase fetch failed, because
            // getFireBaseToken stores it only on success.
            ApiService.api.register(
                body,
                SharedPreferenceUtil.get("KEY_FIRE_BASE_TOKEN", "")
            )
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(this, { data ->
                        SharedPreferenceUtil.put(
                            "key_user_register_time_(user_id)",
                            System.currentTimeMillis()
                        )
                        dismissLoading()
                        AnalysisHelper.logEvent(
                            "Register_Seventh_Reg_successful", mapOf("Result" to "Successful")
                        )
                        if (AbTestUtil.isOnAbTest()) {
                            SharedPreferenceUtil.put("key_is_first_time", true)
                        }
                        AppsFlyerLib.getInstance()
                            .logEvent(
                                BaseApplication.gContext, "af_complete_registration",
                                mapOf(
                                    "af_success" to "Yes",
                                    "af_param_1" to data.pushedAppsflyerUserId,
                                    "af_param_2" to data.userId
                                )
                            )
                        FirebaseAnalytics.getInstance(this@RegisterActivity)
                            .logEvent("sign_up", null)
                        // The user is stored before routing, so the next screens can read it.
                        UserManager.getInstance().user = data

                        // Config decides whether the next screen is phone verification or profile
                        // completion.
                        if (boolean_(com.ralrofen.common.R.bool.register_need_verify_phone)) {
                            go("/verify/phone") {
                                withBoolean("is_register", true)
                            }
                        } else {
                            //去完善资料页面
                            go("/user/CompleteInfo", this@RegisterActivity, {
                                // This activity finishes from the navigation callback. The route
                                // uses no transition animation and passes the register flag and
                                // photo JSON.
                                finish()
                            }) {
                                withTransition(0, 0)
                                withBoolean("key_from_register", true)
                                withString("PublicPhoto", JsonUtil.toJson(photos))
                            }
                        }
                    }, { error ->
                        AnalysisHelper.logEvent(
                            "Register_Seventh_Reg_successful", mapOf("Result" to "Failed")
                        )
                        dismissLoading()
                        // A country restriction shows a dialog, a suspended account opens the
                        // suspension screen with the entered email, and any other error toasts its
                        // message if it has one.
                        if (error.code == ErrorCode.ERROR_USER_IS_NOT_RIGHT_COUNTRY.code) {
                            showCountryLimitTip()
                        } else if (error.code == ErrorCode.ERROR_ACCOUNT_SUSPENDED.code) {
                            ARouter.getInstance()
                                .build("/account/suspended")
                                .withString("your email", registerParamModel.signUpParamsMap["user[email]"])
                                .withString("open_from", "from_register").navigation()
                        } else {
                            error.message?.let { ToastUtils.textToast(it) }
                        }
                    })
                )
        }
    }

    /**
     * Calls onSuccess in every case: synchronously when a token is already cached, otherwise after
     * the fetch completes, whether or not it succeeded. Only a successful result is saved.
     */
    private fun getFireBaseToken(onSuccess: () -> Unit) {
        if (TextUtils.isEmpty(SharedPreferenceUtil.get("KEY_FIRE_BASE_TOKEN", ""))) {
            FirebaseMessaging.getInstance().token.addOnCompleteListener {
                if (it.isSuccessful) {

                    SharedPreferenceUtil.put(
                        "KEY_FIRE_BASE_TOKEN",
                        it.result,
                        false
                    )
                }
                onSuccess.invoke()
            }
        } else {
            onSuccess.invoke()
        }
    }

    private fun showCountryLimitTip() {
        // The dialog's action opens the login screen and closes the wizard.
        CountryLimitTipDialog(this) {
            go("/sign/login")
            finish()
        }.show()

    }

    private fun onBack() {
        // Hides the keyboard before going back.
        hiddenInputMethod()
        onBackPressed()
    }

    override fun onBackPressed() {
        // Logs a back-touch event per step type; other step types log nothing.
        if (fragments[viewPager.currentItem] is RegisterEmailFragment) {
            AnalysisHelper.logEvent(
                "Register_Email_Back_Touch"
            )
        } else if (fragments[viewPager.currentItem] is RegisterNameFragment) {
            AnalysisHelper.logEvent(
                "Register_Third_Nickname_Back_Touch"
            )
        } else if (fragments[viewPager.currentItem] is RegisterGenderFragment) {
            AnalysisHelper.logEvent(
                "Register_Forth_Gender_Back_Touch"
            )
        } else if (fragments[viewPager.currentItem] is RegisterLookForFragment) {
            AnalysisHelper.logEvent(
                "Register_Five_Looking_for_Gender_Back_Touch"
            )
        } else if (fragments[viewPager.currentItem] is RegisterLocationFragment) {
            AnalysisHelper.logEvent(
                "Register_Sixth_Location_Back_Touch"
            )
        } else if (fragments[viewPager.currentItem] is RegisterPasswordFragment) {
            AnalysisHelper.logEvent(
                "Register_Second_Password_Back_Touch"
            )
        } else if (fragments[viewPager.currentItem] is RegisterPhotoFragment) {
            AnalysisHelper.logEvent(
                "Register_Seventh_Upload_photo_Back_Touch"
            )
        } else if (fragments[viewPager.currentItem] is RegisterAgeFragment) {
            AnalysisHelper.logEvent(
                "Register_Forth_Birthday_Back_Touch"
            )
        }
        // On the first page, back leaves the activity; otherwise it moves back through the steps.
        if (viewPager.currentItem <= 0) {
            super.onBackPressed()
        } else {
            val gender = registerParamModel.signUpParamsMap["user[gender]"]
            val isMal = if (!gender.isNullOrEmpty()) {
                TypeConfig.getInstance().isMale(gender.toInt())
            } else {
                false
            }
            // Mirrors the forward income skip. Example: location=5, income=6, photo=7; a non-male
            // user on photo goes back to page 5. A missing gender counts as not male.
            if (fragments[viewPager.currentItem] is RegisterPhotoFragment && this.boolean_(com.ralrofen.common.R.bool.app_need_verify_income) && this.boolean_(
                    com.ralrofen.common.R.bool.gender_skips_income
                ) && !isMal
            ) {
                viewPager.currentItem = viewPager.currentItem - 2
            } else {
                viewPager.currentItem = viewPager.currentItem - 1
            }
        }
    }

    /**
     * Delivered on the main thread; each event sets or overwrites one tempMap entry under its
     * name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TempParamEvent) {
        tempMap[event.name] = event.value
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    companion object {
        const val EMAIL = "email"
        const val FACEBOOK_UID = "facebookUId"
        const val GOOGLE_UID = "googleUId"
        const val TIKTOK_UID = "tiktokUid"
    }

    /**
     * Secondary copy of the sign-up fields, filled from intent extras and events; register() sends
     * it when it holds more entries than the view model map.
     */
    private val tempMap = HashMap<String, String>()
}
