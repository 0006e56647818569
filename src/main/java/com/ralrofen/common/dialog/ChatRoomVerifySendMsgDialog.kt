/*
 * Shows a dialog with two choices. Upgrade opens the upgrade screen, tagged with a pending-popup
 * source. Verify runs the optional verifyClick callback. Both buttons close the dialog afterwards.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import com.ralrofen.common.R
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

class ChatRoomVerifySendMsgDialog (context: Context, private val verifyClick: (()->Unit)? = null): Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val btnUpgrade by bind<Button>(R.id.btn_upgrade)
    private val btnVerify by bind<Button>(R.id.btn_verify)

    /**
     * The layout and click handlers are set up in onCreate, so the bound buttons exist only after
     * the dialog is first shown.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_chat_room_send_msg_verify)
        btnUpgrade.click {
            goUpgrade(from = "Pending_to_Upgrade_Popup")
            dismiss()
        }
        btnVerify.click {
            verifyClick?.invoke()
            dismiss()
        }
    }
}
