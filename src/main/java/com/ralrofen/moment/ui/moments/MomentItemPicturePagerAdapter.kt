/*
 * Registers the normal and certificate picture providers and gives every attachment the same view
 * type, chosen only from timelineType. Types "41" and "27" use the certificate provider (1), and
 * all other types use the normal one (0).
 */
package com.ralrofen.moment.ui.moments

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.data.entity.AttachmentEntity

class MomentItemPicturePagerAdapter(
    private val totalCount :Int,
    private val timelineType: String
) :
    BaseProviderMultiAdapter<AttachmentEntity>() {
    init {
        addItemProvider(MomentPictureNormalProvider(timelineType))
        addItemProvider(MomentPictureCertificateProvider())
    }

    /**
     * The returned number must match the providers' itemViewType values.
     */
    private fun isCertificate() = if (timelineType == "41" || timelineType == "27") 1 else 0

    override fun getItemType(data: List<AttachmentEntity>, position: Int): Int {
        return  isCertificate()
    }
}
