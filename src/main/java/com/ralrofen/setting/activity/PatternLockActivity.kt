/*
 * Guards the app behind a drawn unlock pattern, showing the signed-in user's masked name and
 * checking each completed pattern against the one LockPatternUtils holds. A match finishes the
 * screen, first opening the main tab when the launch intent asked for it. Misses of four or more
 * cells count toward a limit of five, after which the user is signed out and must log in again,
 * while shorter patterns only show a warning. A forgot-pattern dialog has the server confirm the
 * account password and then sends the user to set a new pattern. A change-account button signs out
 * directly, and back press offers to exit the app.
 */
package com.ralrofen.setting.activity

import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.CommonApplication
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.appExit
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.LockPatternView
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.R as LibsR
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.setting.R
import com.ralrofen.setting.dialog.ConfirmPasswordDialog

/**
 * @description : 图案锁
 */
class PatternLockActivity : BaseActivity() {

    /**
     * Set from the is_open_main extra; only when it is true does a correct pattern open the main
     * tab before finishing.
     */
    private var isOpenMain = false
    private val tvUserName: TextView by bind(R.id.tvUserName)
    private val tvPrompt: TextView by bind(R.id.tvPrompt)
    private val mLockPatternView: LockPatternView by bind(CommonR.id.mLockPatternView)
    private val btnForgotPattern: TextView by bind(R.id.btnForgotPattern)
    private val btnChangeAccount: TextView by bind(R.id.btnChangeAccount)
    /**
     * A single shared instance, so removeCallbacks in clearPatternView can find and drop an
     * earlier pending clear.
     */
    private val mClearPatternRunnable: Runnable by lazy {
        Runnable {
            mLockPatternView.clearPattern()
        }
    }

    private val mLifecycleHandler: LifecycleHandler by lazy {
        LifecycleHandler(this)
    }

    /**
     * 用户错误尝试次数
     */
    private var failedPatternAttemptsSinceLastTimeout = 0

    /**
     * 抖动动画
     */
    private lateinit var shakeAnim: Animation

    override fun getLayoutId(): Int {
        return R.layout.activity_pattern_lock
    }

    override fun initView() {
        isOpenMain = intent.getBooleanExtra("is_open_main", false)
        // The shake animation is loaded once here and reused each time the prompt flags an error.
        shakeAnim = AnimationUtils.loadAnimation(this, CommonR.anim.shake_x)
        initLockPatternView()
        val user = UserManager.getInstance().getUser()
        user?.let {
            user.username?.let {
                if (TextUtils.isEmpty(it)) {
                    return@let
                }
                var username = ""
                // Names of up to four characters keep their first two, so bob becomes bo***.
                // Longer names keep the first and last two around ***. For alexander the middle is
                // exand (length 5), so the tail starts at index 7 and the result is al***er.
                if (it.length <= 4) {
                    Log.i("PatternActivity", "$it")
                    val substring = it.take(2)
                    username = substring + "***"
                } else {
                    val substring = it.substring(2, it.length - 2)
                    username = it.take(2) + "***" + it.substring(2 + substring.length)
                }

                tvUserName.text = username
            }
        }
        tvPrompt.setText(CommonR.string.tips_pattern_invalid)
        initClickListener()
    }

    private fun initClickListener() {
        btnForgotPattern.click {
            ConfirmPasswordDialog(
                this,
                {
                    // it is the password typed into the dialog, and the server must confirm it
                    // before the stored pattern is cleared.
                    ApiService.getApi().confirmPassword(it)
                        .compose(RxUtil.ioMain())
                        .compose(withLoading())
                        .subscribe(
                            HttpResultSubscriber(
                                owner = this,
                                onSuccess = {
                                    //清除图案
                                    LockPatternUtils(this).saveLockPattern(null)
                                    //跳转到图案设置页面
                                    go("/setting/lock_pattern_guide")
                                    finish()
                                },
                                onError = {
                                    if (!isFinishing && !isDestroyed) {
                                        // The toast is skipped once the activity is finishing or
                                        // destroyed, since the request can complete after the
                                        // screen has gone.
                                        ToastUtils.textToast(it.message)
                                    }
                                }
                            )
                        )
                },
                string(CommonR.string.btn_forgot_pattern),
                string(CommonR.string.label_confirm),
                string(LibsR.string.label_CANCEL),
                cancelTextColor = LibsR.color.color_999999,
                confirmTextColor = LibsR.color.text_theme
            ).show()
        }

        btnChangeAccount.click {
            logOUt()
        }
    }

