package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.widget.TextView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.contact.R

/**
 * Asked before a boost when the user has no photo: add one first (onEdit) or boost anyway
 * (onBoost).
 */
class BoostAvatarDialog(context: Context, private val onEdit: () -> Unit, private val onBoost: () -> Unit) :
    Dialog(context, com.ralrofen.common.R.style.MasonAppTheme_Dialog) {
    private val tvEdit by bind<TextView>(R.id.tvBoostAddPhoto)
    private val tvBoost by bind<TextView>(R.id.tvBoostAnyway)

    init {
        setContentView(R.layout.dialog_boost_avatar)
        tvEdit.click { dismiss(); onEdit() }
        tvBoost.click { dismiss(); onBoost() }
    }
}
