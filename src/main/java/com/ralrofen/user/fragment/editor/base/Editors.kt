package com.ralrofen.user.fragment.editor.base

import android.view.View
import androidx.annotation.IdRes
import com.ralrofen.user.fragment.editor.BaseEditor

/**
 * The editors of the open edit-profile page by class, so one editor, or a screen the page opened,
 * can reach another. EditProfileFragment fills it and clears it when its view goes.
 */
internal val editors = LinkedHashMap<Class<*>, Any>()

fun <T> getEditor(clazz: Class<T>): T? = editors[clazz]?.let { clazz.cast(it) }

/** Refreshes that editor from the stored user, if the page is open. */
fun updateEditor(clazz: Class<*>) {
    when (val editor = editors[clazz]) {
        is BaseEditor2 -> editor.update()
        is BaseEditor -> editor.update()
    }
}

/** A view of the editor's inflated stub, looked up on first read. */
fun <T : View> BaseEditor2.bind(@IdRes id: Int): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) { editorView.findViewById<T>(id) }

@JvmName("bindOf")
fun <T : View> bind(editor: BaseEditor2, @IdRes id: Int): Lazy<T> = editor.bind(id)