    /**
     * Clears the saved login email and signs out through clearLocalCache, asks
     * ActivityStackManager to clear the task, then opens the login route and finishes this screen.
     */
    private fun logOUt() {
        clearLocalCache()
        ActivityStackManager.getInstance().clearTask(this)
        ARouter.getInstance().build("/sign/login")
            .navigation()
        finish()
    }

    private fun initLockPatternView() {
        mLockPatternView.apply {
            setOnPatternListener(object : LockPatternView.OnPatternListener {
                override fun onPatternStart() {
                }

                override fun onPatternCleared() {
                }

                override fun onPatternCellAdded(pattern: MutableList<LockPatternView.Cell>?) {
                }

                override fun onPatternDetected(pattern: MutableList<LockPatternView.Cell>?) {
                    // A null pattern is ignored, as is any pattern completed while the screen is
                    // already finishing, such as after a correct match.
                    pattern ?: return
                    if (isFinishing) {
                        return
                    }
                    if (LockPatternUtils(this@PatternLockActivity).checkPattern(
                            pattern
                        )
                    ) {
                        mLockPatternView.displayMode = LockPatternView.DisplayMode.Correct
                        // Without is_open_main the screen only finishes, returning to whatever
                        // lies beneath it.
                        if (isOpenMain)
                            go("/main/mainTab", context)
                        finish()
                    } else {
                        mLockPatternView.displayMode = LockPatternView.DisplayMode.Wrong

                        // Only patterns of four or more cells count as attempts. The counter is
                        // incremented before subtracting, so the first miss shows 4 tries left and
                        // the fourth shows 1 try left. The fifth miss gives 0, which skips the
                        // countdown text.
                        if (pattern.size >= 4) {
                            val times = 5 - ++failedPatternAttemptsSinceLastTimeout
                            if (times > 0) {
                                val unit = if (times == 1) "try left" else "tries left"
                                tvPrompt.text =
                                    String.format(
                                        string(CommonR.string.tips_draw_times_left),
                                        times,
                                        unit
                                    )
                                tvPrompt.setTextColor(Color.RED)
                                tvPrompt.startAnimation(shakeAnim)
                            }
                        } else {
                            tvPrompt.setTextColor(Color.RED)
                            tvPrompt.setText(CommonR.string.tips_pattern_too_short)
                            tvPrompt.startAnimation(shakeAnim)
                        }

                        // At five counted misses the pattern and local login data are cleared, and
                        // a dialog that cannot be dismissed by tapping outside is shown, whose
                        // only button logs out. Below five, the wrong pattern is cleared after a
                        // delay.
                        if (failedPatternAttemptsSinceLastTimeout >= 5) {
                            tvPrompt.setText(CommonR.string.tips_pattern_incorrect)
                            tvPrompt.setTextColor(Color.RED)
                            tvPrompt.startAnimation(shakeAnim)
                            mLockPatternView.clearPattern()
                            clearLocalCache()
                            showWrongPatternDialog()
                        } else clearPatternView()
                    }
                }
            })
            setTactileFeedbackEnabled(true)
        }

    }

    /**
     * 五次未能输入正确的密码
     */
    private fun showWrongPatternDialog() {
        CustomAlertDialog(
            this,
            content = string(CommonR.string.tips_draw_times_achieve_max),
            rightText = string(CommonR.string.label_ok),
            canceledOutSide = false,
            rightAction = {
                logOUt()
            }
        ).show()
    }

    /**
     * Removing before posting means repeated misses restart the one-second delay instead of
     * queuing several clears.
     */
    private fun clearPatternView() {
        mLifecycleHandler.apply {
            // Clear any old runnable
            removeCallbacks(mClearPatternRunnable)
        }
        // then clear after a delay
        mLifecycleHandler.postDelayed(mClearPatternRunnable, 1000)
    }

    private fun clearLocalCache() {
        SharedPreferenceUtil.remove("key_last_login_email")
        UserManager.getInstance().signOut()
    }

    /**
     * Back does not leave this screen; it offers to exit the whole app, setting allowShowLockPage
     * on StatisticActivityLifecycleCallback to false before calling appExit.
     */
    override fun onBackPressed() {
        CustomAlertDialog(
            this,
            title = string(CommonR.string.tips_exit_app),
            leftText = string(LibsR.string.label_CANCEL),
            rightText = string(CommonR.string.label_exit_app),
            rightAction = {
                CommonApplication.StatisticActivityLifecycleCallback.allowShowLockPage = false
                BaseApplication.gContext.appExit()
            }
        ).show()
    }
}
