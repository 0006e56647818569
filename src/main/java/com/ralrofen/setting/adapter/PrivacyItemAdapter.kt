/*
 * Multi-type privacy settings list in which TYPE_TIPS rows are drawn by PremiumProvider and all
 * other rows by PrivacyProvider. setChecked toggles a row and then unchecks the rows that its type
 * excludes. Both providers share one click listener and the gold flag. updateIsGold pushes the
 * flag to both providers before rebinding every row.
 */
package com.ralrofen.setting.adapter

import android.view.View

import com.chad.library.adapter.base.BaseProviderMultiAdapter

class PrivacyItemAdapter : BaseProviderMultiAdapter<PrivacyItemAdapter.PrivacyItem>() {
    companion object {
        /**
         * These are the view types returned by getItemType; only ITEM_TYPE_PRIVACY_ITEM and
         * ITEM_TYPE_TIP have providers registered.
         */
        const val ITEM_TYPE_PRIVACY_ITEM = 0
        const val ITEM_TYPE_TIP = 1
        const val ITEM_TYPE_PATTERN_LOCK = 2
        const val ITEM_TYPE_PRIVACY_SELECTED_ITEM = 6

        /**
         * These values for PrivacyItem.type steer the exclusion rules in setChecked.
         * ITEM_TYPE_PRIVACY_SELECTED_ITEM (6) is also used there as a type value and behaves like
         * TYPE_ONLY.
         */
        const val TYPE_ONLY = 0
        const val TYPE_SINGLE = 1
        const val TYPE_TIPS = -1
        const val TYPE_MULTIPLE = 2
        const val TYPE_MULTIPLE_INTERNAL = 3
        const val TYPE_IGNORE = -2
    }

    private val privacyProvider = PrivacyProvider()
    private val premiumProvider = PremiumProvider()

    private var isGold = false

    init {
        addItemProvider(privacyProvider)
        addItemProvider(premiumProvider)
    }

    /**
     * Only TYPE_TIPS maps to the tip view; every other type, TYPE_IGNORE included, uses the
     * privacy row.
     */
    override fun getItemType(data: List<PrivacyItem>, position: Int): Int {
        return if (data[position].type == TYPE_TIPS) ITEM_TYPE_TIP else ITEM_TYPE_PRIVACY_ITEM
    }

    fun setCheckClickListener(listener: ((View, Int, PrivacyItem) -> Unit)?) {
        privacyProvider.setCheckClickListener(listener)
        premiumProvider.setCheckClickListener(listener)
    }

    fun updateIsGold(isGold: Boolean) {
        // Skipping an unchanged value avoids a needless full rebind.
        if (this.isGold != isGold) {
            this.isGold = isGold
            privacyProvider.setIsGold(isGold)
            premiumProvider.setIsGold(isGold)
            setList(data)
        }
    }

    /**
     * Toggles the row, and if it became checked, clears the checked rows that conflict with it;
     * unchecking a row never touches the others. Rows are compared with data-class equality, so a
     * different row with identical fields is left alone. Example: given [ONLY checked, MULTIPLE,
     * MULTIPLE checked], tapping index 1 checks it, unchecks index 0 and keeps index 2.
     */
    fun setChecked(position: Int) {
        val item = getItem(position)
        item.isChecked = !item.isChecked
        notifyItemChanged(position)
        if (!item.isChecked) return
        when (item.type) {
            TYPE_SINGLE -> {//只能单独设置为true，其他多选都会变成false
                // This clears other TYPE_ONLY, selected-type and TYPE_SINGLE rows, but leaves
                // TYPE_MULTIPLE and TYPE_MULTIPLE_INTERNAL rows checked.
                data.forEachIndexed { index, privacyItem ->
                    if (item != privacyItem && (privacyItem.type == TYPE_ONLY
                                || privacyItem.type == ITEM_TYPE_PRIVACY_SELECTED_ITEM
                                || privacyItem.type == TYPE_SINGLE)
                        && privacyItem.isChecked
                        && privacyItem.type != TYPE_IGNORE
                    ) {
                        privacyItem.isChecked = false
                        notifyItemChanged(index)
                    }
                }
            }

            TYPE_ONLY, ITEM_TYPE_PRIVACY_SELECTED_ITEM -> {
                // Exclusive types clear every other checked row except TYPE_IGNORE rows.
                data.forEachIndexed { index, privacyItem ->
                    if (item != privacyItem
                        && privacyItem.isChecked
                        && privacyItem.type != TYPE_IGNORE
                    ) {
                        privacyItem.isChecked = false
                        notifyItemChanged(index)
                    }
                }
            }

            TYPE_MULTIPLE -> {
                // Multi-select rows stay checked alongside each other and alongside TYPE_SINGLE
                // rows; only TYPE_ONLY and selected-type rows are cleared.
                data.forEachIndexed { index, privacyItem ->
                    if (item != privacyItem && (privacyItem.type == TYPE_ONLY
                                || privacyItem.type == ITEM_TYPE_PRIVACY_SELECTED_ITEM)
                        && privacyItem.isChecked
                        && privacyItem.type != TYPE_IGNORE
                    ) {
                        privacyItem.isChecked = false
                        notifyItemChanged(index)
                    }
                }
            }

            TYPE_MULTIPLE_INTERNAL -> {
                data.forEachIndexed { index, privacyItem ->
                    if (item != privacyItem && (privacyItem.type == TYPE_ONLY
                                || privacyItem.type == ITEM_TYPE_PRIVACY_SELECTED_ITEM)
                        && privacyItem.isChecked
                    ) {
                        privacyItem.isChecked = false
                        notifyItemChanged(index)
                    }
                }
            }

            else -> return
        }
    }

    data class PrivacyItem(
        var requestKey: String,
        var yesValue: Long,
        var title: String,
        var tips: String? = null, //提示文虽
        var goldAction: Boolean = true,
        var isChecked: Boolean = false, //是否选中
        var type: Int = TYPE_ONLY, // 见TYPE_*，-1 提示item
        var hideType: String? = null
    )
}
