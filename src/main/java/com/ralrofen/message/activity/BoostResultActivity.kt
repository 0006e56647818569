package com.ralrofen.message.activity

import androidx.fragment.app.Fragment
import com.ralrofen.common.router.CompMessage
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.message.R

/**
 * The page of the boost results (the fragment at /message/messageBoostResult), which the boost strip's
 * see-all link opens.
 */
class BoostResultActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_chat

    override fun initView() {
        val page = go(CompMessage.MessageBoostResult.PATH) as Fragment
        supportFragmentManager.beginTransaction().replace(R.id.chat_fragment, page).commitNowAllowingStateLoss()
    }
}
