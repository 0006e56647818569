/*
 * Shows the consult advisor list layout with no setup of its own.
 */
package com.ralrofen.user.activity

import com.ralrofen.libs.BaseActivity
import com.ralrofen.user.R

class ConsultAdvisorListActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_consult_advisor_list

    override fun initView() {

    }


}
