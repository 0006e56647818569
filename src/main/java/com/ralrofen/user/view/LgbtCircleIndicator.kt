package com.ralrofen.user.view

import android.content.Context
import android.graphics.Color
import com.youth.banner.indicator.CircleIndicator

/**
 * The pride month banner's dots: grey, the current page's in violet.
 */
class LgbtCircleIndicator(context: Context) : CircleIndicator(context) {
    init {
        config.setNormalColor(Color.LTGRAY).setSelectedColor(Color.parseColor("#8E24AA"))
    }
}
