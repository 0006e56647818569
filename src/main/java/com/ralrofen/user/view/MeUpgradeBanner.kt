package com.ralrofen.user.view

import android.content.Context
import android.util.AttributeSet
import com.ralrofen.user.adapter.MeUpgradeBannerAdapter
import com.ralrofen.user.model.MeUpgradeBannerBean
import com.youth.banner.Banner

/**
 * The upgrade banner of the Me tab and the coins page, typed for MeUpgradeBannerBean pages.
 */
class MeUpgradeBanner(
    context: Context?,
    attrs: AttributeSet?
) : Banner<MeUpgradeBannerBean, MeUpgradeBannerAdapter>(context, attrs)
