/*
 * Shows a guideline screen where the user must tick four rules before agreeing. Tapping any view
 * in a rule's Group flips that rule's icon selection, and then checkAllSelected recomputes whether
 * the agree button is enabled. When the user agrees, a boolean resource and the login state decide
 * the next step. The app either routes to registration or sends agreeGuidelines=1 through
 * updateProfile. On success, updateProfile updates and saves the cached user and closes the
 * screen.
 */
package com.ralrofen.main.activity

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.main.R

class GuideLineActivity : BaseActivity() {

    private val ivNoOnlineOnly: ImageView by bind(R.id.ivNoOnlineOnly)
    private val ivDontBeAbusive: ImageView by bind(R.id.ivDontBeAbusive)
    private val ivNoScammers: ImageView by bind(R.id.ivNoScammers)
    private val ivNoLow: ImageView by bind(R.id.ivNoLow)
    private val tvIAgree: TextView by bind(R.id.tvIAgree)
    private val tvSDMTitle1: TextView by bind(R.id.tvSDMTitle1)
    private val tvNoOnlineOnlyDe: TextView by bind(R.id.tvNoOnlineOnlyDe)
    private val tvDontBeAbusiveDe: TextView by bind(R.id.tvDontBeAbusiveDe)
    private val tvSDMTitle3: TextView by bind(R.id.tvSDMTitle3)
    private val groupNoLowQuality: Group by bind(R.id.groupNoLowQuality)
    private val groupNoScammer: Group by bind(R.id.groupNoScammer)
    private val groupAbusive: Group by bind(R.id.groupAbusive)
    private val groupOnlineOnly: Group by bind(R.id.groupOnlineOnly)

    override fun getLayoutId(): Int {
        return R.layout.activity_protocol
    }

    override fun initView() {
        // Each view that the group references gets the same toggle listener, so tapping any of
        // them flips the one shared selection flag for this rule.
        groupOnlineOnly.referencedIds.forEach {
            findViewById<View>(it).click {
                ivNoOnlineOnly.isSelected = !ivNoOnlineOnly.isSelected
                checkAllSelected()
            }
        }
        groupAbusive.referencedIds.forEach {
            findViewById<View>(it).click {
                ivDontBeAbusive.isSelected = !ivDontBeAbusive.isSelected
                checkAllSelected()
            }
        }
        groupNoScammer.referencedIds.forEach {
            findViewById<View>(it).click {
                ivNoScammers.isSelected = !ivNoScammers.isSelected
                checkAllSelected()
            }
        }
        groupNoLowQuality.referencedIds.forEach {
            findViewById<View>(it).click {
                ivNoLow.isSelected = !ivNoLow.isSelected
                checkAllSelected()
            }
        }

        tvIAgree.click {
            // The selections are checked again here before anything happens, and this call also
            // refreshes the button's enabled state.
            if (checkAllSelected()) {
                AnalysisHelper.logEvent("Welcome_Register_Touch")
                // If guidelines come before sign-up, a user who is not logged in goes to
                // registration and no agreement is sent from this screen. Without that resource
                // flag, the agreement is always sent.
                if (boolean_(com.ralrofen.common.R.bool.is_showing_guideline_first)) {
                    if (!UserManager.instance.isLogin()) {
                        go("/sign/register")
                    } else {
                        updateAgreeGuideStatus()
                    }
                } else {
                    updateAgreeGuideStatus()
                }
            }
        }

        // Each of these four format strings receives the app name as its only argument.
        tvSDMTitle1.text =
            String.format(
                string(com.ralrofen.common.R.string.label_guideline_title_1),
                string(com.ralrofen.common.R.string.app_name)
            )
        tvNoOnlineOnlyDe.text =
            String.format(
                string(com.ralrofen.common.R.string.label_guideline_no_online_only_),
                string(com.ralrofen.common.R.string.app_name)
            )
        tvDontBeAbusiveDe.text =
            String.format(
                string(com.ralrofen.common.R.string.label_guideline_dont_be_abusive_),
                string(com.ralrofen.common.R.string.app_name)
            )
        tvSDMTitle3.text =
            String.format(
                string(com.ralrofen.common.R.string.label_guideline_title_3),
                string(com.ralrofen.common.R.string.app_name)
            )
    }

    private fun updateAgreeGuideStatus() {
        // The key uses bracketed form-style naming, and the flag is sent as the string "1".
        val params = mutableMapOf<String, String>()
        params["user[agreeGuidelines]"] = "1"
        updateProfile(params)
    }

    private fun updateProfile(params: MutableMap<String, String>) {
        // The request is sent on the IO scheduler and its result is delivered on the main thread.
        // A loading indicator is shown while it runs.
        ApiService.api.updateProfile(params)
            .compose(RxUtil.ioMain())
            .compose(this.withLoading())
            .subscribe(
                HttpResultSubscriber(this,
                    {
                        // The cached user changes only after the server accepts the update. If no
                        // user is cached, the safe call skips the assignment, but saveUser and
                        // finish still run.
                        UserManager.instance.user?.agreeGuidelines = 1
                        UserManager.instance.saveUser()
                        finish()
                    },
                    {
                        // On failure the screen stays open and shows the error text, so the user
                        // can tap agree again.
                        ToastUtils.textToast(it.message)
                    },
                    {})
            )
    }

    /**
     * Returns true only when all four flags are set. For example, with three ticks res is false
     * and tvIAgree is disabled. The button keeps its starting state until the first toggle or
     * agree tap, because initView never calls this at startup.
     */
    private fun checkAllSelected(): Boolean {
        val res = ivNoOnlineOnly.isSelected
                && ivDontBeAbusive.isSelected
                && ivNoScammers.isSelected
                && ivNoLow.isSelected
        tvIAgree.isEnabled = res
        return res
    }
}
