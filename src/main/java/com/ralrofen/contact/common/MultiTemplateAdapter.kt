/*
 * Chooses each row's view type: rows whose userId is "-1" are template rows, and every other row
 * is a normal row.
 */
package com.ralrofen.contact.common

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.data.entity.ListUserEntity

class MultiTemplateAdapter: BaseProviderMultiAdapter<ListUserEntity>() {

    companion object {
        const val TYPE_NORMAL = 1
        const val TYPE_TEMPLATE = 2
        const val templateUserId = "-1" //userId 为-1，代表模版数据
    }
    /**
     * Only the exact string "-1" matches.
     */
    override fun getItemType(data: List<ListUserEntity>, position: Int): Int {
        return when (data[position].userId) {
            templateUserId -> TYPE_TEMPLATE
            else -> TYPE_NORMAL
        }
    }

}
