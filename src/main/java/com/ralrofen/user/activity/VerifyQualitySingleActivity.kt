/*
 * Shows the four verification categories a user can submit, marks each row with a review status
 * taken from the starting intent's JSON, and hands off to VerificationsQualitySingleActivity for a
 * chosen category. initView builds the four rows with status -1 and then lets
 * initVerificationsStatus overwrite them, so the adapter must exist before that call. Later status
 * changes arrive as QualitySingleEvent on the main thread and patch rows in place. The
 * isAllPending flag, set while reading the status map, decides the level value handed to the
 * preview dialog.
 */
package com.ralrofen.user.activity

import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.entity.VerificationsEntity
import com.ralrofen.common.event.QualitySingleEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.clickable
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.QualitySingleAdapter
import com.ralrofen.user.dialog.QualitySinglePreviewDialog

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VerifyQualitySingleActivity : BaseActivity() {

    companion object {
        /**
         * Values match the status field of VerificationsEntity; the dialog callback compares
         * against -1 and 2 as raw numbers.
         */
        const val VERIFY_STATUS_NOTHING = -1         // 未提交
        const val VERIFY_STATUS_PENDING = 0          // 审核中
        const val VERIFY_STATUS_SUCCESS = 1          // 通过
        const val VERIFY_STATUS_REFUSED = 2          // 拒绝
    }

    /**
     * Recomputed on each initVerificationsStatus run; read only by showPreviewDialog.
     */
    private var isAllPending = false

    private val loadingView by bind<DataLoadingView>(R.id.loading_view)
    private val rvQualitySingle by bind<RecyclerView>(R.id.rv_quality_single)
    private val tvNote by bind<TextView>(R.id.tv_note)
    private val tvPreviewTip by bind<TextView>(R.id.tvPreviewTip)
    private val tvClickToView by bind<TextView>(R.id.tvClickToView)

    private lateinit var qualitySingleAdapter: QualitySingleAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_verify_quality_single
    }

    override fun initView() {
        EventBusHelper.register(this)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(string(R.string.label_quality_single))

        // A tapped row passes its type code, not its list position, to the verify screen.
        qualitySingleAdapter = QualitySingleAdapter {
            navigateToVerifyPage(it)
        }
        qualitySingleAdapter.setList(createListData())
        rvQualitySingle.run {
            addLinearItemDecoration(space = 20.dp2Px())
            layoutManager = LinearLayoutManager(this@VerifyQualitySingleActivity)
            adapter = qualitySingleAdapter
        }

        loadingView.showLoading()
        // A retry after an error re-reads the same intent extra, since no other status source is
        // used here.
        loadingView.setErrorClickListener { initVerificationsStatus() }

        initNoteContent()

        initVerificationsStatus()

    }

    /**
     * Display order is fixed here, while the fourth constructor argument is the type key used to
     * match server data. For example, the first row is work experience with type 2, not 1.
     */
    private fun createListData(): MutableList<VerificationsEntity> {
        val dataList = mutableListOf<VerificationsEntity>()
        dataList.add(
            VerificationsEntity(
                string(R.string.label_quality_single_work_experience),
                drawable(R.drawable.icon_the_work_experience),
                VERIFY_STATUS_NOTHING,
                2
            )
        )
        dataList.add(
            VerificationsEntity(
                string(R.string.label_quality_single_professional_licenses),
                drawable(R.drawable.icon_the_professional_licenses),
                VERIFY_STATUS_NOTHING,
                1
            )
        )
        dataList.add(
            VerificationsEntity(
                string(R.string.label_quality_single_academic_degree),
                drawable(R.drawable.icon_the_academic_degree),
                VERIFY_STATUS_NOTHING,
                3
            )
        )
        dataList.add(
            VerificationsEntity(
                string(R.string.label_quality_single_credit_score),
                drawable(R.drawable.icon_the_credit_score),
                VERIFY_STATUS_NOTHING,
                4
            )
        )
        return dataList
    }

    /**
     * Statuses come only from the "key_quality_single" extra, so the loading view switches to
     * content at once. A missing or unparsable extra gives an empty map, which leaves every row at
     * -1.
     */
    private fun initVerificationsStatus() {
        isAllPending = false
        loadingView.showContentView()
        val qualitySingleMap: Map<Int, VerificationsEntity> =
            JsonUtil.fromJson(
                intent.getStringExtra("key_quality_single"),
                object : TypeToken<Map<Int, VerificationsEntity>>() {}.type
            ) ?: emptyMap()
        var pendingCount = 0
        qualitySingleMap.forEach {
            // Map keys are matched against each row's type; an entry with no matching row changes
            // no row.
            qualitySingleAdapter.data.find { item ->
                item.type == it.key
            }?.apply {
                status = it.value.status
            }
            if (VERIFY_STATUS_PENDING == it.value.status) {
                pendingCount++
            }
        }
        // Example: four entries all with status 0 and four rows gives 4 == 4, so isAllPending
        // becomes true; three pending entries leave it false.
        if (pendingCount == qualitySingleAdapter.data.size) {
            isAllPending = true
        }
        qualitySingleAdapter.notifyDataSetChanged()
    }

    private fun initNoteContent() {
        // Without LinkMovementMethod the clickable spans below would not react to taps.
        tvNote.movementMethod = LinkMovementMethod.getInstance()
        // The finished text is the formatted note, a browser link to the privacy policy, " and ",
        // and a second link that routes inside the app. It is then copied into an immutable
        // SpannedString.
        tvNote.text = SpannableStringBuilder().apply {
            append(
                string(
                    R.string.new_tips_info_verify_id_quality_single,
                    string(com.ralrofen.common.R.string.setting_about_copyRight_since)
                )
            )
            append(" ")
            clickable(string(com.ralrofen.common.R.string.label_privacy_policy)) {
                jumpPhoneBrowser(
                    this@VerifyQualitySingleActivity,
                    "https://www.service.example/${string(com.ralrofen.common.R.string.privacyPolicy_url)}",
                    string(com.ralrofen.common.R.string.label_privacy_policy)
                )
            }
            append(" and ")
            clickable(string(com.ralrofen.common.R.string.privacyPolicy_title)) {
                go("/setting/privacy_safe_guarder")
            }
            append(".\n")
        }.let { SpannedString(it) }

        tvClickToView.click { showPreviewDialog() }
    }

    /**
     * When every category is pending the dialog receives 1; otherwise it receives the user's
     * verifiedAdvanced value, or 0 if that is null.
     */
    private fun showPreviewDialog() {
        QualitySinglePreviewDialog(
            this,
            UserManager.getInstance().user?.avatar!!,
            if (isAllPending) {
                1
            } else {
                UserManager.getInstance().user?.verifiedAdvanced ?: 0
            }
        ) {
            // Dialog action opens the first row, in display order, that is either unsubmitted (-1)
            // or refused (2). If no row matches, nothing opens.
            qualitySingleAdapter.data.find {
                it.status == -1 || it.status == 2
            }?.apply { navigateToVerifyPage(type) }

        }.show()
    }

    private fun navigateToVerifyPage(type: Int) {
        Intent().apply {
            setClass(this@VerifyQualitySingleActivity, VerificationsQualitySingleActivity::class.java)
            putExtra("QUALITY_SINGLE_TYPE", type)
        }.apply { startActivity(this) }
    }

    /**
     * Delivered on the main thread because it touches the adapter. Registration happens in
     * initView, so events arrive only after the rows exist.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onQualitySingleEvent(event: QualitySingleEvent) {
        // An event whose type matches no row leaves the data unchanged, but the list is still
        // redrawn.
        qualitySingleAdapter.data.find {
            it.type == event.type
        }.apply {
            this?.status = event.status
        }
        qualitySingleAdapter.notifyDataSetChanged()
    }

}
