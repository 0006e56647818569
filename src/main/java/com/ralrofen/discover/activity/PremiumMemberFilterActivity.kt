/*
 * Lets the user edit a premium member filter, made of a sort type and the genders sought, and then
 * save it. The stored filter is read from the manager before the content view is set, and all
 * edits go to a copy of it. The sort list adapter and the gender dialog both write into that copy.
 * After each edit they re-evaluate whether the toolbar's update button should be enabled. Saving
 * replaces the stored filter with the copy and posts an update event, but only when the two differ
 * as strings; the screen closes either way.
 */
package com.ralrofen.discover.activity

import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.PremiumMemberFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.PremiumMemberFilterEntity
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.event.UpdatePremiumMemberFilterEvent
import com.ralrofen.common.extend.setOnItemClickListenerEx
import com.ralrofen.common.extend.vertical
import com.ralrofen.discover.R
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper

class PremiumMemberFilterActivity : BaseActivity() {

    /**
     * The working copy that every edit writes into; oldFilterEntity is the stored filter it is
     * compared against.
     */
    private lateinit var currentFilterEntity: PremiumMemberFilterEntity
    private lateinit var oldFilterEntity: PremiumMemberFilterEntity
    private lateinit var sortList: List<FilterSortTypeEntity>
    private lateinit var tvUpdate: TextView
    private val fsSeeking by bind<FilterSpinner>(R.id.fs_seeking)
    private val sortBy by bind<RecyclerView>(R.id.sortByRecycler)
    /**
     * The options shown in the sort list; a clicked row's position indexes straight into this
     * list.
     */
    private var filterList = PremiumMemberFilterManager.getInstance().getPremiumSortList()

    /**
     * The gender text from the first render; while it is still empty, a change in the text alone
     * cannot enable the update button.
     */
    private var oldContent = ""

    /**
     * Enables or disables the update button and tints it with the theme or sub-theme text color;
     * tvUpdate must already be assigned in initView.
     */
    private fun checkUpdateBtn(have: Boolean = false) {
        tvUpdate.isEnabled = have
        tvUpdate.setTextColor(
            getColor(if (have) com.ralrofen.common.R.color.text_theme else com.ralrofen.common.R.color.text_sub_theme)
        )
    }

    override fun getLayoutId(): Int = R.layout.activity_premium_member_filter

    /**
     * Runs before initView, so both entities exist by the time the sort adapter is built from
     * currentFilterEntity.
     */
    override fun initBeforeSetContent() {
        oldFilterEntity = PremiumMemberFilterManager.getInstance().premiumMemberFilterEntity
        // Edit a copy so the changes can be compared with the saved filter
        currentFilterEntity = oldFilterEntity.copy()
    }

    override fun initView() {
        initSortBy()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            onBackPressed()
        }
        toolbar.center(getString(com.ralrofen.common.R.string.label_premium_filters))
        toolbar.right(getString(com.ralrofen.libs.R.string.label_update), fontRes = com.ralrofen.libs.R.font.hind_medium)
            .apply {
                click {
                    save()
                }
                setTextColor(color(com.ralrofen.common.R.color.color_888888))
                // The button starts disabled until an edit makes the copy differ from the stored
                // filter.
                isEnabled = false
                tvUpdate = this
            }
        // Must run after tvUpdate is assigned above, because showSeeking calls checkUpdateBtn
        // during its first render.
        initSeeking()
    }

    private inner class SortByAdapter(
        var sortTypeEntity: PremiumMemberFilterEntity,
        var isNeedShowGold: Boolean = false
    ) : BaseQuickAdapter<FilterSortTypeEntity, BaseViewHolder>(com.ralrofen.common.R.layout.layout_select_item) {

        override fun convert(holder: BaseViewHolder, item: FilterSortTypeEntity) {

            val title = holder.getView<TextView>(com.ralrofen.common.R.id.title)
            holder.getView<TextView>(com.ralrofen.common.R.id.tvGold).visible(isNeedShowGold && item.needGold)
            title.text = item.key
            holder.getView<ImageView>(com.ralrofen.common.R.id.checkbox).apply {
                setImageResource(com.ralrofen.common.R.drawable.selector_auto_message_item)
                // A row counts as checked when either its key or its value matches the entity's
                // sort type, so matching one field is enough.
                isSelected = sortTypeEntity.sortTypeEntity.key == item.key || sortTypeEntity.sortTypeEntity.value == item.value
            }
        }
    }


    private fun initSortBy() {
        sortBy.apply {
            layoutManager = LinearLayoutManager(this@PremiumMemberFilterActivity)
            vertical(1)
            SortByAdapter(currentFilterEntity).apply {
                setList(filterList)
                // For example, tapping row 2 stores filterList[2] on the copy and enables the
                // button if the copy is now unequal to the stored filter. It then hands the copy
                // to the adapter and redraws every row, so the previous checkmark clears.
                setOnItemClickListenerEx { _, _, position ->
                    currentFilterEntity.sortTypeEntity = filterList[position]
                    checkUpdateBtn(currentFilterEntity != oldFilterEntity)
                    sortTypeEntity = currentFilterEntity
                    notifyDataSetChanged()
                }
                sortBy.adapter = this
            }

        }
    }

    private fun save() {
        // Compares the string forms rather than the entities; an unchanged filter closes without
        // posting any event.
        if (currentFilterEntity.toString() == oldFilterEntity.toString()) {
            finish()
        } else {
            PremiumMemberFilterManager.getInstance().premiumMemberFilterEntity = currentFilterEntity
            EventBusHelper.post(UpdatePremiumMemberFilterEvent())
            finish()
        }
    }


    private fun initSeeking() {
        // Shows the selected genders and enables the update button once the text differs from the initial one
        fun showSeeking() = this.apply {
            fsSeeking.content =
                genderToPlural(TypeConfig.getInstance().typeMatchGender.getValueListByKey(currentFilterEntity.gender).joinToString { it })
            // Enabled when the text differs from a non-empty initial text, or when the sort type
            // differs from the stored one.
            checkUpdateBtn(
                (oldContent != fsSeeking.content && oldContent.isNotEmpty()) ||
                    currentFilterEntity.sortTypeEntity != oldFilterEntity.sortTypeEntity
            )
        }
        showSeeking()
        // Captured after the first render, so later renders compare against the text the screen
        // opened with.
        oldContent = fsSeeking.content
        fsSeeking.click {
            BottomSelectedDialog(this@PremiumMemberFilterActivity, TypeConfig.getInstance().typeMatchGender,
                currentFilterEntity.gender, false, TypeConfig.getInstance().typeMatchGender.data.size,
                getString(com.ralrofen.common.R.string.bottom_selected_muti),
                getString(com.ralrofen.common.R.string.label_seeking),
                {},
                {
                    // The dialog's result replaces the gender on the copy, then the text and
                    // button state are refreshed.
                    currentFilterEntity.gender = it
                    showSeeking()
                }, true, true).show()
        }
    }


}
