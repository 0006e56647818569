/*
 * Posts straight through the API while a loading indicator shows. The screen closes only when the
 * request succeeds; on failure it stays open with the typed text and shows the error.
 */
package com.ralrofen.moment.ui.add

import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.moment.R

/** A luxury moment (/moment/addLuxy): its text is posted as type 30, and the screen closes. */
class AddLuxuryActivity : BaseActivity() {
    private val etContent by bind<EditText>(R.id.et_content)
    private val tvPost by bind<TextView>(R.id.tv_post)

    override fun getLayoutId(): Int = R.layout.activity_add_luxy

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        tvPost.click {
            val content = etContent.text.toString().trim()
            // Blank or whitespace-only text does nothing.
            if (content.isEmpty()) return@click
            // The three other arguments are sent as empty strings.
            ApiService.api.postLuxury(content, "", "", "").compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber(this, { finish() }, { ToastUtils.textToast(it.message) }))
        }
    }
}
