package com.ralrofen.user.fragment.editor

import android.view.View
import androidx.annotation.IdRes

/** A view of the edit page the editor belongs to, looked up on first read. */
fun <T : View> BaseEditor.bind(@IdRes id: Int): Lazy<T> = lazy(LazyThreadSafetyMode.NONE) { root.requireView().findViewById<T>(id) }

@JvmName("bindOf")
fun <T : View> bind(editor: BaseEditor, @IdRes id: Int): Lazy<T> = editor.bind(id)
