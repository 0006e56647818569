/*
 * Banner subclass fixed to Int data and a BannerImageAdapter. It adds only the Context and
 * AttributeSet constructor that inflation from XML uses.
 */
package com.ralrofen.discover.widget

import android.content.Context
import android.util.AttributeSet

import com.youth.banner.Banner
import com.youth.banner.adapter.BannerImageAdapter

class SearchBanner(
    context: Context?,
    attrs: AttributeSet?
) : Banner<Int, BannerImageAdapter<Int>>(context, attrs) {
}
