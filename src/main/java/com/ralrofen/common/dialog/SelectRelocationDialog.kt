/*
 * Shows a yes/no dialog at 90% of the screen width that the back key and outside touches cannot
 * close. It reports the choice to the listener as 1 for yes or 2 for no, then dismisses itself.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper

class SelectRelocationDialog(
    context: Context,
    private val listener: ((Int) -> Unit)
) :
    Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val tvYes by bind<TextView>(R.id.tvYes)
    private val tvNo by bind<TextView>(R.id.tvNo)
    private val btnYes by bind<View>(R.id.btnYes)
    private val btnNo by bind<View>(R.id.btnNo)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(UIHelper.inflate(context, R.layout.dialog_select_relocation))
        setCancelable(false)
        // The width is 90% of the screen width, truncated to an Int; for example, a screen width
        // of 1080 gives 972.
        window?.attributes = window?.attributes
            .apply {
                this?.width = (ScreenUtil.getScreenWidth() * 0.9).toInt()
            }

        // Tapping either the yes text or the yes button runs the same handler. The button is
        // marked selected before the listener is called and the dialog closes.
        listOf(tvYes, btnYes).clicks {
            btnYes.isSelected = true
            listener(1)
            dismiss()
        }
        listOf(tvNo, btnNo).clicks {
            btnNo.isSelected = true
            listener(2)
            dismiss()
        }
    }
}
