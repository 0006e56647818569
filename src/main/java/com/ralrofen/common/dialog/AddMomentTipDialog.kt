/*
 * Shows a tip dialog in which the close icon and the OK button both only dismiss it. The click
 * handlers are attached in onCreate, right after the layout is set.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

class AddMomentTipDialog(context: Context): Dialog(context, R.style.MasonAppTheme_Dialog){
	private val ivClose by bind<ImageView>(R.id.iv_close)
	private val btnOK by bind<Button>(R.id.btn_ok)
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.dialog_add_moment_tips)
		ivClose.click {
			dismiss()
		}
		btnOK.click {
			dismiss()
		}
	}
}
