package com.ralrofen.user.infoStuff

import android.content.Context
import androidx.appcompat.app.AppCompatDialog
import com.ralrofen.common.R

/**
 * The dialog of StuffInfoDialog. Closed by the user (back, outside tap) while choices are pending,
 * it saves them first, once; the dialog's own close buttons set forceClose and close without saving again.
 */
class DelegationDismissDialog(
    context: Context,
    val type: String,
    val isFilledOut: Boolean,
    private val save: () -> Unit
) : AppCompatDialog(context, R.style.MasonAppTheme_Dialog) {
    var forceClose = false

    override fun dismiss() {
        if (!forceClose && !isFilledOut) { forceClose = true; save() }
        super.dismiss()
    }
}
