/*
 * Renders a privacy settings row that, when checked, shows the user's disability preferences as a
 * comma-separated label list. Tapping the row passes the user's current preference value to the
 * listener set through setCheckClickListener. Tapping the revealed section opens a bottom
 * multi-select dialog, and its result is written back to the user object and shown in the same
 * text view. Both handlers read the current user at tap time and do nothing when there is none.
 */
package com.ralrofen.setting.adapter

import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R
import com.ralrofen.setting.adapter.PrivacyItemAdapter.PrivacyItem

class PrivacySelectedStdProvider : BaseItemProvider<PrivacyItem>() {

    /**
     * Fixed type id under which the owning multi-type adapter routes items to this provider.
     */
    override val itemViewType: Int = 6
    override val layoutId: Int = R.layout.item_setting_privacy_selected_std
    private var listener: ((view: View, pos: Int, selectedValue: Long, item: PrivacyItem) -> Unit)? = null
    private var isGold = false

    override fun convert(helper: BaseViewHolder, item: PrivacyItem) {
        val constraintStd = helper.getView<ConstraintLayout>(R.id.constraintStd)
        val checkItem = helper.getView<RightCheckItem>(R.id.check_item)
        checkItem.titleView.textSize = 16f
        checkItem.titleView.text = item.title
        checkItem.titleView.setTextColor(checkItem.color(com.ralrofen.common.R.color.profile_text_color))
        // The check view cannot toggle itself; its state comes only from item.isChecked below, and
        // taps go through the row click handler.
        checkItem.checkView.isEnabled = false
        checkItem.checkView.isClickable = false
        checkItem.checkView.visible()
        checkItem.click {
            val user = UserManager.getInstance().user
            if (user != null) {
                // The listener receives the stored preference value, not the checked state.
                listener?.invoke(it, helper.bindingAdapterPosition, user.disabilityPreferences, item)
            }
        }
        checkItem.isChecked = item.isChecked
        // The preference section is shown only while the item is checked.
        constraintStd.visible(item.isChecked)
        val selectedStd = helper.getView<TextView>(R.id.tvSelectedStd)
        // Label text is computed once per bind; with no user or null preferences it becomes an
        // empty string.
        val defaultData = UserManager.getInstance().user?.disabilityPreferences?.run {
            TypeConfig.getInstance().typeDisability.getValueListByKey(this).getMultiData()
        }.orEmpty()
        selectedStd.text = defaultData
        constraintStd.click {
            val user = UserManager.getInstance().user
            if (user != null) {
                // The selection limit equals the number of disability entries, so any subset may
                // be picked, but at least one is required and no blank option is offered.
                showDataChooseDialog(
                    defaultData = user.disabilityPreferences,
                    title = "Show to members with",
                    valueList = TypeConfig.getInstance().typeDisability,
                    multiNum = TypeConfig.getInstance().typeDisability.data.size,
                    supportBlank = false,
                    subTitle = "(You can make multiple selections below)",
                    chooseAtLeastOne = true,
                ) {
                    // Updates the in-memory user object directly, then refreshes the label text
                    // captured at bind time.
                    user.disabilityPreferences = it

                    val new = TypeConfig.getInstance().typeDisability
                        .getValueListByKey(it).getMultiData()
                    selectedStd.text = new
                }
            }
        }
    }


    /**
     * Joins labels with the default comma-space separator, e.g. [A, B] becomes "A, B".
     */
    private fun List<String>.getMultiData() = joinToString()


    /**
     * Shows BottomSelectedDialog and logs Edit_Profile_Option_View with Result skip on cancel or
     * filled on select; only a select forwards the chosen value to onItemClick.
     */
    private fun showDataChooseDialog(
        defaultData: Long,
        title: String,
        valueList: TypeEntityList,
        multiNum: Int = 1,
        supportBlank: Boolean = true,
        subTitle: String = "",
        chooseAtLeastOne: Boolean = false,
        genderToPlural: Boolean = false,
        onItemClick: (item: Long) -> Unit = {},
    ) {
        BottomSelectedDialog(context,
            valueList,
            defaultData = defaultData,
            supportBlank = supportBlank,
            multipleNum = multiNum,
            subTitle = subTitle,
            title = title,
            onCancelClick = {
                AnalysisHelper.logEvent("Edit_Profile_Option_View", hashMapOf("Result" to "skip"))
            },
            onSelectClick = {
                AnalysisHelper.logEvent("Edit_Profile_Option_View", hashMapOf("Result" to "filled"))
                onItemClick.invoke(it)
            },
            chooseAtLeastOne = chooseAtLeastOne,
            genderToPlural = genderToPlural).show()
    }

    fun setCheckClickListener(listener: ((view: View, pos: Int, selectedValue: Long, item: PrivacyItem) -> Unit)?) {
        this.listener = listener
    }

    fun setIsGold(isGold: Boolean) {
        this.isGold = isGold
    }
}
