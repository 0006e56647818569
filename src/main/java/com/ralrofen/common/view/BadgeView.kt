package com.ralrofen.common.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.dp2PxFloat
import com.ralrofen.libs.extend.sp2Px
import com.ralrofen.libs.utils.Flog
import kotlin.math.ceil

/**
 * Draws an unread-count badge: a pill or circle holding the count text, or a plain dot when
 * showNum is false. Nothing is drawn while badgeNum is zero or below.
 */
class BadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr) {
    private var badgeNum = 0
    private var viewWidth = 0f
    private var viewHeight = 0f
    private var viewMinWidth = 0f
    private var viewMinHeight = 0f
    private var badgeNumPre: String? = null
    private var showUnreadText: String? = null
    private var viewPaddingLeft = 0f
    private var viewPaddingTop = 0f
    private var viewPaddingRight = 0f
    private var viewPaddingBottom = 0f
    /**
     * 背景颜色
     */
    private var badgeBackgroundColor = Color.rgb(255, 118, 144)

    /**
     * 数字颜色
     */
    private var badgeNumColor = 0

    private var badgeNumHeight = 0f

    /**
     * 数字字体大小
     */
    private var badgeNumSize = 0f

    /**
     * 圆的半径
     */
    private var badgeRedSize = 0f

    /**
     * 是否显示数字
     */
    private var showNum = true
    private var badgeBorderColor = 0
    private var badgeBorderWidth = 0f
    private var badgeHeight = 0f
    private var badgeWidth = 0f
    private var badgeNumWidth = 0f
    private var contentPaint: Paint? = null
    private var badgeNumPaint: TextPaint? = null

    /**
     * 字体大小不受系统影响
     */
    private var badgeKeepTextSize = false

    private fun initView(context: Context, attributeSet: AttributeSet?) {
        val a = context.obtainStyledAttributes(attributeSet, R.styleable.BadgeView)
        badgeNum = a.getInteger(R.styleable.BadgeView_badgeNum, 0)
        badgeBackgroundColor = a.getColor(
            R.styleable.BadgeView_badgeBackgroundColor,
            badgeBackgroundColor
        )
        badgeNumColor = a.getColor(R.styleable.BadgeView_badgeNumColor, Color.WHITE)
        badgeNumSize =
            a.getDimension(R.styleable.BadgeView_badgeNumSize, 10.sp2Px(context).toFloat())
        showNum = a.getBoolean(R.styleable.BadgeView_showNum, true)
        badgeRedSize =
            a.getDimension(R.styleable.BadgeView_badgeRedSize, 8.dp2PxFloat(context))
        badgeBorderColor = a.getColor(R.styleable.BadgeView_badgeBorderColor, Color.WHITE)
        badgeBorderWidth = a.getDimension(R.styleable.BadgeView_badgeBorderWidth, 0f)
        // Negative border widths are clamped to zero so sizes computed from them never shrink.
        if (badgeBorderWidth < 0) {
            badgeBorderWidth = 0f
        }
        badgeKeepTextSize = a.getBoolean(R.styleable.BadgeView_badgeKeepTextSize, false)
        badgeNumPre = a.getString(R.styleable.BadgeView_badgeNumPre)
        a.recycle()
    }

    private fun initPaint() {
        badgeNumPaint = TextPaint()
        badgeNumPaint?.color = badgeNumColor
        // Undoes the user's font enlargement only: 30px at scale 1.5 becomes 20px, while scales at
        // or below 1 keep the attribute size.
        val textSize: Float = if (badgeKeepTextSize) {
            if (UserManager.getInstance().userSetFontScale > 1.0f) badgeNumSize / UserManager.getInstance().userSetFontScale else badgeNumSize
        } else {
            badgeNumSize
        }
        badgeNumPaint?.textSize = textSize
        badgeNumPaint?.textAlign = Paint.Align.CENTER
        badgeNumPaint?.isAntiAlias = true
        badgeNumPaint?.isSubpixelText = true
        badgeNumPaint?.isFakeBoldText = true
        // Height comes from the text for count 0, so it stays the same whatever count is later
        // shown.
        val s = getUnreadText(0)
        val rect = Rect()
        badgeNumPaint?.getTextBounds(s, 0, s.length, rect)
        badgeNumHeight = rect.height().toFloat()
        // Example: text height 14 and border 2 give 14 + 10 + 10 + 4 = 38.
        badgeHeight = badgeNumHeight + BADGE_TEXT_MARGIN_TOP + BADGE_TEXT_MARGIN_BOTTOM + badgeBorderWidth * 2
        // The dot never exceeds the badge height without borders.
        if (badgeRedSize > badgeNumHeight + BADGE_TEXT_MARGIN_TOP + BADGE_TEXT_MARGIN_BOTTOM) {
            badgeRedSize = badgeNumHeight + BADGE_TEXT_MARGIN_TOP + BADGE_TEXT_MARGIN_BOTTOM
        }
        contentPaint = Paint()
        contentPaint?.isAntiAlias = true
    }

