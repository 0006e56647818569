/*
 * Asks the user to turn on notifications, showing their avatar and an uppercased title that
 * includes their name. The confirm button opens either the system notification settings or, when
 * isSystemSetting is false, the in-app settings screen starting at its notification page. Both
 * buttons then cancel the dialog. Outside touches do not close it, and each show records the
 * current time through UserManager.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.Otherwise
import com.ralrofen.libs.extend.WithData
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.AppUtil
import java.util.Locale

class UpdateNotificationDialog(
    context: Context,
    private val userName: String,
    private val userAvatar: String,
    private val isSystemSetting: Boolean = false
) : Dialog(context, R.style.MoreDialog) {
    private val btnSure by bind<Button>(R.id.btnSure)
    private val btLate by bind<Button>(R.id.btLate)
    private val ivAvatar by bind<ImageView>(R.id.ivAvatar)
    private val tvTitle by bind<TextView>(R.id.tvTitle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_need_update_notification)
        window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        window?.attributes?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        btnSure.click {
            // The branch result is wrapped in WithData or Otherwise so the when below picks the
            // action. The WithData case has already opened system settings, so it only yields its
            // data.
            val toSystem = if (isSystemSetting) {
                AppUtil.openNotificationSetting(context)
                WithData(Unit)
            } else {
                Otherwise
            }
            // Without the system setting, open the in-app notification settings page instead
            when (toSystem) {
                is Otherwise -> go("/setting/setting", context) {
                    // The settings route is opened with key_start_page, so the settings screen
                    // starts at the new-notification page.
                    withString("key_start_page", "/setting/setting_new_notification")
                }
                is WithData<*> -> toSystem.data
            }
            cancel()
        }
        btLate.click {
            cancel()
        }

        tvTitle.text =
            context.getString(R.string.label_notifications_without_swipe, userName).uppercase(Locale.ROOT)

        ivAvatar.load(
            userAvatar,
            "option_circle",
            false,
            R.drawable.svg_man_circle,
            R.drawable.svg_man_circle
        )
        setCanceledOnTouchOutside(false)
    }

    override fun show() {
        super.show()
        // The time is stored after super.show, once for every call to show.
        UserManager.getInstance().putNotificationShowTime(System.currentTimeMillis())
    }
}
