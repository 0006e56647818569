/*
 * Lets the user switch the wink setting on or off and choose one item from the cached wink list,
 * storing the chosen id under KEY_WINK. initView reads the stored id to set the switch and to show
 * or hide the list and save button. Toggling the switch in either direction clears the stored id.
 * Tapping a row records its id in selectedItem, which the adapter compares with each row's id.
 * Save writes that id and navigates through the shared view model.
 */
package com.ralrofen.setting.fragment

import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.KEY_WINK
import com.ralrofen.common.data.config.WinkEntity
import com.ralrofen.common.manager.ItemsCacheManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R

class WinkSettingFragment : BaseSettingFragment() {
    private val checkButton by bind<Switch>(R.id.checkbox)
    private val recycler by bind<RecyclerView>(R.id.recycler)
    private val save by bind<Button>(R.id.next)
    private val winkAdapter: WinkAdapter by lazy {
        WinkAdapter().apply {
            setOnItemClickListener { _, _, position ->
                selectedItem = ItemsCacheManager.instance.winkItems[position].id
                save.isEnabled = true
                // Every row is rebound so the old selection loses its selected state and the new
                // one gains it.
                this.notifyDataSetChanged()
            }
            setNewInstance(ItemsCacheManager.instance.winkItems)
        }
    }
    /**
     * An empty string means nothing is chosen, and convert then marks no row.
     */
    private var selectedItem = ""

    override fun getTitle() = string(com.ralrofen.common.R.string.setting_title_wink_detail)

    override fun getDone() = ""

    override val layoutResId get() = R.layout.frg_setting_wink

    override fun clickBarDone() {
    }

    override fun initView(root: View) {
        // The empty default means nothing is stored, which takes the else branch and hides the
        // list and the save button.
        selectedItem = SharedPreferenceUtil.get(KEY_WINK, "")
        if (selectedItem.isNotEmpty()) {
            checkButton.isChecked = true
            recycler.visible()
            save.visible()
            save.isEnabled = true
        } else {
            checkButton.isChecked = false
            recycler.gone()
            save.gone()
            save.isEnabled = false
        }
        checkButton.setOnCheckedChangeListener{_, checked ->
            if (checked) {
                recycler.visible()
                save.visible()
                // Turning the switch on starts with no selection, so save stays disabled until a
                // row is tapped.
                save.isEnabled = false
                selectedItem = ""
                // The empty id is written at once, so toggling the switch by itself wipes any
                // saved choice, even before save is pressed.
                SharedPreferenceUtil.put(KEY_WINK, selectedItem)
                winkAdapter.notifyDataSetChanged()
            } else {
                selectedItem = ""
                SharedPreferenceUtil.put(KEY_WINK, selectedItem)
                winkAdapter.notifyDataSetChanged()
                recycler.gone()
                save.gone()
            }
        }
        save.click {
            SharedPreferenceUtil.put(KEY_WINK, selectedItem)
            // The route string is observed elsewhere through the shared view model; no fragment
            // transaction happens here.
            settingViewModel.currentPage.value = "/setting/setting_fragment"
        }
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = winkAdapter
    }

    inner class WinkAdapter: BaseQuickAdapter<WinkEntity, BaseViewHolder>(R.layout.item_setting_wink, null) {
        override fun convert(holder: BaseViewHolder, item: WinkEntity) {
            val tvContent = holder.getView<TextView>(R.id.content)
            tvContent.text = item.descr
            // The row shows as selected only when its id equals selectedItem.
            tvContent.isSelected = selectedItem == item.id
        }
    }
}
