/*
 * Shows the outcome of a liveness check, chosen by the integer argument livenessResultCode. Codes
 * 1 and 2 show the success or in-progress state with a button that opens the main tab and points
 * PageManger's main and sub pages at the discover browse page. That button is hidden when
 * VERIFY_IS_FROM_SIGN_IN is true. Any other code, including a missing argument, shows the failure
 * text with a button that restarts the liveness activity.
 */
package com.ralrofen.user.fragment

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

class VerifyLivenessNormalResultFragment : BaseFragment() {
    override val layoutResId: Int get() {
        return R.layout.fragment_verify_liveness_normal_result
    }

    private val tvVerifyStatus by bind<TextView>(R.id.tv_verify_status)
    private val btnTryAgain by bind<Button>(R.id.btn_try_again)
    private val ivVerifyStatus by bind<ImageView>(R.id.iv_verify_status)

    override fun initView(root: View) {
        arguments?.getString("livenessResultDesc").let {}
        // Missing arguments give null and the default gives 0; neither matches 1 or 2, so both
        // fall into the failure branch.
        val livenessResultCode = arguments?.getInt("livenessResultCode", 0)
        // Compared with == true below, so a null from missing arguments counts as false.
        val isFromSignIn = arguments?.getBoolean("VERIFY_IS_FROM_SIGN_IN", false)
        when (livenessResultCode) {
            1 -> {
                //活体认证成功
                ivVerifyStatus.setImageResource(com.ralrofen.common.R.drawable.icon_verified)
                tvVerifyStatus.text = com.ralrofen.common.R.string.verify_photo_success.string()
                btnTryAgain.text = com.ralrofen.common.R.string.label_search_matches.string()
                btnTryAgain.click {
                    // The page values are set right after navigation is requested and are shared
                    // through the PageManger singleton.
                    go("/main/mainTab")
                    PageManger.getInstance().mainPage.value = "/discover/tabDiscover"
                    PageManger.getInstance().subPage.value = "/discover/browse"
                }
                if (isFromSignIn == true) {
                    btnTryAgain.gone()
                }
            }
            2 -> {
                //活体认证审核中
                ivVerifyStatus.setImageResource(com.ralrofen.common.R.drawable.icon_verify_in_progress)
                tvVerifyStatus.text = com.ralrofen.common.R.string.label_verify_photo_progress_tip.string()
                btnTryAgain.text = com.ralrofen.common.R.string.label_search_matches.string()
                btnTryAgain.click {
                    go("/main/mainTab")
                    PageManger.getInstance().mainPage.value = "/discover/tabDiscover"
                    PageManger.getInstance().subPage.value = "/discover/browse"
                }
                if (isFromSignIn == true) {
                    btnTryAgain.gone()
                }
            }
            else -> {
                //活体认证失败
                if (livenessResultCode == 30001204) {
                    // Code 30001204 also marks the cached user's verified field as 3; when there
                    // is no cached user, the safe call does nothing.
                    UserManager.getInstance().user?.verified = 3
                }
                // This branch keeps the layout's own image and button text and sets only the
                // status text.
                tvVerifyStatus.text = com.ralrofen.common.R.string.verify_photo_failed.string()
                btnTryAgain.click {
                    // The activity is started by its class name string, then the current activity
                    // finishes so that Back does not return to this failure screen.
                    val intent = Intent().setClassName(requireContext(), "com.ralrofen.user.activity.VerifyLivenessComposeActivity")
                    startActivity(intent)
                    requireActivity().finish()
                }
            }
        }
    }
}
