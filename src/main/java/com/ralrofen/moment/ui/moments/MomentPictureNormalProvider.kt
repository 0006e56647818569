/*
 * Binds an attachment into the normal picture layout. llBg is shown only for timeline type "30"
 * when the attachment has hashtags. The picture at url is loaded into iv through the shared load
 * extension, with no corner radius, with the attachment's cropInfo, and with caching on.
 */
package com.ralrofen.moment.ui.moments

import android.widget.ImageView
import android.widget.LinearLayout
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R

class MomentPictureNormalProvider(
    private val timelineType: String
) :
    BaseItemProvider<AttachmentEntity>() {
    override val layoutId = R.layout.item_moment_picture
    /**
     * Matches the value the pager adapter returns for every non-certificate timeline type.
     */
    override val itemViewType = 0
    override fun convert(helper: BaseViewHolder, item: AttachmentEntity) {
        val ivCover = helper.getView<ImageView>(R.id.iv)
        val llBg = helper.getView<LinearLayout>(R.id.llBg)
        // Both branches set visibility because recycled holders keep their last state.
        if (timelineType == "30" && !item.hashtags.isNullOrEmpty()) {
            llBg.visible()
        }else {
            llBg.gone()
        }
        ivCover.load(
            item.url,
            "option_normal",
            radius = 0,
            cropInfo = item.cropInfo,
            useCache = true
        )
    }

}
