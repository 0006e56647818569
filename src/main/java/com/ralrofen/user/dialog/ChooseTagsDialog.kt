/*
 * Shows a fullscreen dialog of checkable tags from typeEntityList and keeps the choice as one
 * Long, selectedKey, to which each tag key is added or from which it is subtracted. Each tap
 * updates selectedKey, and resetAllTag then rewrites every checkbox and checkCount from it, so the
 * checkboxes only mirror that value. Close and back are refused while nothing is checked. The
 * result reaches OnBtnClickListener through a method that depends on showDoneBtn. The public
 * setters use views found in onCreate, so call them after the dialog is created.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.libs.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper

class ChooseTagsDialog(
    context: Context,
    private var typeEntityList: TypeEntityList,
    private val onBtnClickListener: OnBtnClickListener? = null,
    private val showDoneBtn: Boolean = true
) : Dialog(context, R.style.fullscreen_dialog) {

    /**
     * Recomputed only by resetAllTag, so it is 0 until the first tap or setSelectedKey, and close
     * or back are refused until then.
     */
    private var checkCount = 0

    private lateinit var flowLayout: FlowLayout
    private lateinit var btnDone: TextView
    private lateinit var btnCancel: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvSubTitle: TextView

    private var selectedKey = 0L

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rootView = View.inflate(context, com.ralrofen.user.R.layout.dialog_choose_tag, null)
        initView(rootView)
        setContentView(rootView)
    }

    private fun initView(rootView: View) {
        tvTitle = rootView.findViewById(com.ralrofen.user.R.id.tvTitle)
        tvSubTitle = rootView.findViewById(com.ralrofen.user.R.id.tvSubTitle)
        flowLayout = rootView.findViewById(com.ralrofen.user.R.id.flowLayout)
        btnDone = rootView.findViewById(com.ralrofen.user.R.id.btnDone)
        btnCancel = rootView.findViewById(com.ralrofen.user.R.id.ivBack)

        tvTitle.keepOriginTextSize(16f)
        initFlowLayout(View.OnClickListener { v: View ->
            val targetKey = v.getTag(com.ralrofen.common.R.id.tagKey) as Long
            // Toggle: a key already contained is subtracted, otherwise it is added. With
            // selectedKey 5 (0b101), tapping key 4 gives 4 and 5 = 4, so it becomes 1; tapping key
            // 2 then gives 2 and 1 = 0, so it becomes 3.
            if (targetKey.includeKey()) {
                this.selectedKey -= targetKey
            } else {
                this.selectedKey += targetKey
            }
            // Tapping the 0-keyed tag clears every other selection, whatever the toggle above
            // produced.
            when (targetKey) {
                0L -> {
                    this@ChooseTagsDialog.selectedKey = 0L
                }
            }
            resetAllTag()
        })
        btnDone.invisible(!showDoneBtn)
        initListener()
        Flog.d("onCreate==${javaClass.name}")
    }

    /**
     * 是否包含tag
     * @return Boolean
     */
    private fun Long.includeKey(): Boolean {
        // A 0 key matches only when selectedKey is also 0, since 0 and anything is 0; any other
        // key matches when it shares a set bit with selectedKey.
        return (this == 0L && this@ChooseTagsDialog.selectedKey == 0L) || ((this and this@ChooseTagsDialog.selectedKey) > 0L)
    }

    /**
     * 重置所有tag
     */
    private fun resetAllTag() {
        checkCount = 0
        for (i in 0 until flowLayout.childCount) {
            val child = flowLayout.getChildAt(i)
            val checkbox = child.findViewById<CheckBox>(com.ralrofen.user.R.id.checkbox)
            val tagKey = child.getTag(com.ralrofen.common.R.id.tagKey) as Long
            val includeKey = tagKey.includeKey()
            checkbox.isChecked = includeKey
            if (includeKey) {
                checkCount++
            }
        }
        btnDone.isEnabled = checkCount > 0
    }

    private fun initListener() {
        btnCancel.click {
            // With nothing checked, a tip is shown and the dialog stays open.
            if (checkCount <= 0) {
                ToastUtils.textToast(string(com.ralrofen.user.R.string.label_tag_choose_tip).uppercase())
                return@click
            }
            // With a done button, the close icon acts as a cancel and reports onCancelBtnClick
            // with the current key; without one, it acts as save.
            if (showDoneBtn) {
                this.onBtnClickListener?.onCancelBtnClick(selectedKey)
                this.dismiss();
            } else {
                // 返回到当前状态
                this.onBtnClickListener?.onSaveBtnClick(selectedKey)
                this.dismiss();
            }
        }
        btnDone.click {
            this.onBtnClickListener?.onSaveBtnClick(selectedKey)
            this.dismiss();
        }
    }

    private fun initFlowLayout(onItemClickListener: View.OnClickListener) {
        // Clears earlier rows so each entry appears once; each row starts unchecked and carries
        // its key and label as view tags.
        flowLayout.removeAllViews()
        typeEntityList.data.forEach {
            val (key, value) = it
            val inflate = UIHelper.inflate(context, com.ralrofen.user.R.layout.item_choose_tag)
            val lnlContent = inflate.findViewById<LinearLayout>(com.ralrofen.user.R.id.lnlContent)
            val checkbox = inflate.findViewById<CheckBox>(com.ralrofen.user.R.id.checkbox)
            checkbox.text = value
            lnlContent.setTag(com.ralrofen.common.R.id.tagKey, key)
            lnlContent.setTag(com.ralrofen.common.R.id.tagValue, value)
            lnlContent.setOnClickListener(onItemClickListener)
            checkbox.isChecked = false
            flowLayout.addView(inflate, null)
        }
    }

    /**
     * 设置选中keys
     * @param selectedKey Long
     */
    fun setSelectedKey(selectedKey: Long) {
        this.selectedKey = selectedKey
        resetAllTag()
    }

    fun setTitle(title: String) {
        tvTitle.visible()
        tvTitle.text = title
    }

    fun setSubTitle(title: String) {
        tvSubTitle.visible()
        tvSubTitle.text = title
    }

    interface OnBtnClickListener {

        fun onSaveBtnClick(selectKey: Long)

        fun onCancelBtnClick(selectKey: Long)
    }

    override fun onBackPressed() {
        if (checkCount <= 0) {
            ToastUtils.textToast(string(com.ralrofen.user.R.string.label_tag_choose_tip).uppercase())
            return
        }
        // With a done button, back falls through to the default dialog handling and no listener
        // method runs; otherwise it saves like the done button.
        if (showDoneBtn) {
            super.onBackPressed()
        } else {
            // 返回当前选择的标签
            this.onBtnClickListener?.onSaveBtnClick(selectedKey)
            this.dismiss()
        }
    }
}
