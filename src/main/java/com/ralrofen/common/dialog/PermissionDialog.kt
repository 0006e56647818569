/*
 * Shows a cancelable prompt about a missing permission, with caller-supplied icon and text. The
 * constructor sets the layout, fills the views, wires the buttons and sizes the window, so an
 * instance can be shown right after it is built. The right button closes the dialog and opens the
 * permission settings; the left button only closes it.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.permission.PermissionFactor
import com.ralrofen.libs.utils.ScreenUtil

class PermissionDialog(
    context: Context,
    content: String,
    @DrawableRes
    icon: Int
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private val iconIv by bind<ImageView>(R.id.iconIv)
    private val contentTV by bind<TextView>(R.id.content)
    private val rightButton by bind<Button>(R.id.btn_right)
    private val leftButton by bind<Button>(R.id.btn_left)

    init {
        setContentView(R.layout.dialog_custom_permission)
        iconIv.setImageResource(icon)
        contentTV.text = content
        rightButton.click {
            dismiss()
            PermissionFactor.goToSettingAccessPermission(context)
        }
        leftButton.click {
            dismiss()
        }
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        window?.attributes?.apply {
            // The width is 85% of the screen width: a 1080 px screen gives 918 px. Assigning the
            // attributes back applies the new width to the window.
            width = (ScreenUtil.getScreenWidth() * 0.85).toInt()
            window?.attributes = this
        }
    }

    companion object {
        fun showMicrophoneDialog(context: Context) {
            // The app name fills the placeholder in the microphone message.
            val content = context.getString(R.string.permission_microphone_content,
                string(R.string.app_name))
            val icon = R.drawable.ic_microphone_permission
            PermissionDialog(context, content, icon).show()
        }
    }
}
