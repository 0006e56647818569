/*
 * A bottom sheet for writing a comment, or a reply when parentComment is non-null. For a reply,
 * the field is prefixed with "@ USERNAME ". After every text edit, checkPost recomputes whether
 * Post is enabled. Pressing Post calls the callback with whether the text still contains the reply
 * block, plus etComment.getRealText(), then dismisses the sheet.
 */
package com.ralrofen.moment.ui.companion

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.CompanionCommentEntity
import com.ralrofen.common.widget.PrefixEditText
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.showInputMethod
import com.ralrofen.libs.extend.bind
import java.util.Locale

class CompanionCommentContentDialog(
    context: Context,
    private val parentComment: CompanionCommentEntity?,
    private val postCommentCallback: (Boolean, String) -> Unit
) : BottomSheetDialog(context, R.style.MoreDialog_Sheet) {
    private val etComment by bind<PrefixEditText>(com.ralrofen.moment.R.id.et_comment)
    private val tvPost by bind<TextView>(com.ralrofen.moment.R.id.tv_post)

    init {
        // The layout is set first in init because the bound views used below come from it.
        setContentView(com.ralrofen.moment.R.layout.dialog_comment_edit)
        // The sheet cannot be dragged down to hidden; it closes only through dismiss.
        behavior.isHideable = false
        window?.setDimAmount(0.2f)
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        parentComment?.run {
            etComment.setPrefix("$replyBlock ")
        }

        etComment.requestFocus()
        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                checkPost(s.toString())
            }
        })
        etComment.showInputMethod()
        tvPost.click {
            val contentText = etComment.text?.trim().toString()
            // This is false for a top-level comment. For a reply, it is true only while the
            // trimmed text still contains the "@ USERNAME" block.
            val hasAt = if (parentComment != null) contentText.trim().contains(replyBlock) else false
            postCommentCallback(hasAt, etComment.getRealText())
            dismiss()
        }
    }

    /**
     * Computed on each read with Locale.ROOT uppercasing, so a username "amy" gives "@ AMY". With
     * no parent it is an empty string.
     */
    private val replyBlock
        get() = parentComment?.run {
            "@ ${username.uppercase(Locale.ROOT)}"
        } ?: ""

    private fun checkPost(content: String) {
        parentComment?.run {
            // A reply is disabled when the trimmed text is empty or is only the prefix. Example:
            // "@ AMY " trims to "@ AMY", which equals replyBlock, so Post stays disabled.
            tvPost.isEnabled = if (content.trim() == replyBlock || content.trim().isEmpty()) false else true
        } ?: run {
            tvPost.isEnabled = if (content.trim().isEmpty()) false else true
        }

    }
}
