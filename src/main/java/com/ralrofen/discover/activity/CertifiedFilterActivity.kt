/*
 * Lets the user edit a copy of the stored certified filter and writes it back only when Update is
 * pressed. The copy holds the sort choice and, unless a boolean resource hides that section, the
 * seeking gender. initBeforeSetContent takes the manager's entity as a baseline and makes a
 * working copy. The sort list and the seeking spinner both change the copy and turn the Update
 * button on or off by comparing it with the baseline. save stores the copy in
 * CertifiedFilterManager and posts UpdateCertifiedFilterEvent before closing.
 */
package com.ralrofen.discover.activity

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.CertifiedFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.CertifiedFilterEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.event.UpdateCertifiedFilterEvent
import com.ralrofen.common.extend.setOnItemClickListenerEx
import com.ralrofen.common.extend.vertical
import com.ralrofen.discover.R
import com.ralrofen.discover.widget.FilterSpinner
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.genderToPlural
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.toolbar.ToolbarView
import com.ralrofen.libs.utils.EventBusHelper

class CertifiedFilterActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_certified_filter
    }

    private lateinit var oldFilterEntity: CertifiedFilterEntity
    private lateinit var currentFilterEntity: CertifiedFilterEntity


    /**
     * initSortBy and initSeeking read both lateinit fields, so this must have run before initView,
     * or the first access throws.
     */
    override fun initBeforeSetContent() {
        oldFilterEntity = CertifiedFilterManager.getInstance().certifiedFilterEntity
        currentFilterEntity = oldFilterEntity.copy()
    }

    private val tvBasic by bind<TextView>(R.id.tvBasic)
    private val tvLookingFor by bind<TextView>(R.id.tvLookingFor)
    private val sortBy by bind<RecyclerView>(R.id.sortByRecycler)
    private val fsSeeking by bind<FilterSpinner>(R.id.fs_seeking)


    /**
     * With no argument it disables the button. The disabled colour here is text_sub_theme, while
     * initView starts the button in color_888888.
     */
    private fun checkUpdateBtn(ifEnable: Boolean = false) {
        tvUpdate.setEnabled(ifEnable);
        tvUpdate.setTextColor(
            getColor(if (ifEnable) com.ralrofen.common.R.color.text_theme else com.ralrofen.common.R.color.text_sub_theme)
        )
    }


    /**
     * Assigned in initView from the toolbar, so checkUpdateBtn and save must not run before then.
     */
    private lateinit var tvUpdate: TextView
    override fun initView() {
        initSortBy()

        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            onBackPressed()
        }
        toolbar.center(getString(com.ralrofen.common.R.string.label_millionaire_filters), maxLines = 2)
        tvUpdate = toolbar.right(
            getString(com.ralrofen.libs.R.string.label_update),
            fontRes = com.ralrofen.libs.R.font.hind_medium
        )
        tvUpdate.click { save() }
        tvUpdate.setTextColor(tvUpdate.color(com.ralrofen.common.R.color.color_888888))
        tvUpdate.isEnabled = false

        // When the resource is true, initSeeking never runs and the gender stays as loaded. Only
        // sort changes can then enable Update.
        when {
            boolean(com.ralrofen.common.R.bool.browse_need_verified_list_by_gender) -> {
                tvBasic.gone()
                tvLookingFor.gone()
                fsSeeking.gone()
            }
            else -> {
                initSeeking()
            }
        }

    }

    /**
     * The adapter receives a copy of this list, but clicks index into this one. Positions match
     * only while neither list changes.
     */
    private var filterList = CertifiedFilterManager.getInstance().certifiedSortList
    /**
     * Stays empty until initSeeking records the first rendered text. This keeps that first
     * showSeeking call from enabling the button.
     */
    private var oldContent = ""

    @Suppress("INVISIBLE_SETTER")
    private fun initSortBy() {
        sortBy.layoutManager = LinearLayoutManager(this)
        sortBy.vertical(1)
        sortBy.adapter = SortByAdapter(currentFilterEntity).apply {
            data = filterList.toMutableList()
            // The whole entities are compared with equals, so choosing the original sort again
            // disables Update. Rebinding the adapter and redrawing all rows moves the checkmark.
            setOnItemClickListenerEx { _, _, position ->
                currentFilterEntity.sortTypeEntity = filterList[position]
                checkUpdateBtn(currentFilterEntity != oldFilterEntity)
                sortTypeEntity = currentFilterEntity
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Despite its name, sortTypeEntity holds the whole filter entity. isNeedShowGold is never
     * passed here, so the gold badge stays hidden.
     */
    private inner class SortByAdapter(
        var sortTypeEntity: CertifiedFilterEntity,
        var isNeedShowGold: Boolean = false
    ) :
        BaseQuickAdapter<FilterSortTypeEntity, BaseViewHolder>(com.ralrofen.common.R.layout.layout_select_item) {
        override fun convert(holder: BaseViewHolder, item: FilterSortTypeEntity) {
            holder.getView<TextView>(com.ralrofen.common.R.id.title)
                .also {
                    holder.getView<TextView>(com.ralrofen.common.R.id.tvGold)
                        .visible(isNeedShowGold && item.needGold)
                }
                .text = item.key
            holder.getView<ImageView>(com.ralrofen.common.R.id.checkbox).also { iv ->
                iv.setImageResource(com.ralrofen.common.R.drawable.selector_auto_message_item)
                // A row counts as selected if either its key or its value matches. Two items
                // sharing a value would therefore both show as checked.
                iv.isSelected =
                    (sortTypeEntity.sortTypeEntity.key == item.key ||
                            sortTypeEntity.sortTypeEntity.value == item.value)
            }
        }
    }


    private fun save() {
        // Compares the string forms rather than equals. If nothing differs, it just closes without
        // saving or posting.
        if (currentFilterEntity.toString() == oldFilterEntity.toString()) {
            finish()
        } else {
            CertifiedFilterManager.getInstance().certifiedFilterEntity = currentFilterEntity
            EventBusHelper.post(UpdateCertifiedFilterEvent())
            finish()
        }

    }


    private fun initSeeking() {
        // Looks up the display values for the current gender key and joins them with ", ". The
        // result is passed through genderToPlural before it is shown.
        fun showSeeking() {
            fsSeeking.content =
                TypeConfig.getInstance().typeMatchGender.getValueListByKey(
                    currentFilterEntity.gender
                )
                    .joinToString { it }.genderToPlural()
            // The button is enabled when the seeking text differs from the text captured at
            // startup, or when the sort choice differs from the saved one.
            checkUpdateBtn(
                (oldContent != fsSeeking.content && oldContent.isNotEmpty()) ||
                        currentFilterEntity.sortTypeEntity != oldFilterEntity.sortTypeEntity
            )
        }

        showSeeking()

        // Captured after the first render, so the baseline is the text for the gender loaded from
        // the manager.
        oldContent = fsSeeking.content
        fsSeeking.click {
            // Multi-select with maxSize equal to the option count, so every option may be picked.
            // Each selection overwrites gender and re-runs showSeeking, which re-evaluates the
            // button.
            BottomSelectedDialog(
                context = this,
                typeEntityList = TypeConfig.getInstance().typeMatchGender,
                currentKey = currentFilterEntity.gender,
                maxSize = TypeConfig.getInstance().typeMatchGender.data.size,
                title = getString(com.ralrofen.common.R.string.label_seeking),
                subTitle = getString(com.ralrofen.common.R.string.bottom_selected_muti),
                onSelected = {
                    currentFilterEntity.gender = it
                    showSeeking()
                },
                isMultiSelect = true,
                canCancel = true
            ).show()
        }
    }
}
