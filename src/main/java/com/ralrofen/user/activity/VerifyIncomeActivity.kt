/*
 * Reads Income_Verify_Type once in initView and passes it unchanged to /user/certified when the
 * button is tapped. The page stays registered on the event bus from initView to onDestroy, so it
 * can close itself on VerifyIncomeSuccessEvent.
 */
package com.ralrofen.user.activity

import android.widget.TextView
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.event.VerifyIncomeSuccessEvent
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 收入认证引导: why and how income is verified; the button opens the certification of the type
 * asked for (Income_Verify_Type), and this page closes once that verification is sent.
 */
class VerifyIncomeActivity : BaseActivity() {

    private val btnVerifyStart by bind<TextView>(R.id.btn_verify_start)

    override fun getLayoutId(): Int {
        return R.layout.activity_verify_income
    }

    override fun initView() {
        EventBusHelper.register(this)
        toolbar.left(CommonR.drawable.icon_back).click { finish() }
        toolbar.center(string(R.string.label_verify_income_title))
        // -1 when the caller gave no type; it is forwarded as is.
        val verifyType = intent.getIntExtra("Income_Verify_Type", -1)
        btnVerifyStart.click {
            go("/user/certified") {
                withInt("Income_Verify_Type", verifyType)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVerifyIncomeSuccess(event: VerifyIncomeSuccessEvent) = finish()

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
