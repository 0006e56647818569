/*
 * A ClickableSpan that paints its text in a fixed color, with an optional underline and font, and
 * runs click when tapped.
 */
package com.ralrofen.common.util

import android.graphics.Color
import android.os.Build
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.content.res.ResourcesCompat
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.R
import com.ralrofen.libs.extend.dp

class MasonClickableSpan(
  @ColorInt
  private val mColor: Int,
  private val isUnderlineText: Boolean,
  private val isBold: Boolean,
  private val fontRes: Int? = null,
  @ColorInt
  private val underlineColor: Int = Color.parseColor("#0F0F0F"),
  private val click: () -> Unit = {}
) : ClickableSpan() {
  override fun onClick(widget: View) {
    click.invoke()
  }

  override fun updateDrawState(ds: TextPaint) {
    // Underline color and 1dp thickness exist on TextPaint only from Q on; earlier versions draw
    // the default underline.
    if (isUnderlineText && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ds.apply {
        underlineColor = this@MasonClickableSpan.underlineColor
        underlineThickness = 1.dp
        isAntiAlias = true
      }
    }
    ds.color = mColor
    ds.isUnderlineText = isUnderlineText
    // fontRes wins over isBold; with neither, the typeface is left unchanged.
    when {
      fontRes != null -> ds.typeface = ResourcesCompat.getFont(BaseApplication.gContext, fontRes)
      isBold -> ds.typeface = ResourcesCompat.getFont(BaseApplication.gContext, R.font.mm_hind_bold)
    }
  }
}
