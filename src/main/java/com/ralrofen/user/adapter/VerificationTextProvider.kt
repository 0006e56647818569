/*
 * Binds view type 1 rows, which show only the entity's title in a plain text layout.
 */
package com.ralrofen.user.adapter

import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.VerificationsEntity
import com.ralrofen.user.R

class VerificationTextProvider: BaseItemProvider<VerificationsEntity>() {
    /**
     * Matches the adapter's view type 1; VerificationCommonProvider handles 0.
     */
    override val itemViewType: Int get() = 1

    override val layoutId: Int get() {
        return R.layout.item_verification_text
    }

    override fun convert(helper: BaseViewHolder, item: VerificationsEntity) {
        val title = helper.getView<TextView>(R.id.tv_title)
        title.text = item.title
    }
}
