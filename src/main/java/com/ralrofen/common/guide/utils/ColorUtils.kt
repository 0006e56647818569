package com.ralrofen.common.guide.utils

import android.graphics.Color

/** The colour with its alpha replaced (0..255). */
fun changeAlpha(color: Int, alpha: Int): Int = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
