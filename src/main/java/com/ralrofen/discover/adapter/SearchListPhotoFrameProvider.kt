/*
 * Reuses all of SearchListNormalProvider's binding for view type 8, with a photo-frame layout and
 * zero avatar corner radius.
 */
package com.ralrofen.discover.adapter

import com.ralrofen.discover.R

class SearchListPhotoFrameProvider(isShowCertified: Boolean = false, isShowSchool: Boolean = false) :
    SearchListNormalProvider(isShowCertified, isShowSchool) {
    override val itemViewType = 8

    override val layoutId = R.layout.item_photo_frame_search_list

    override fun photoRadius() = 0
}
