/*
 * Wraps the layout_edit_instagram layout in a FrameLayout, fills in the tip text, draws the
 * settings label as underlined text, and routes taps on the connect label through go.
 */
package com.ralrofen.user.view

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

class EditInstagramLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    private val tvInsTip by bind<TextView>(R.id.tvInsTip)
    private val tvConnectInstagram by bind<TextView>(R.id.tvConnectInstagram)
    private val tvInstagramSettings by bind<TextView>(R.id.tvInstagramSettings)

    private val contentView: View

    init {
        // With a null root, the inflated layout's own root layout params are dropped, so addView
        // gives it FrameLayout's default params.
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_edit_instagram, null)
        addView(contentView)

        // The delegated views are first read here, after addView, so the inflated layout is
        // already a child when they are resolved.
        tvInsTip.text = string(R.string.add_ins_photo_tip)
        // Assigning flags replaces every paint flag, including anti-aliasing, so the next line has
        // to set anti-aliasing again.
        tvInstagramSettings.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tvInstagramSettings.paint.isAntiAlias = true

        initListener()
    }

    private fun initListener() {
        // Only the connect label reacts to taps in this class.
        tvConnectInstagram.click {
            go("/user/instagramWebOauth")
        }
    }
}
