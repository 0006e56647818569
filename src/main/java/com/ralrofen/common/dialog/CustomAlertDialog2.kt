/*
 * A full-width modal alert dialog with a title, a body text, up to two action buttons and an
 * optional close icon, all set up by a builder lambda. Each setter stores its value in a field and
 * writes it to the bound view straight away. Because of this, onCreate inflates the layout and
 * sizes the window first, and only then runs builderDialog against this instance. The getters just
 * return the stored fields.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper

/**
 * builderDialog runs with the dialog as receiver, so calls like setTitle("x") inside it configure
 * this instance. It runs once, from onCreate.
 */
class CustomAlertDialog2(
    context: Context,
    private val builderDialog: (CustomAlertDialog2.() -> Unit)
) : Dialog(context, R.style.MasonAppTheme_Dialog) {

    private var title: String = ""
    private var content: String = ""
    private var contentGravity: Int? = null
    private var positiveButton: ActionButton? = null
    private var negativeButton: ActionButton? = null

    // -1 keeps the layout's orientation, otherwise a LinearLayout orientation
    private var btnOrientation: Int = -1
    private var isUppercase: Boolean = false
    private var showCloseIcon: Boolean = false

    private val llBtn: LinearLayout by bind(this, R.id.ll_btn)
    private val tvTitle: TextView by bind(this, R.id.tv_title)
    private val tvContent: TextView by bind(this, R.id.tv_content)
    private val tvPositive: TextView by bind(this, R.id.tv_positive)
    private val tvNegative: TextView by bind(this, R.id.tv_negative)
    private val ivClose: ImageView by bind(this, R.id.iv_close)

    fun getTitle() = title

    /**
     * The title view's visibility follows whether value is non-empty, so an empty string hides the
     * title row.
     */
    fun setTitle(value: String) {
        this.title = value
        visible(tvTitle, value.isNotEmpty())
        tvTitle.text = value
    }

    fun getContent() = content

    fun setContent(value: String) {
        this.content = value
        visible(tvContent, value.isNotEmpty())
        tvContent.text = value
    }

    fun getContentGravity() = contentGravity

    /**
     * A null value only clears the field and leaves the gravity set in the layout untouched.
     */
    fun setContentGravity(value: Int?) {
        this.contentGravity = value
        if (value != null) {
            tvContent.gravity = value
        }
    }

    fun getPositiveButton() = positiveButton

    /**
     * Passing null hides the positive button. A non-null button is styled and wired by
     * actionButtonInit.
     */
    fun setPositiveButton(value: ActionButton?) {
        this.positiveButton = value
        actionButtonInit(value, tvPositive)
    }

    fun getNegativeButton() = negativeButton

    fun setNegativeButton(value: ActionButton?) {
        this.negativeButton = value
        actionButtonInit(value, tvNegative)
    }

    fun getBtnOrientation() = btnOrientation

    /**
     * Any value other than -1 becomes the button row's orientation, and both buttons get weight 1
     * so they split the row's leftover space equally along that axis.
     */
    fun setBtnOrientation(value: Int) {
        this.btnOrientation = value
        if (btnOrientation != -1) {
            llBtn.orientation = this.btnOrientation
            (tvNegative.layoutParams as LinearLayout.LayoutParams).weight = 1F
            (tvPositive.layoutParams as LinearLayout.LayoutParams).weight = 1F
        }
    }

    fun isUppercase() = isUppercase

    /**
     * Only the body text is switched to all caps. The title and buttons keep their own setting.
     */
    fun setUppercase(value: Boolean) {
        this.isUppercase = value
        tvContent.isAllCaps = value
    }

    fun getShowCloseIcon() = showCloseIcon

    fun setShowCloseIcon(value: Boolean) {
        this.showCloseIcon = value
        visible(ivClose, showCloseIcon)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = UIHelper.inflate(context, R.layout.dialog_custom_alert2)
        setContentView(view)
        // The dialog is 90% of the screen width, e.g. 1080 px gives 972 px.
        val width = (ScreenUtil.getScreenWidth() * 0.9).toInt()
        window?.let {
            val layoutParams = it.attributes
            layoutParams.width = width
            it.attributes = layoutParams
        }
        // The builder must run after setContentView, because every setter it calls writes to a
        // view from the inflated layout.
        builderDialog.invoke(this)
        ivClose.click {
            dismiss()
        }
    }

    /**
     * Chooses one of three looks: if isFillColor is false, the background is removed and the text
     * is black, and isOutline is ignored. If both are true, a black frame drawable with black text
     * is used. Otherwise the layout's styling stays. A click first runs btn.click, if any, and
     * then dismisses the dialog unless autoDismiss is false.
     */
    private fun actionButtonInit(btn: ActionButton?, view: TextView) {
        visible(view, btn != null)
        if (btn != null) {
            view.text = btn.text
            if (!btn.isFillColor) {
                view.background = null
                view.setTextColor(android.graphics.Color.BLACK)
            } else if (btn.isOutline) {
                view.setBackgroundResource(R.drawable.bg_black_radius2_frame)
                view.setTextColor(android.graphics.Color.BLACK)
            }
            view.setOnClickListener {
                btn.click?.invoke(it)
                if (btn.autoDismiss) {
                    dismiss()
                }
            }
        }
    }

    /**
     * Describes one dialog button. By default it is filled, not outlined, and closes the dialog
     * after its click.
     */
    data class ActionButton(
        var text: String = "",
        var autoDismiss: Boolean = true,
        var isFillColor: Boolean = true,
        var isOutline: Boolean = false,
        var click: ((View) -> Unit)? = null
    )

}
