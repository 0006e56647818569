/*
 * Shows the user's advanced verification certificate image and lets them choose which name is
 * printed on it, save the image to the gallery, or share its link. initView wires the views and
 * then calls getVerifyInfo. getVerifyInfo reads the cached user from UserManager and fills
 * certificateUrl, firstName, lastName and namePair, then selects a name option. Picking the other
 * option, or saving a name in ChangeCertificateNameDialog, goes through setIncomeCertificate. That
 * method posts the name and display type to the server and, on success, swaps in the returned
 * image and URL. Download and share both read certificateUrl, so they use the result of the last
 * successful update.
 */
package com.ralrofen.user.activity

import android.content.Intent
import android.graphics.drawable.Drawable
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.extend.underline
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.defaultStr
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.copyToAlbum
import com.ralrofen.user.R
import com.ralrofen.user.dialog.ChangeCertificateNameDialog
import java.io.File

class QualitySingleCertificateDownActivity : BaseActivity() {
    private val ivCertificate by bind<ImageView>(R.id.iv_certificate)
    private val btnDownload by bind<Button>(R.id.btn_download)
    private val rgDisplayName by bind<ConstraintLayout>(R.id.rgNameView)
    private val rbUserName by bind<ImageButton>(R.id.rb_user_name)
    private val tvUserName by bind<TextView>(R.id.tv_user_name)
    private val rbRealName by bind<ImageButton>(R.id.rb_real_name)
    private val tvRealName by bind<TextView>(R.id.tv_real_name)
    private val checkAvatar by bind<ImageView>(R.id.check_avatar)
    private val tvCheckAvatar by bind<TextView>(R.id.tv_check_avatar)
    private val ivShareFacebook by bind<ImageView>(R.id.ivShareFacebook)
    private val ivShareTwitter by bind<ImageView>(R.id.ivShareTwitter)
    private val ivSharePinterest by bind<ImageView>(R.id.ivSharePinterest)
    private val ivShareTumblr by bind<ImageView>(R.id.ivShareTumblr)
    private val btnUpdateCertified by bind<TextView>(R.id.btnUpdateCertified)
    private val groupShowPremium by bind<Group>(R.id.group_show_premium)
    private val tvMoreOption by bind<TextView>(R.id.tvMoreOption)
    private val editTv by bind<TextView>(R.id.editTv)
    /**
     * These prefill the edit dialog; they stay empty unless the stored real name has at least two
     * space-separated words or the dialog saves new ones.
     */
    private var firstName: String = ""
    private var lastName: String = ""
    /**
     * Set by getVerifyInfo inside initView and replaced after each successful update; the download
     * and share clicks read it, so they rely on initView having run first.
     */
    private lateinit var certificateUrl: String
    /**
     * first holds the username and second the real name used for the real-name option; the edit
     * dialog replaces only second.
     */
    private lateinit var namePair: Pair<String, String>
    override fun getLayoutId() = R.layout.activity_certificate_download
    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(string(R.string.label_quality_single)).setTextSize(16f)
        checkAvatar.gone()
        tvCheckAvatar.gone()
        tvMoreOption.gone()
        groupShowPremium.gone()
        btnUpdateCertified.gone()
        btnDownload.setTextColor(btnDownload.color(com.ralrofen.libs.R.color.white))
        btnDownload.background = btnDownload.drawable(com.ralrofen.common.R.drawable.theme_button_bg)
        btnDownload.click {
            downloadImage(certificateUrl)
        }

        // The radio button and its label act as one target; tapping an option that is already
        // selected returns early, so no duplicate request is sent.
        listOf(rbUserName, tvUserName).clicks {
            if (rbUserName.isSelected) {
                return@clicks
            }
            rbUserName.isSelected = true
            rbRealName.isSelected = false
            setIncomeCertificate(namePair.first, 1)
        }
        listOf(rbRealName, tvRealName).clicks {
            if (rbRealName.isSelected) {
                return@clicks
            }
            // With no stored real name there is nothing to print, so the dialog asks for one, and
            // its callback does the selection and the server update instead.
            if (UserManager.getInstance().user?.advancedRealName.orEmpty().isEmpty()) {
                showEditNameDialog()
            } else {
                rbUserName.isSelected = false
                rbRealName.isSelected = true
                setIncomeCertificate(namePair.second, 2)
            }
        }

        listOf(ivShareFacebook, ivShareTwitter, ivSharePinterest, ivShareTumblr).clicks {
            goToShare()
        }

