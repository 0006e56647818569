package com.ralrofen.user.dialog

import android.content.Context
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.dialog.BottomSelectedDialog

/**
 * Picks a value of a type list in the bottom sheet; [show] opens it on the [selected] key and
 * hands the chosen key to onDataChanged. A multiple choice may take every value of the list.
 */
class DataChooseDialog(private val context: Context) {

    fun show(
        selected: Int, title: String, data: TypeEntityList, isMultiChoice: Boolean = false,
        canSelectNone: Boolean = true, onDataChanged: (Long) -> Unit
    ) = BottomSelectedDialog(
        context, data, selected.toLong(), canSelectNone, if (isMultiChoice) data.data.size else 1,
        title = title, onSelectClick = onDataChanged
    ).show()
}
