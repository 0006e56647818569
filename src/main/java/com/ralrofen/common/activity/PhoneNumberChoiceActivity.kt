/*
 * A screen for picking a country calling code, with live search. initView copies every code from
 * PhoneCodeUtils into phoneCodeBeans. searchReasonBeans is the list on screen, and item clicks
 * index into it, so it is always replaced together with the adapter's list. Choosing a row hides
 * the keyboard, posts the chosen entity through EventBusHelper and closes the screen. Back closes
 * it without posting anything. Rows whose code matches selectPhoneCodeBean are drawn as selected.
 */
package com.ralrofen.common.activity

import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PhoneCodeEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.util.PhoneCodeUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.WindowInsetsEdge
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.EventBusHelper

class PhoneNumberChoiceActivity : BaseActivity() {
    private val llSearchInput: LinearLayout by bind(R.id.llSearchInput)
    private val etCodeSearch: EditText by bind(R.id.etCodeSearch)
    private val ivBack: ImageView by bind(R.id.ivBack)
    private val ivSearchClear: ImageView by bind(R.id.ivSearchClear)
    private val rvCode: RecyclerView by bind(R.id.rvCodeData)
    /**
     * Starts as the locale's code and is used for row highlighting until a row is clicked.
     */
    private var selectPhoneCodeBean = PhoneCodeUtils.getInstance().getLocalePhoneCodeBean()
    private val phoneCodeBeans = mutableListOf<PhoneCodeEntity>()
    /**
     * The list currently shown; click positions are resolved against it, not against
     * phoneCodeBeans.
     */
    private var searchReasonBeans: List<PhoneCodeEntity> = mutableListOf()
    private val phoneCodeAdapter = PhoneCodeAdapter()
    override fun getLayoutId(): Int = R.layout.activity_phone_number_choice

    override fun initView() {
        WindowInsetsHelper.initWindowFlag(this)
        llSearchInput.fixInsetsByPadding(WindowInsetsEdge.HEADER)
        phoneCodeBeans.addAll(PhoneCodeUtils.getInstance().phoneCodeBeans)
        // Assigns the same list object as phoneCodeBeans, not a copy.
        searchReasonBeans = phoneCodeBeans
        phoneCodeAdapter.setOnItemClickListener { _, _, position ->
            if (!searchReasonBeans.isNullOrEmpty() && position <= searchReasonBeans.size - 1) {
                selectPhoneCodeBean = searchReasonBeans[position]
                hiddenInputMethod()
                EventBusHelper.post(selectPhoneCodeBean)
                finish()
            }
        }
        phoneCodeAdapter.setList(searchReasonBeans)
        rvCode.vertical()
        rvCode.adapter = phoneCodeAdapter
        bindAction()
    }

    private fun bindAction() {
        ivBack.click {
            hiddenInputMethod()
            finish()
        }
        ivSearchClear.click {
            etCodeSearch.text.clear()
        }
        etCodeSearch.addTextChangedListener(object : TextWatcher {
            //当输入框文本改变后的回调函数内容
            override fun afterTextChanged(s: Editable?) {  // 注意要用s.toString()转化成字串类型
                // Every edit re-filters. Clearing through ivSearchClear also passes through here
                // with an empty string, which restores the full list.
                doSearch(s.toString())
                // The clear button is shown only while there is text.
                ivSearchClear.visible(s.toString().isNotEmpty())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Filtering already happens while typing, so the search key only hides the keyboard.
        // Returning true consumes the action.
        etCodeSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hiddenInputMethod()
                true
            } else false
        }
    }

    private fun doSearch(key: String) {
        // An empty key shows the full list again.
        if (key.isEmpty()) {
            searchReasonBeans = phoneCodeBeans
            val list = searchReasonBeans
            phoneCodeAdapter.setList(list)
            return
        }
        val list = mutableListOf<PhoneCodeEntity>()
        val lowerCase = key.lowercase()
        // Case-insensitive substring match on the code digits or the English name. For example,
        // "1" matches both code 1 and code 61.
        phoneCodeBeans.filter { it.code.toString().lowercase().contains(lowerCase) || it.en.lowercase().contains(lowerCase) }
            .forEach {
                list.add(it)
            }
        searchReasonBeans = list
        phoneCodeAdapter.setList(list)
    }


    private inner class PhoneCodeAdapter : BaseQuickAdapter<PhoneCodeEntity, BaseViewHolder>(R.layout.item_new_phone_code) {
        override fun convert(holder: BaseViewHolder, item: PhoneCodeEntity) {
            // Codes are shown with a leading +.
            holder.setText(R.id.tvCode, "+" + item.code)
            holder.setText(R.id.tvEN, item.en)
            holder.getView<TextView>(R.id.tvEN).keepOriginTextSize(14f)
            holder.getView<TextView>(R.id.tvCode).keepOriginTextSize(14f)
            // Compared by code only, so every entry sharing the selected code is highlighted.
            holder.getView<ConstraintLayout>(R.id.clRoot).isSelected = item.code == selectPhoneCodeBean.code
        }
    }
}
