package com.ralrofen.common.activity.photo.browser

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity

/**
 * Pager adapter of the photo browser: a photo's type (1001 public, 1002 private, 1003 luxury,
 * 1004 upgrade, 1005 remind, 1007 pet, 1008 custom) picks its provider; a photo without a type
 * is shown as public. userEntity is the owner of the photos, read by the providers.
 */
class PhotoBrowserAdapter(var userEntity: UserEntity? = null) : BaseProviderMultiAdapter<PhotoEntity>() {
    override fun getItemType(data: List<PhotoEntity>, position: Int): Int = data[position].type.takeIf { it != 0 } ?: 1001
}
