/*
 * Two adapters map other parameter names onto the main constructor. They pass only onSelectClick
 * and leave onCancelClick, chooseAtLeastOne and genderToPlural at their defaults.
 */
package com.ralrofen.common.dialog

import android.content.Context
import com.ralrofen.common.data.config.TypeEntityList

// The discover filters open BottomSelectedDialog under these parameter names.

fun BottomSelectedDialog(
    context: Context, data: TypeEntityList, selectKey: Long, isSingle: Boolean, multiSize: Int,
    title: String = "", sheetTitle: String = "", changeListener: (Long) -> Unit
) = BottomSelectedDialog(context, data, selectKey, isSingle, multiSize, title, sheetTitle, onSelectClick = changeListener)

/**
 * When isMultiSelect is false, multipleNum is 1 whatever maxSize is. canCancel is passed as
 * supportBlank.
 */
fun BottomSelectedDialog(
    context: Context, typeEntityList: TypeEntityList, currentKey: Long, maxSize: Int, title: String, subTitle: String,
    onSelected: (Long) -> Unit, isMultiSelect: Boolean, canCancel: Boolean
) = BottomSelectedDialog(context, typeEntityList, currentKey, canCancel, if (isMultiSelect) maxSize else 1, subTitle, title, onSelectClick = onSelected)
