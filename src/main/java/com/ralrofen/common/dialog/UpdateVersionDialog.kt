/*
 * Shows a version update notice whose OK button only dismisses it. The layout and click handler
 * are set up in init, at construction, rather than in onCreate.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.widget.Button
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

class UpdateVersionDialog(context: Context) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val ok by bind<Button>(R.id.okBtn)

    init {
        setContentView(R.layout.dialog_update_version)
        ok.click {
            dismiss()
        }
    }
}
