/*
 * Shows an income certificate image, lets the member render it again with another name or with the
 * avatar, and opens or shares its address. initView reads the verify type from the intent, loads
 * the stored certificate address from the current user and wires the choices. Every choice calls
 * render, which updates the two name buttons, asks the server for a new certificate and replaces
 * certificateUrl with the returned address. Download and share both read certificateUrl, so they
 * use the latest address received.
 */
package com.ralrofen.user.activity

import android.content.Intent
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

/**
 * The certificate of a verified income (Income_Verify_Type 4: multimillionaire). The member
 * chooses whether it prints the user name or the real name and whether it shows the avatar; the
 * server renders it anew. Download and share hand on its address.
 */
class CertificateDownActivity : BaseActivity() {
    private val ivCertificate by bind<ImageView>(R.id.iv_certificate)
    private val btnDownload by bind<Button>(R.id.btn_download)
    private val rbUserName by bind<ImageButton>(R.id.rb_user_name)
    private val tvUserName by bind<TextView>(R.id.tv_user_name)
    private val rbRealName by bind<ImageButton>(R.id.rb_real_name)
    private val tvRealName by bind<TextView>(R.id.tv_real_name)
    private val checkAvatar by bind<ImageView>(R.id.check_avatar)
    private val ivShareFacebook by bind<ImageView>(R.id.ivShareFacebook)
    private var certificateUrl = ""

    override fun getLayoutId() = R.layout.activity_certificate_download

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        // Any other value takes the plain income path, including the -1 default when the extra is
        // absent.
        val multimillionaire = intent.getIntExtra("Income_Verify_Type", -1) == 4
        toolbar.center(string(if (multimillionaire) com.ralrofen.common.R.string.label_certified_multimillionaire else R.string.label_certified))
        // Without a signed-in user the screen keeps only its toolbar, and no image or action is
        // wired.
        val user = UserManager.getInstance().user ?: return
        // A null attachment becomes an empty address.
        certificateUrl = (if (multimillionaire) user.verifiedMultimillionaireAttach else user.verifiedIncomeAttach).orEmpty()
        Glide.with(this).load(certificateUrl).into(ivCertificate)
        tvUserName.text = string(R.string.label_certificate_user_name, user.username.uppercase())
        tvRealName.text = string(R.string.label_certificate_real_name, user.advancedRealName.uppercase())
        // The user-name option starts selected, and the avatar box starts unchecked.
        rbUserName.isSelected = true
        // The request's type is 2 for the Income_Verify_Type 4 case and 1 otherwise, so it differs
        // from the intent value.
        val verifyType = if (multimillionaire) 2 else 1
        listOf(rbUserName, tvUserName).clicks { render(user.username, verifyType, userName = true) }
        listOf(rbRealName, tvRealName).clicks { render(user.advancedRealName, verifyType, userName = false) }
        checkAvatar.click {
            checkAvatar.isSelected = !checkAvatar.isSelected
            // The avatar box flips first. The certificate is then rendered again with whichever
            // name option is selected, so the name choice is kept.
            render(if (rbUserName.isSelected) user.username else user.advancedRealName, verifyType, rbUserName.isSelected)
        }
        btnDownload.click { startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(certificateUrl))) }
        ivShareFacebook.click {
            startActivity(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, certificateUrl).setType("text/plain"))
        }
    }

    private fun render(name: String, verifyType: Int, userName: Boolean) {
        // The selection changes before the request, so the buttons show the new choice even when
        // the request fails and the old image stays.
        rbUserName.isSelected = userName
        rbRealName.isSelected = !userName
        // The avatar flag is sent as 1 when the box is checked and 0 when it is not.
        ApiService.api.setIncomeCertificate(name, verifyType, if (checkAvatar.isSelected) 1 else 0)
            .compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                certificateUrl = it.attach.url
                Glide.with(this).load(certificateUrl).into(ivCertificate)
            }, { ToastUtils.textToast(it.message) }))
    }
}
