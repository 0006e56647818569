/*
 * Shows a dialog with a title, a message and an OK button that dismisses it. Everything is set up
 * in init, so the dialog is ready once it is built. Its window spans the full width and wraps its
 * height.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone

class MaxTagReminderDialog(context: Context,titleStr:String,contentStr:String) :
  Dialog(context, R.style.MasonAppTheme_Dialog) {

  private val okBtn by bind<Button>(R.id.btn_ok)
  private val title by bind<TextView>(R.id.title)
  private val content by bind<TextView>(R.id.content)

  init {
    setContentView(R.layout.dialog_max_tag_reminder)
    title.text=titleStr
    content.text = contentStr
    window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
    window?.attributes?.height = ViewGroup.LayoutParams.WRAP_CONTENT
    // An empty title hides the title view, so only the message shows.
    if (title.text==""){
      title.gone()
    }

    okBtn.click {
      this.dismiss()
    }

  }

}
