package com.ralrofen.user.activity

import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.entity.CustomAlbumEntity
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R
import com.ralrofen.user.fragment.album.CustomPhotoFragment

/**
 * 自定义相册: the photos of one custom album (keyCustomAlbumEntity), named in the title.
 */
class CustomAlbumActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_custom_album
    }

    override fun initView() {
        val entity = intent.getSerializableExtra("keyCustomAlbumEntity") as CustomAlbumEntity? ?: run {
            finish()
            return
        }
        toolbar.left(CommonR.drawable.icon_back).click {
            finish()
        }
        toolbar.center(entity.name.uppercase())
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.lnlContent, CustomPhotoFragment.newInstance(entity))
            .commitAllowingStateLoss()
    }
}
