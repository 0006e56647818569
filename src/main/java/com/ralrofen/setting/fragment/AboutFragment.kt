package com.ralrofen.setting.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts

import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.ralrofen.common.dialog.UpdateVersionDialog
import com.ralrofen.common.net.Host
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.widget.RightArrowItem
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.setting.R
import com.ralrofen.setting.activity.OtherPlatformsActivity

import java.util.Calendar

import com.ralrofen.common.R as CommonR

class AboutFragment : BaseSettingFragment() {

    private val agreement: RightArrowItem by bind(R.id.agreement)
    private val policy: RightArrowItem by bind(R.id.policy)
    private val versionUpdate: RightArrowItem by bind(R.id.version_update)
    private val otherPlatforms: RightArrowItem by bind(R.id.otherPlatforms)
    private val noticeCollection: RightArrowItem by bind(R.id.noticeCollection)
    private val llNotShareInformation: LinearLayout by bind(R.id.llNotShareInformation)
    private val version: TextView by bind(R.id.version)
    private val copyRight: TextView by bind(R.id.copyRight)
    private val blankView: View by bind(R.id.blankView)

    override fun getTitle() = string(CommonR.string.setting_title_about)

    override fun getDone(): String {
        return ""
    }

    override val layoutResId get() = R.layout.frg_setting_about

    override fun clickBarDone() {}

    override fun initView(root: View) {
        // Page addresses join a fixed base with a path from a string resource, so each locale can
        // point to its own page.
        agreement.click {
            jumpPhoneBrowser(
                requireContext(),
                "https://www.sample-site.example/${string(CommonR.string.serviceAgreement_url)}",
                string(CommonR.string.label_service_agreement)
            )
        }
        policy.click {
            jumpPhoneBrowser(
                requireContext(),
                "https://www.sample-site.example/${string(CommonR.string.privacyPolicy_url)}",
                string(CommonR.string.label_privacy_policy)
            )
        }
        versionUpdate.click {
            googleUpdate()
        }

        otherPlatforms.click {
            // The activity is null when the fragment is detached; the tap then does nothing.
            activity?.let {
                startActivity(Intent(it, OtherPlatformsActivity::class.java))
            }
        }

        noticeCollection.click {
            jumpPhoneBrowser(
                requireContext(),
                "https://www.sample-site.example/noteOfCollection",
                string(CommonR.string.setting_title_notice_collection)
            )
        }

        llNotShareInformation.click {
            jumpPhoneBrowser(
                requireContext(),
                "https://www.sample-site.example/noSellOrShare",
                string(CommonR.string.setting_title_not_share_information)
            )
        }

        // The version label is formatted from a resource template and the installed versionName.
        var versionStr = getString(CommonR.string.setting_about_version, AppUtil.getVersionName())
        // Mark builds that talk to the test server
        if (Host.API_URL.contains("masonvips")) {
            versionStr = "$versionStr--(test service)"
        }
        version.text = versionStr
        copyRight.text = string(
            CommonR.string.setting_about_copyRight,
            string(CommonR.string.setting_about_copyRight_since),
            Calendar.getInstance().get(Calendar.YEAR).toString()
        )

        // An empty listener makes the view clickable, so it takes taps on that area and they do
        // not fall through to views behind it.
        blankView.setOnClickListener { }
    }


    /**
     * Fallback when the in-app update API gives no immediate update or fails.
     */
    private fun goToAppStore() {
        // A missing key reads as 0. Only a stored value of exactly 1 opens the store, and 0 or any
        // other number shows the dialog.
        val updateOrigin = (SharedPreferenceUtil.get("key_need_update_app", 0) as Number).toInt()
        if (updateOrigin == 1) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("market://details?id=${context?.packageName}")
            intent.setPackage("com.android.vending")
            startActivity(intent)
        } else {
            UpdateVersionDialog(requireContext()).show()
        }
    }

    var registerForActivityResult: ActivityResultLauncher<IntentSenderRequest>? = null
    /**
     * Registration is done here because the Activity Result API accepts it only before the
     * fragment is started.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        registerForActivityResult = registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result ->
            result.resultCode
        }
    }

    private fun googleUpdate() {

        // Fetching update info is asynchronous, and both listeners below run later on the returned
        // task.
        val appUpdateManager = AppUpdateManagerFactory.create(requireContext())
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener {
            // The callback can arrive after the fragment is detached, and then requireContext and
            // startActivity would throw.
            if (!isAdded) return@addOnSuccessListener
            // The store opens directly only when both checks pass. For example, an available
            // update that allows only flexible installs goes to goToAppStore instead.
            if (it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=${context?.packageName}")
                intent.setPackage("com.android.vending")
                startActivity(intent)
            } else {
                goToAppStore()
            }
        }
            .addOnFailureListener {
                // A failed query, for example on a device without the store, falls back the same
                // way as a "no update" answer.
                if (!isAdded) return@addOnFailureListener
                goToAppStore()
            }
    }
}
