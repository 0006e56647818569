/*
 * Shows one captured photo full screen so the user can keep it or discard it. The AssetEntity
 * under "camera_result" is loaded only when its path is non-empty. Confirm returns RESULT_OK with
 * no data intent. Close finishes without setting a result, so the caller gets Android's default
 * RESULT_CANCELED.
 */
package com.ralrofen.user.activity

import android.widget.ImageView
import com.ralrofen.common.extend.load
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.user.R
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX

class CameraPhotoPreviewActivity : BaseActivity() {
    private val ivClose by bind<ImageView>(R.id.ivCancel)
    private val ivConfirm by bind<ImageView>(R.id.ivConfirm)
    private val ivPhoto by bind<ImageView>(com.ralrofen.common.R.id.ivPhoto)

    override fun getLayoutId() = R.layout.activity_camera_photo_preview

    override fun initView() {
        // 沉浸式状态栏
        UltimateBarX.with(this)
            .transparent()
            .light(false)
            .also {
                it.applyStatusBar()
                it.applyNavigationBar()
            }
        // 修复边缘溢出
        ivClose.fixInsetsByMargin(endPadding = true)
        val result = intent.getParcelableExtra<AssetEntity>("camera_result")
        // A missing extra or an empty path leaves the image view untouched instead of loading
        // nothing.
        if (!result?.path.isNullOrEmpty()) {
            ivPhoto.load(result?.path)
        }
        ivClose.click { finish() }
        ivConfirm.click {
            setResult(RESULT_OK)
            finish()
        }
    }
}