        editTv.underline()
        editTv.setOnClickListener {
            showEditNameDialog()
        }
        getVerifyInfo()
    }

    private fun showEditNameDialog() {
        ChangeCertificateNameDialog(this).also { dialog ->
            dialog.firstName = firstName
            dialog.lastName = lastName
            // Saving the cached user lets getVerifyInfo read the new name next time. For input
            // "Ann" and "Lee", the label shows "ANN LEE", but namePair and the server receive "Ann
            // Lee" as typed.
            dialog.callBack = { firstStr, lastStr ->
                rbUserName.isSelected = false
                rbRealName.isSelected = true
                firstName = firstStr
                lastName = lastStr
                val realName = "$firstStr $lastStr"
                tvRealName.text = string(
                    R.string.label_certificate_real_name,
                    realName.uppercase()
                )
                UserManager.getInstance().user?.advancedRealName = realName
                UserManager.getInstance().saveUser()
                namePair = namePair.copy(second = realName)
                setIncomeCertificate(realName, 2)
            }
        }.show()
    }

    /**
     * All four share icons send the same plain-text intent carrying the certificate URL, not the
     * image file.
     */
    private fun goToShare() {
        Intent().apply {
            setAction(Intent.ACTION_SEND)
            putExtra(Intent.EXTRA_TEXT, certificateUrl)
            type = "text/plain"
            startActivity(this)
        }
    }

    private fun getVerifyInfo() {
        // The `!!` throws if no user is cached, so this screen expects a signed-in user.
        UserManager.getInstance().user!!.apply {
            Glide.with(this@QualitySingleCertificateDownActivity).load(this.verifiedAdvancedAttach)
                .into(ivCertificate)
            certificateUrl = this.verifiedAdvancedAttach.defaultStr()
            val displayName = this.advancedRealName.uppercase()
            // Only the first two words are kept: "Mary Ann Lee" gives firstName "Mary" and
            // lastName "Ann". An empty name splits to one empty element and leaves both fields
            // unchanged.
            this.advancedRealName.split(" ").apply {
                if (this.size >= 2) {
                    firstName = this[0]
                    lastName = this[1]
                }
            }
            namePair = this.username to displayName
            tvUserName.text = string(
                R.string.label_certificate_user_name, this.username.uppercase()
            )
            tvRealName.text = string(R.string.label_certificate_real_name, displayName.uppercase())
            // Display type 1 or an empty real name keeps the username selected and sends no
            // request. Otherwise the real name is posted again with type 2 on every open.
            if (this.advancedDisplayType == 1 || displayName.isEmpty()) {
                rbUserName.isSelected = true; rbRealName.isSelected = false
            } else {
                rbUserName.isSelected = false; rbRealName.isSelected = true
                setIncomeCertificate(displayName, 2)
            }

            rgDisplayName.visible()
        }
    }

    /**
     * Callers pass type 1 for the username and 2 for the real name. On success, the returned
     * attach URL replaces the shown image and certificateUrl, and the cached display type is
     * updated. The error handler does nothing, and the loading indicator is dismissed in
     * onComplete.
     */
    private fun setIncomeCertificate(name: String, type: Int) {
        showLoading()
        ApiService.api.updateAdvancedVerify(
            mapOf(
                "data[displayType]" to type.toString(),
                "data[name]" to name
            )
        ).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                Glide.with(this@QualitySingleCertificateDownActivity).load(it.attach.url)
                    .into(ivCertificate)
                certificateUrl = it.attach.url
                UserManager.getInstance().user?.advancedDisplayType = type
            }, onError = {
            }, onComplete = {
                dismissLoading()
            }))
    }

    /**
     * Glide fetches the URL as a cached File. That file is copied into the gallery under its own
     * name plus ".jpg", in an album named after the app, and a success toast follows.
     */
    private fun downloadImage(url: String) {
        Glide.with(this@QualitySingleCertificateDownActivity)
            .asFile()
            .load(url)
            .into(object : CustomTarget<File>() {
                // Nothing displays the file, so there is nothing to clear here.
                override fun onLoadCleared(placeholder: Drawable?) {}
                override fun onResourceReady(
                    resource: File,
                    transition: Transition<in File>?
                ) {
                    resource.copyToAlbum(
                        this@QualitySingleCertificateDownActivity,
                        resource.name + ".jpg",
                        string(com.ralrofen.common.R.string.app_name)
                    )
                    ToastUtils.textToast(
                        text = string(R.string.label_certificate_saved),
                        toastLevel = ToastUtils.TOAST_LEVEL_SUCCESS
                    )
                }
            })
    }
}
