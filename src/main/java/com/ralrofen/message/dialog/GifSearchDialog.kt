/*
 * A bottom-sheet dialog that collects a GIF search term and hands it to the caller through
 * callbacks. The caller registers the search, close and clear callbacks, then opens the sheet with
 * showDialog, which also sets the flag that clearText checks. The keyboard's search action sends
 * the trimmed text to the search callback and dismisses the sheet. Cancel and back both clear the
 * field, run the close callback and dismiss. The clean icon only empties the field and runs the
 * clear callback.
 */
package com.ralrofen.message.dialog

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.invisible

class GifSearchDialog(context: Context) :
    BottomSheetDialog(context, R.style.MoreDialog_Sheet) {

    /**
     * Set only by showDialog and never reset, so if the sheet is opened with a plain show(),
     * clearText never touches the field.
     */
    private var dialogHasShow = false

    private val etTenorSearch: EditText by bind(com.ralrofen.message.R.id.et_tenor_search)
    private val ivTenorSearchClean: ImageView by bind(com.ralrofen.message.R.id.iv_tenor_search_clean)
    private val tvSearchCancel: TextView by bind(com.ralrofen.message.R.id.iv_cancel_search)

    private var searchInterface: ((String) -> Unit)? = null
    fun setSearchInterface(searchInterface: (String) -> Unit) {
        this.searchInterface = searchInterface
    }
    fun clearText(){
        if (dialogHasShow){
            etTenorSearch.text.clear()
        }
    }
    fun showDialog() {
        show()
        dialogHasShow = true
    }
    /**
     * Trimmed, so input "  cat " returns "cat" and input of only spaces returns an empty string.
     */
    fun getSearchContent():String{
        return etTenorSearch.text.toString().trim()
    }

    private var closeSearchCallback: (() -> Unit)? = null
    private var clearSearchCallback: (() -> Unit)? = null

    fun setCloseSearchCallback(closeSearchCallback: () -> Unit) {
        this.closeSearchCallback = closeSearchCallback
    }

    fun setClearSearchCallback(clearSearchCallback: () -> Unit) {
        this.clearSearchCallback = clearSearchCallback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.ralrofen.message.R.layout.dialog_gif_search)
        etTenorSearch.isFocusable = true
        etTenorSearch.isFocusableInTouchMode = true
        etTenorSearch.requestFocus()
        // Together with requestFocus above, this asks for the keyboard to be shown as soon as the
        // sheet opens.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        // For the search action, non-empty trimmed text goes to the callback and the sheet is
        // dismissed. Blank text returns true, which consumes the action and keeps the sheet open.
        // Other actions return false.
        etTenorSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val text = v.text.toString().trim()
                if (text.isNotEmpty()) {
                    searchInterface?.invoke(text)
                    dismiss()
                }else{
                    return@setOnEditorActionListener true
                }
            }
            return@setOnEditorActionListener false
        }


        etTenorSearch.addTextChangedListener(object :  TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The clean icon's visibility follows whether the field is empty, so it updates on
            // typing and on every clear.
            override fun afterTextChanged(s: Editable?) {
                ivTenorSearchClean.invisible(s.isNullOrEmpty())
            }

        })

        // Clearing here also runs afterTextChanged. The sheet stays open so a new term can be
        // typed.
        ivTenorSearchClean.click {
            etTenorSearch.text.clear()
            clearSearchCallback?.invoke()
        }

        // clearText only acts if the sheet was opened through showDialog.
        tvSearchCancel.click {
            clearText()
            closeSearchCallback?.invoke()
            dismiss()
        }
    }

    /**
     * Mirrors the cancel button and does not call super, so the dismiss happens here.
     */
    override fun onBackPressed() {
        clearText()
        closeSearchCallback?.invoke()
        dismiss()
    }
}
