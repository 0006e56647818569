/*
 * A dialog at 90% of screen width that shows an AI answer with resolved and not-resolved buttons.
 * `content` is read once during init, so assigning the var later does not change the displayed
 * text. Only "resolved" calls back to the caller, while "not resolved" and the close icon just
 * dismiss.
 */
package com.ralrofen.setting.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.ralrofen.common.R
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

class AiAnswerDialog(
    context: Context, var content: String,
    private val resolvedBtnClick: () -> Unit,
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val tvAiAnswer by bind<TextView>(com.ralrofen.setting.R.id.tv_ai_answer)
    private val btnNotResolved by bind<Button>(com.ralrofen.setting.R.id.btn_not_resolved)
    private val btnResolved by bind<Button>(com.ralrofen.setting.R.id.btn_resolved)
    private val ivClose by bind<ImageView>(com.ralrofen.setting.R.id.ivClose)

    init {
        setContentView(com.ralrofen.setting.R.layout.dialog_ai_answer)
        initView()
    }

    private fun initView() {
        window?.run {
            val displayMetrics = context.resources.displayMetrics
            val lp = attributes
            lp.width = (displayMetrics.widthPixels * 0.9).toInt() // 设置宽度为屏幕的 90%
            attributes = lp
        }
        tvAiAnswer.text = content
        // Both buttons get a fixed 13f size through `keepOriginTextSize`.
        btnNotResolved.keepOriginTextSize(13f)
        btnResolved.keepOriginTextSize(13f)
        btnNotResolved.click { dismiss() }
        btnResolved.click {
            // The callback runs before `dismiss()`, so it still sees the dialog as showing.
            resolvedBtnClick.invoke()
            dismiss()
        }
        ivClose.click { dismiss() }
    }

}
