/*
 * Closes as soon as the moment is handed to PostMomentService and does not wait for the result.
 * Progress and success come back to the moment lists through UploadMomentEvent.
 */
package com.ralrofen.moment.ui.add

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.moment.R
import com.ralrofen.moment.entity.CacheMoment
import com.ralrofen.moment.service.PostMomentService

/** A text moment: posted by PostMomentService once this screen closes (/moment/addMoment opens AddMomentActivity2). */
class AddMomentActivity : BaseActivity() {
    private val etContent by bind<EditText>(R.id.et_content)
    private val tvPost by bind<TextView>(R.id.tv_post)

    override fun getLayoutId(): Int = R.layout.activity_add_moment

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        tvPost.click {
            val content = etContent.text.toString().trim()
            // Blank or whitespace-only text is ignored.
            if (content.isEmpty()) return@click
            // The cached moment gets the current time in milliseconds and the trimmed text.
            startService(Intent(this, PostMomentService::class.java)
                .putExtra("moment_cache", CacheMoment(System.currentTimeMillis(), content)))
            finish()
        }
    }
}
