/*
 * Bottom sheet for writing a comment or a reply, restoring draft text passed in and reporting
 * results through two callbacks. With a parent comment, the editor carries a fixed "@ USERNAME "
 * prefix, and posting stays disabled while the text is empty or only that block. Posting passes a
 * reply flag and the editor's getRealText() and then dismisses, so the dismiss listener also runs,
 * reporting the full trimmed text.
 */
package com.ralrofen.moment.tiktok_video.dialog

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.TimeLineCommentEntity
import com.ralrofen.common.widget.PrefixEditText
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.showInputMethod

class TiktokCommentContentDialog(
    context: Context,
    private val parentComment: TimeLineCommentEntity?,
    private val comments: String = "",
    private val onDismiss: (Boolean, String) -> Unit,
    private val postCommentCallback: (Boolean, String) -> Unit
) : BottomSheetDialog(context, R.style.MoreDialog_Sheet) {

    private val etComment by bind<PrefixEditText>(com.ralrofen.moment.R.id.et_comment)
    private val tvPost by bind<TextView>(com.ralrofen.moment.R.id.tv_post)

    /**
     * For a parent whose username is "abc", this yields "@ ABC". Without a parent it is empty.
     */
    private fun getReplyBlock() = if (parentComment != null) "@ ${parentComment.username.uppercase()}" else ""

    init {
        setContentView(com.ralrofen.moment.R.layout.dialog_comment_edit)
        // Keeps the sheet from being swiped away.
        behavior.isHideable = false
        window?.apply {
            setDimAmount(0.2F)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        //如果有父评论，设置文本前缀
        if (parentComment != null) etComment.setPrefix(getReplyBlock() + " ")
        //还原评论
        if (comments.isNotEmpty()) {
            var restored = comments
            // Strips the reply block so the draft does not repeat the prefix the editor already
            // shows. For example, "@ ABC hi" becomes "hi".
            if (parentComment != null) restored = restored.removePrefix(getReplyBlock() + " ").replace(getReplyBlock(), "")
            etComment.append(restored)
            // This is called directly because the TextWatcher is added only below, so this append
            // does not update the button.
            checkPost(restored)
        }
        //打开键盘
        etComment.requestFocus()
        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                //检验按钮状态
                checkPost(s.toString())
            }

        })
        etComment.showInputMethod()
        tvPost.click {
            val comment = etComment.text?.trim().toString()
            //判断是否是回复的评论
            val reply = if (parentComment != null) comment
                .trim()
                .contains(getReplyBlock()) else false
            postCommentCallback.invoke(reply, etComment.getRealText())
            // This also fires the dismiss listener, so after a post the caller receives both
            // callbacks.
            dismiss()
        }

        setOnDismissListener {
            val comment = etComment.text?.trim().toString()
            //判断是否是回复的评论
            val reply = if (parentComment != null) comment
                .trim()
                .contains(getReplyBlock()) else false
            onDismiss.invoke(reply, comment)
        }
    }

    private fun checkPost(content: String) {
        if (parentComment != null) {
            // The check is run on trimmed text, so with a parent, "@ ABC " leaves the button
            // disabled.
            tvPost.isEnabled = content.trim() != getReplyBlock() && content.trim().isNotEmpty()
        } else
            tvPost.isEnabled = content.trim().isNotEmpty()
    }

}
