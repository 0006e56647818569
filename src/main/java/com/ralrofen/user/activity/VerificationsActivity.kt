/*
 * Builds a five-row list from the cached user plus the quality-single map fetched from the server,
 * and rebuilds it in refresh() whenever either source may have changed. That happens on every
 * onResume (once from the cache, again after getAdvancedVerify answers) and on
 * VerifyIdSuccessEvent. Rows of type VERIFY_TYPE_TITLE_TEXT use VerificationTextProvider and all
 * others use VerificationCommonProvider, whose callbacks open the verification or certificate
 * pages. Event bus registration in initView is paired with unregistration in onDestroy.
 */
package com.ralrofen.user.activity

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.entity.VERIFY_STATUS_NOT_VERIFY
import com.ralrofen.common.data.entity.VERIFY_STATUS_PENDING
import com.ralrofen.common.data.entity.VERIFY_STATUS_REJECT
import com.ralrofen.common.data.entity.VERIFY_STATUS_VERIFIED
import com.ralrofen.common.data.entity.VERIFY_TYPE_ANNUAL_INCOME
import com.ralrofen.common.data.entity.VERIFY_TYPE_EMAIL
import com.ralrofen.common.data.entity.VERIFY_TYPE_PHONE
import com.ralrofen.common.data.entity.VERIFY_TYPE_PHOTO
import com.ralrofen.common.data.entity.VERIFY_TYPE_QUALITY_SINGLE
import com.ralrofen.common.data.entity.VERIFY_TYPE_TITLE_TEXT
import com.ralrofen.common.data.entity.VerificationsEntity
import com.ralrofen.common.event.VerifyIdSuccessEvent
import com.ralrofen.common.helper.VerifyUserHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.CompUser
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.VerificationCommonProvider
import com.ralrofen.user.adapter.VerificationTextProvider
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 认证中心: one row per verification (photo, email, phone, income) with the state stored on the
 * current user, and the quality-single row with the states the server holds for its checks; a row
 * leads to its verification page, or to the certificate once verified.
 */
class VerificationsActivity : BaseActivity() {

    private val rvVerify by bind<RecyclerView>(R.id.rvVerify)

    /** The quality-single checks by type, as getAdvancedVerify answers (status -1 none, 0 pending, 1 passed, 2 refused). */
    private var qualitySingle: Map<Int, VerificationsEntity> = emptyMap()

    /**
     * getItemType returns 1 for title-text rows and 0 for the rest; these numbers must match the
     * item types the two providers declare.
     */
    private val verifyAdapter = object : BaseProviderMultiAdapter<VerificationsEntity>() {
        init {
            addItemProvider(VerificationCommonProvider(
                goVerifyPhoto = { VerifyUserHelper.getInstance().goVerify() },
                goVerifyEmail = { go("/user/verifyEmail") },
                goVerifyPhone = { go("/verify/phone") },
                goDownloadCertificate = { type ->
                    go(if (type == VERIFY_TYPE_QUALITY_SINGLE) CompUser.DownloadCertificate.QUALITY_SINGLE_PATH else "/user/downloadCertificate") {
                        withInt("Income_Verify_Type", type)
                    }
                },
                goVerifyIncome = { type -> go("/user/verifyIncome") { withInt("Income_Verify_Type", type) } },
                goVerifyQualitySingle = {
                    go("/user/verifyQualitySingle") { withString(CompUser.Verifications.KEY_QUALITY_SINGLE, JsonUtil.toJson(qualitySingle)) }
                },
                showMainPhotoTip = { ToastUtils.textToast(string(R.string.please_choose_a_primary_photo)) }
            ))
            addItemProvider(VerificationTextProvider())
        }

        override fun getItemType(data: List<VerificationsEntity>, position: Int) =
            if (data[position].type == VERIFY_TYPE_TITLE_TEXT) 1 else 0
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_verifications
    }

    override fun initView() {
        EventBusHelper.register(this)
        toolbar.left(CommonR.drawable.icon_back).click { finish() }
        toolbar.center(string(R.string.string_verifications))
        rvVerify.layoutManager = LinearLayoutManager(this)
        rvVerify.adapter = verifyAdapter
    }

    /** status on the user: 1 verified, 2 pending, 3 failed, anything else not verified. */
    private fun status(value: Int) = if (value in 1..3) value else VERIFY_STATUS_NOT_VERIFY

    private fun refresh() {
        // Without a cached user the list keeps whatever it last showed.
        val user = UserManager.getInstance().user ?: return
        verifyAdapter.setList(listOf(
            VerificationsEntity(string(R.string.label_verifications_photo), null, status(user.verified), VERIFY_TYPE_PHOTO),
            VerificationsEntity(string(R.string.label_verifications_email), null,
                if (user.emailVerified == 1) VERIFY_STATUS_VERIFIED else VERIFY_STATUS_NOT_VERIFY, VERIFY_TYPE_EMAIL),
            VerificationsEntity(string(R.string.label_your_phone_number), null,
                if (user.phoneVerified()) VERIFY_STATUS_VERIFIED else VERIFY_STATUS_NOT_VERIFY, VERIFY_TYPE_PHONE),
            VerificationsEntity(string(R.string.label_verified_annual_income), null, status(user.verifiedIncome), VERIFY_TYPE_ANNUAL_INCOME),
            VerificationsEntity(string(R.string.label_quality_single), null, qualitySingle.values.map { it.status }.let {
                // Any passed check wins, then any pending, then any refused. Example: statuses [2,
                // 0] give pending; an empty map gives not verified.
                when { 1 in it -> VERIFY_STATUS_VERIFIED; 0 in it -> VERIFY_STATUS_PENDING; 2 in it -> VERIFY_STATUS_REJECT; else -> VERIFY_STATUS_NOT_VERIFY }
            }, VERIFY_TYPE_QUALITY_SINGLE)
        ))
    }

    override fun onResume() {
        super.onResume()
        refresh()
        // Only a success callback is given; on success the map is replaced and the list is rebuilt
        // a second time.
        ApiService.getApi().getAdvancedVerify().compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, {
            qualitySingle = it
            refresh()
        }))
    }

    /**
     * This only re-reads the cached user; the quality-single map is not fetched again here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVerifyIdSuccess(event: VerifyIdSuccessEvent) = refresh()

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
