/*
 * A popup lets the user pick a companion type from a list or type a custom one. Tapping a list
 * item or saving typed text calls the selected callback and dismisses; custom entries are built
 * with id "100". When the preselected type has id "100", its description is shown read-only with a
 * clear icon instead of the save button. Tapping the clear icon makes the field editable again and
 * calls the clear callback. Save is enabled only while the trimmed text has at least two
 * characters.
 */
package com.ralrofen.common.companion

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.CompanionTypeEntity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper

class CompanionBottomTypeDialog(
    var context: Context,
    private var companionTypeList: List<CompanionTypeEntity> = mutableListOf(),
    private var companionType: CompanionTypeEntity? = null,
    private var selected: ((CompanionTypeEntity) -> Unit)? = null,
    private var clear: (() -> Unit)? = null
) : PopupWindow() {

    /**
     * View references stay null until initView looks them up in the inflated content view.
     */
    private var recycler: RecyclerView? = null
    private var etType: EditText? = null
    private var tvSave: TextView? = null
    private var tvCharacters: TextView? = null
    private var ivClear: ImageView? = null
    /**
     * Created on first access in initView and marks the preselected type. The click handler
     * indexes companionTypeList, which matches the adapter rows because the same list is passed to
     * setList.
     */
    private val selectAdapter: CompanionTypeAdapter by lazy {
        CompanionTypeAdapter(companionType).apply {
            setList(companionTypeList)
            setOnItemClickListener { _, _, position ->
                selected?.invoke(companionTypeList[position])
                dismiss()
            }
        }
    }

    init {
        context.let {
            val view = UIHelper.inflate(it, R.layout.pop_companion_type_select)
            contentView = view
            // Screen width minus a 16dp margin on each side.
            width = ScreenUtil.getScreenWidth() - (16.dp2Px() * 2)
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Allows the keyboard for the text field and resizes the window so the popup stays
            // above it.
            inputMethodMode = INPUT_METHOD_NEEDED
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

            // The popup must be focusable for the EditText to receive key input.
            isFocusable = true
            isOutsideTouchable = false
            initView(it)
        }
    }

    private fun initView(context: Context) {
        recycler = contentView.findViewById(R.id.recycler)
        etType = contentView.findViewById(R.id.etType)
        tvSave = contentView.findViewById(R.id.tv_save)
        tvCharacters = contentView.findViewById(R.id.tv_characters)
        ivClear = contentView.findViewById(R.id.iv_clear)

        recycler?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = selectAdapter
            isNestedScrollingEnabled = false
        }

        // Save starts disabled and grey until the watcher sees at least two trimmed characters.
        tvSave?.isEnabled = false
        tvSave?.setTextColor(context.getColor(R.color.color_888888))
        tvSave?.click {
            // Id "100" marks a custom type. The description is the field text as typed, without
            // trimming.
            selected?.invoke(CompanionTypeEntity(id = "100", descr = etType?.text.toString()))
            dismiss()
        }

        ivClear?.click {
            // Restores the focusability that the preselected custom type switches off further
            // down.
            etType?.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                setText("")
                requestFocus()
                clear?.invoke()
            }
            ivClear?.gone()
            tvSave?.visible()
            tvSave?.isEnabled = false
            tvSave?.setTextColor(context.getColor(R.color.color_888888))
        }

        etType?.apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // For example, "a " trims to length 1 and keeps save disabled, while "ab"
                    // gives 2 and enables it.
                    var trim = s?.trim()?.length ?: 0
                    // Any edit leaves the read-only state, so the clear icon is hidden and save is
                    // shown again.
                    ivClear?.gone()
                    tvSave?.visible()
                    if (trim < 2 || s.isNullOrBlank()) {
                        tvSave?.isEnabled = false
                        tvSave?.setTextColor(context.getColor(R.color.color_888888))
                        tvCharacters!!.visible()
                        return
                    }
                    tvSave?.isEnabled = true
                    tvSave?.setTextColor(context.getColor(R.color.text_theme))
                    tvCharacters!!.gone()
                }

            })
        }
        // This runs after the watcher is attached, so setText fires afterTextChanged, which hides
        // ivClear and shows save. The two lines after setText must stay after it to restore the
        // read-only layout.
        companionType?.apply {
            if (id == "100") {
                etType?.apply {
                    isFocusable = false
                    isFocusableInTouchMode = false
                    setText(companionType!!.descr)
                }
                tvSave?.gone()
                ivClear?.visible()
            }
        }
    }
}
