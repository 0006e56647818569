/*
 * Binds the private note row of a profile list, showing a prompt with the username in upper case
 * and the user's note with blanks reduced by replaceBlankLeaveOne. A full bind sets the prompt,
 * the note and the row click. The payload bind refreshes only the note view, and only when the
 * first payload equals NOTIFY_PRIVATE_NOTE_KEY. notifyPrivateNote starts that partial path, so
 * user.note must already hold the new text when it is called.
 */
package com.ralrofen.profile.adapter

import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R

class UserProfilePrivateNoteProvider : BaseItemProvider<Any>() {
    private var onItemClick: (() -> Unit)? = null
    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_PRIVATE_NOTE.toInt()
    override val layoutId: Int = R.layout.item_profile_private_note

    /**
     * Replaces any earlier handler, and the row click reads the field at click time, so rows that
     * are already bound use the newest handler.
     */
    fun setItemClick(onAddItemClick: () -> Unit) {
        onItemClick = onAddItemClick
    }

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val tvNote = helper.getView<TextView>(R.id.tv_private_note)
        val tvNoteCount = helper.getView<TextView>(R.id.tv_note_count)
        tvNote.text = string(com.ralrofen.common.R.string.private_notes_profile_tips, user.username.uppercase())
        helper.itemView.click { onItemClick?.invoke() }
        tvNoteCount.text = replaceBlankLeaveOne(user.note, " ")
        // An empty note hides the note view.
        tvNoteCount.visible(user.note.isNotEmpty())
    }

    override fun convert(helper: BaseViewHolder, item: Any, payloads: List<Any>) {
        super.convert(helper, item, payloads)
        // Only the first payload is checked, so the key must be sent alone or first.
        if (payloads.isNotEmpty() && payloads[0] == NOTIFY_PRIVATE_NOTE_KEY) {
            val user = (getAdapter() as UserProfileBaseAdapter).user
            val tvNoteCount = helper.getView<TextView>(R.id.tv_note_count)
            tvNoteCount.text = replaceBlankLeaveOne(user.note, " ")
            tvNoteCount.visible(user.note.isNotEmpty())
        }
    }

    /**
     * Finds the TYPE_PRIVATE_NOTE data entry, then asks for a payload rebind instead of a full
     * one.
     */
    fun notifyPrivateNote() {
        getAdapter()?.apply {
            // The entry is matched by equality with the type constant itself, so the adapter's
            // data must hold that constant as the item.
            val findPosition = data.indexOfFirst {
                it == UserProfileBaseAdapter.TYPE_PRIVATE_NOTE
            }
            notifyItemChanged(findPosition, NOTIFY_PRIVATE_NOTE_KEY)
        }
    }

    companion object {
        /**
         * Payload marker that makes the payload convert refresh the note without rebinding the
         * whole row.
         */
        const val NOTIFY_PRIVATE_NOTE_KEY = "TYPE_PRIVATE_NOTE"
    }
}
