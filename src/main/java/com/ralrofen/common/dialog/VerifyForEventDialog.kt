/*
 * Prompts the user to verify before an event, with optional title and body text. A verify button
 * hands off to VerifyUserHelper, and an upgrade button appears for some users. Views are bound
 * only after setContentView in onCreate, so this setup runs when the dialog is first created
 * rather than in the constructor.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.helper.VerifyUserHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible

class VerifyForEventDialog(
    context: Context,
    val title : String = "",
    val content: String = "",
    private val hideUpgrade: Boolean = false
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val ivClose by bind<ImageView>(R.id.iv_close)
    private val tvTitle by bind<TextView>(R.id.tv_title)
    private val tvContent by bind<TextView>(R.id.content)
    private val btnVerify by bind<Button>(R.id.btn_verify)
    private val btnUpgrade by bind<Button>(R.id.btn_upgrade)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_verify_for_event)
        window?.let {
            val dm = it.context.resources.displayMetrics
            val lp = it.attributes
            // The dialog takes 90% of the screen width.
            lp.width = (dm.widthPixels * 0.9).toInt()
            it.attributes = lp
        }
        ivClose.click {
            dismiss()
        }
        btnVerify.click {
            VerifyUserHelper.getInstance()
                .goVerify()
            dismiss()
        }
        tvTitle.text = title
        tvContent.text = content
        // An empty title hides the title view instead of leaving a blank line.
        tvTitle.visible(title.isNotEmpty())
        UserManager.getInstance().user.let {
            // Non-gold (or unknown) users may upgrade to skip verification
            btnUpgrade.visible(
                !(it?.isGold ?: false) && R.bool.gold_skip_verify_on_event.boolean && !hideUpgrade
            )
            btnUpgrade.click {
                // Opens the upgrade flow without dismissing this dialog.
                goUpgrade(from = "UPGRADE_SKIP_VERIFY_EVENT")
            }
        }
    }
}
