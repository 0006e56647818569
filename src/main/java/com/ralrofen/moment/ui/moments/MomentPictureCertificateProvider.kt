/*
 * Binds an attachment into the certificate picture layout by loading its url with Glide into
 * iv_certificate. The MomentItemPicturePagerAdapter selects this provider for timeline types "41"
 * and "27".
 */
package com.ralrofen.moment.ui.moments

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.moment.R

class MomentPictureCertificateProvider() : BaseItemProvider<AttachmentEntity>() {

    override val layoutId = R.layout.item_moment_certificate_picture

    /**
     * Must equal the value isCertificate returns for certificate timelines.
     */
    override val itemViewType = 1

    override fun convert(helper: BaseViewHolder, item: AttachmentEntity) {
        helper.run {
            with(getView<ImageView>(R.id.iv_certificate)){
                // Glide.with(view) ties the request to that view's lifecycle.
                Glide.with(this).load(item.url).into(this)
            }
        }
    }

}
