/*
 * Adds gender to the polymeric filter. After the filters load, it inserts a premium divider for
 * users who are not gold.
 */
package com.ralrofen.module_center.firstdateidea

import com.ralrofen.common.data.BasePolymericFilter
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.manager.UserManager

class FirstDateIdeaFilterManage : BasePolymericFilter() {
    override fun typeJson(): String = "type_first_date_idea_filter_order.json"
    override fun cacheKey(): String = "NEW_KEY_CACHE_FIRST_DATE_IDEA_FILTER_ENTITY"
    override fun onFilterLoaded() {
        super.onFilterLoaded()
        val user = UserManager.instance.user
        // 非gold用户在倒数第二位插入会员分隔项
        if (!user!!.isGold) {
            val premiumDividing = FilterSortTypeEntity("KEY_PREMIUM_DIVIDING")
            // The divider goes in at size minus 2. For example, with 5 sort orders it is inserted
            // at index 3, ahead of the last two.
            addFilter(sortOrders.size - 2, premiumDividing)
        }
    }

    override fun hasGender(): Boolean = true
}
