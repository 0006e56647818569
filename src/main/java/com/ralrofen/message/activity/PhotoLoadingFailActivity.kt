/*
 * Shows a fixed layout under a black toolbar whose white back icon just closes the screen; the
 * activity keeps no other state.
 */
package com.ralrofen.message.activity

import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.message.R

class PhotoLoadingFailActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_photo_loaing_fail

    override fun initView() {
        getToolbar().apply {
            left(CommonR.drawable.icon_back_white).click {
                finish()
            }
            setBackgroundColor(color(CommonR.color.black))
        }
    }
}
