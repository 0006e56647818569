/*
 * Shows a bottom sheet listing companion invite size keys from CompanionTypeManager, leaving out
 * key 0. Tapping a row passes that key to selected and dismisses the sheet. init sets the content
 * view before using any bound view, then hides back and done, sets the title, and attaches the
 * adapter with inviteSizeType preselected.
 */
package com.ralrofen.moment.ui.companion

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string

class CompanionEventSizeDialog(context: Context, inviteSizeType: Int = -1, selected: (size: Int) -> Unit) :
    BottomSheetDialog(context, R.style.MoreDialog_Sheet) {
    private val recycler by this.bind<RecyclerView>(com.ralrofen.moment.R.id.recycler)
    private val back by this.bind<TextView>(R.id.tvBack)
    private val done by this.bind<TextView>(R.id.tvDone)
    private val title by this.bind<TextView>(R.id.tvTitle)

    // invite size keys, without the 0 entry
    private val types = CompanionTypeManager.getInstance().companionInviteType
        .filter { it.key != 0 }.map { it.key }.toMutableList()

    /**
     * The adapter rows and the click lookup share the types list, so a row's position indexes
     * types directly. For example, position 0 reports the first non-zero key.
     */
    private val selectAdapter by lazy {
        InviteSizeAdapter().apply {
            setList(types)
            setOnItemClickListener { _, _, position ->
                selected.invoke(types[position])
                dismiss()
            }
        }
    }

    init {
        setContentView(com.ralrofen.moment.R.layout.dialog_companion_type_select)

        back.gone()
        title.text = string(R.string.label_companion_size)

        done.gone()
        // Adds 24dp of bottom padding, converted to pixels, below the list.
        recycler.setPadding(0, 0, 0, 24.dp2Px())
        // This first access creates the lazy adapter. inviteSizeType is passed through unchanged,
        // including its default of -1.
        selectAdapter.setSelect(inviteSizeType)
        val linearLayoutManager = LinearLayoutManager(context)
        recycler.layoutManager = linearLayoutManager
        recycler.adapter = selectAdapter
    }
}
