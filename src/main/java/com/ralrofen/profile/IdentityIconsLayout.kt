/*
 * Frame layout whose children come from one of two identity-icon layouts, chosen once at
 * construction by a boolean resource flag.
 */
package com.ralrofen.profile

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.utils.UIHelper

class IdentityIconsLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // When the flag is true, the image-only layout is inflated with this frame as parent;
        // otherwise the standard one is.
        if (boolean(com.ralrofen.common.R.bool.profile_text_icon_new_design)) {
            UIHelper.inflate(context, R.layout.layout_only_image_identity_icons, this)
        } else {
            UIHelper.inflate(context, R.layout.layout_identity_icons, this)
        }
    }
}