    fun setBadgeNum(badgeNum: Int) {
        this.badgeNum = badgeNum
        // Width depends on the digit count, which onMeasure recomputes through intParams.
        requestLayout()
    }

    /**
     * Triggers no layout or redraw; the change shows after the next measure pass.
     */
    fun setShowNum(isShow: Boolean) {
        this.showNum = isShow
    }


    /**
     * Must stay below the property declarations: Kotlin runs initializers in order, so fields
     * declared later would overwrite these values.
     */
    init {
        initView(context, attrs)
        initPaint()
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Measured size includes padding, so this normally runs whenever padding is set; it
        // centers the minimum-size content inside the padded area.
        if (viewWidth != viewMinWidth || viewHeight != viewMinHeight) {
            canvas.save()
            canvas.translate(
                viewPaddingLeft + (viewWidth - viewPaddingLeft - viewPaddingRight - viewMinWidth) / 2,
                viewPaddingTop + (viewHeight - viewPaddingTop - viewPaddingBottom - viewMinHeight) / 2
            )
        }
        onDrawContent(canvas)
        if (viewWidth != viewMinWidth || viewHeight != viewMinHeight) {
            // 恢复原始位置
            canvas.restore()
        }
    }

    private fun onDrawContent(canvas: Canvas) {
        if (badgeNum > 0) {
            canvas.save()
            // Right-aligns the badge in the minimum box; since viewMinWidth equals badgeWidth
            // after intParams, the shift is zero.
            canvas.translate(viewMinWidth - badgeWidth, 0f)
            drawText(canvas)
            // Border after fill, so the stroke lies on top of the background edge.
            drawBorder(canvas)
            canvas.restore()
        }
    }

    private fun drawBorder(canvas: Canvas) {
        /**
         * 判断是否有描边
         */
        if (badgeBorderWidth <= 0) {
            return
        }
        contentPaint?.style = Paint.Style.STROKE
        contentPaint?.color = badgeBorderColor
        contentPaint?.strokeWidth = badgeBorderWidth
        if (!showNum) {
            canvas.drawCircle(
                badgeWidth / 2,
                badgeHeight - badgeRedSize / 2 - badgeBorderWidth,
                badgeRedSize / 2,
                contentPaint!!
            )
        } else {
            // A one-character badge is square, so the outline is a circle.
            if (badgeWidth == badgeHeight) {
                canvas.drawCircle(
                    badgeWidth / 2,
                    badgeHeight / 2,
                    badgeWidth / 2,
                    contentPaint!!
                )
            } else {
                val path = Path()
                // Pill outline: left half circle from bottom to top, top edge, right half circle,
                // bottom edge.
                path.addArc(RectF(0f, 0f, badgeHeight, badgeHeight), 90f, 180f)
                path.lineTo(badgeWidth - badgeHeight / 2, 0f)
                path.addArc(
                    RectF(badgeWidth - badgeHeight, 0f, badgeWidth, badgeHeight),
                    270f,
                    180f
                )
                path.lineTo(badgeHeight / 2, badgeHeight)
                canvas.drawPath(path, contentPaint!!)
            }
        }
    }

