/*
 * A bottom sheet offering to disable or delete the account; each option runs its optional callback
 * and then dismisses the sheet, and cancel only dismisses. The tip text gets a clickable black
 * span near its end that opens the settings screen with the privacy page passed as its start page.
 */
package com.ralrofen.setting.dialog

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.common.router.go
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.Flog

class DeleteAccountBottomDialog(context: Context, private val disableAction: (() -> Unit)? = null, private val deleteAction: (() -> Unit)? = null) : BottomSheetDialog(context, R.style.MoreDialog_Sheet) {
    private val disableAccount by bind<TextView>(com.ralrofen.setting.R.id.disable_account)
    private val deleteAccount by bind<TextView>(com.ralrofen.setting.R.id.delete_account)
    private val tvDeleteTips by bind<TextView>(com.ralrofen.setting.R.id.tv_delete_tips)
    private val cancel by bind<TextView>(com.ralrofen.setting.R.id.cancel)

    init {
        setContentView(com.ralrofen.setting.R.layout.dialog_delete_account)
        val tipText = string(R.string.delete_account_dialog_tip)
        tvDeleteTips.buildSpannableString {
            // The span runs from index length-9 to length-1. For example, a 50-character tip gives
            // 41 to 49, so it tracks the tip's closing characters whatever the text length.
            addTextByIndex(tipText,tipText.length - 9,tipText.length - 1,false){
                config(
                    color = Color.BLACK
                ){
                    go("/setting/setting",context){
                        withString("key_start_page","/setting/setting_privacy")
                    }
                }
            }
        }

        // The callback runs before the sheet is dismissed.
        disableAccount.click {
            disableAction?.invoke()
            dismiss()
        }

        deleteAccount.click {
            deleteAction?.invoke()
            dismiss()
        }

        cancel.click { dismiss() }
    }

    override fun show() {
        // Logs each show at error level under the lifeCycle dialog tag.
        super.show()
        Flog.e("lifeCycle dialog", "show==" + this.javaClass.name)
    }
}
