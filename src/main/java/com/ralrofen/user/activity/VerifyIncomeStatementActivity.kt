/*
 * Shows a static verification info screen titled "more". The Income_Verify_Type extra defaults to
 * -1, and only the value 4 swaps in a different title and content.
 */
package com.ralrofen.user.activity

import android.widget.TextView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

class VerifyIncomeStatementActivity : BaseActivity() {

    private var verifyType: Int = -1

    private val titleName by bind<TextView>(R.id.titleName)
    private val contentName by bind<TextView>(R.id.contentName)

    override fun getLayoutId(): Int {
        return R.layout.activity_verify_more
    }

    override fun initView() {
        verifyType = intent.getIntExtra("Income_Verify_Type", -1)
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(getString(R.string.more))
        // For any other type, the texts come unchanged from the layout.
        if (verifyType == 4) {
            titleName.text = string(R.string.label_verify_more_title_m)
            contentName.text = string(R.string.label_verify_more_content_m)
        }
    }
}