    /**
     * 绘制背景和文字
     */
    private fun drawText(canvas: Canvas) {
        contentPaint?.color = badgeBackgroundColor
        contentPaint?.style = Paint.Style.FILL
        if (showNum) {
            val path = Path()
            path.addArc(RectF(0f, 0f, badgeHeight, badgeHeight), 90f, 180f)
            path.lineTo(badgeWidth - badgeHeight / 2, 0f)
            path.addArc(
                RectF(badgeWidth - badgeHeight, 0f, badgeWidth, badgeHeight), 270f,
                180f
            )
            path.lineTo(badgeHeight / 2, badgeHeight)
            canvas.drawPath(path, contentPaint!!)
            if (showUnreadText != null && badgeNumPaint != null) {
                // Center-aligned paint, so x is the badge middle; the baseline sits the bottom
                // margin and border above the bottom edge.
                canvas.drawText(
                    showUnreadText!!,
                    badgeWidth / 2,
                    badgeHeight - BADGE_TEXT_MARGIN_BOTTOM - badgeBorderWidth,
                    badgeNumPaint!!
                )
            }
        } else {
            canvas.drawCircle(
                badgeRedSize / 2,
                badgeHeight - badgeRedSize / 2,
                badgeRedSize / 2,
                contentPaint!!
            )
        }
    }

    /**
     * 初始数据
     */
    private fun intParams() {
        if (showNum) {
            Flog.e("MSG_COUNT", badgeNum.toString())
            showUnreadText = getUnreadText(badgeNum)
            val rect = Rect()
            badgeNumPaint?.getTextBounds(
                showUnreadText!!,
                0,
                showUnreadText!!.length,
                rect
            )
            badgeNumWidth = rect.width().toFloat()
            // One character keeps a square badge drawn as a circle; longer text such as "99+" gets
            // text width plus 28 and both borders.
            badgeWidth = if (showUnreadText!!.length == 1) {
                badgeHeight
            } else {
                badgeNumWidth + BADGE_TEXT_MARGIN_LEFT + BADGE_TEXT_MARGIN_RIGHT + badgeBorderWidth * 2
            }
        } else {
            badgeWidth = badgeRedSize + badgeBorderWidth * 2
        }
        viewMinWidth = badgeWidth
        viewMinHeight = badgeHeight
    }

    /**
     * Without a prefix, counts above 99 become "99+"; with one, they become prefix plus "99", and
     * other non-negative counts get the prefix before the number.
     */
    private fun getUnreadText(unread: Int): String {
        var addUnread = unread.toString()
        if (TextUtils.isEmpty(badgeNumPre)) {
            if (unread > 99) {
                addUnread = "99+"
            }
        } else {
            if (unread > 99) {
                addUnread = badgeNumPre + "99"
            } else if (unread >= 0) {
                addUnread = badgeNumPre + unread
            }
        }
        return addUnread
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        intParams()
        viewPaddingLeft = paddingLeft.toFloat()
        viewPaddingTop = paddingTop.toFloat()
        viewPaddingRight = paddingRight.toFloat()
        viewPaddingBottom = paddingBottom.toFloat()
        /**
         * the flag is MeasureSpec.EXACTLY when the width or height has a fixed value or match_parent,
         * and the flag is MeasureSpec.AT_MOST when the width or height is wrap_content
         */
        val widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec)
        // An exact size is raised to at least the content width, other modes use the content
        // width, and horizontal padding is added in either case.
        viewWidth =
            (if (widthMeasureMode == MeasureSpec.EXACTLY) if (widthMeasureSize < viewMinWidth) viewMinWidth else widthMeasureSize.toFloat() else viewMinWidth) + viewPaddingLeft + viewPaddingRight
        viewHeight =
            if (heightMeasureMode == MeasureSpec.EXACTLY) if (heightMeasureSize < viewMinHeight) viewMinHeight else heightMeasureSize.toFloat() else viewMinHeight
        if (viewHeight < viewMinHeight + VIEW_PADDING) {
            viewHeight = viewMinHeight + VIEW_PADDING
        }
        viewHeight += viewPaddingTop + viewPaddingBottom
        // Rounded up so fractional sizes never clip the drawing.
        setMeasuredDimension(
            ceil(viewWidth.toDouble()).toInt(), ceil(
                viewHeight.toDouble()
            ).toInt()
        )
    }

    companion object {
        /**
         * Raw pixel values, not scaled by density.
         */
        private const val BADGE_TEXT_MARGIN_BOTTOM = 10
        private const val BADGE_TEXT_MARGIN_LEFT = 14
        private const val BADGE_TEXT_MARGIN_RIGHT = 14
        private const val BADGE_TEXT_MARGIN_TOP = 10
        private const val VIEW_PADDING = 0
    }
}
