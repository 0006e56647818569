/*
 * Builds a toolbar as a ConstraintLayout holding up to four lazily created containers: a left row,
 * a right row, a centre frame and a full-width row. Each container is made and added to the
 * toolbar the first time it is used. The left, right, center and fullWidth builders make icons or
 * styled text views, or take the caller's views, and add them to those containers, converting dp
 * padding and margins with dp2Px. Passing isParentMatch stretches the centre frame between the
 * left and right containers. Top padding follows isImmerse, text sizes shrink when the user's
 * stored font scale is large, and attachToolbar inserts the toolbar into a root layout, moving
 * ConstraintLayout children to sit beneath it.
 */
package com.ralrofen.libs.toolbar

import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.text.InputFilter
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.blankj.utilcode.util.SPUtils
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.R
import com.ralrofen.libs.extend.addRegisteredFlag
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil

class ToolbarView(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {

    var isImmerse = true
        set(value) {
            field = value
            // When immersive, the top padding reserves the height that ScreenUtil.getToolbarHeight
            // reports, so the containers start below it; otherwise the top padding is 0.
            setPadding(
                0, if (value) ScreenUtil.getToolbarHeight(
                    context
                ) else 0, 0, 0
            )
        }

    private var toolHeight = 0

    /**
     * This height is given to every container and to the icons and text views built here. Each
     * lazy container reads it once, when it is first created, so changing it later does not resize
     * containers that already exist.
     */
    var defaultHeight: Int = dimen(R.dimen.default_toolbar_top_height)

    /**
     * Fixed ids let the constraint params refer to the containers (startToEnd = idLeft, endToStart
     * = idRight) and let root children be tied below the toolbar through idParent.
     */
    private val idParent = 1153298
    private val idCenter = 1153300
    private val idLeft = 1153299
    private val idRight = 1153301
    private val idFullWidth = 1153302

    /**
     * Records each container as it is created, in the order the containers are first used.
     */
    private val initViews by lazy { mutableListOf<ViewGroup>() }

    init {
        id = idParent
        // Outside an Activity the toolbar is treated as immersive.
        isImmerse =
            if (context is Activity) ScreenUtil.isImmerseStatus(context) else true
        setBackground(R.drawable.tool_bar_background)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        setPadding(
            0, toolHeight, 0, 0
        )
    }

    @DrawableRes
    private var backgroundRes: Int = R.drawable.tool_bar_background

    /**
     * Returns the resource id last passed to setBackground, since the background property holds
     * only the drawable.
     */
    fun getBackground_2() = backgroundRes

    fun setBackground(@DrawableRes value: Int) {
        backgroundRes = value
        this.background = drawable(value)
    }


    /**
     * Pinned to the parent start with a content-wrapping width.
     */
    private val mLeftContainer by lazy {
        LinearLayout(context).apply {
            id = idLeft
            orientation = LinearLayout.HORIZONTAL
            val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
                height = defaultHeight
                startToStart = LayoutParams.PARENT_ID
            }
            layoutParams = lp
            initViews.add(this)
            this@ToolbarView.addView(this)
        }
    }

    /**
     * Spans the toolbar from start to end, so it lies under or over the other containers depending
     * on which was added first.
     */
    private val mFullWidthContainer by lazy {
        LinearLayout(context).apply {
            id = idFullWidth
            orientation = LinearLayout.HORIZONTAL
            val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                height = defaultHeight
                startToStart = LayoutParams.PARENT_ID
                endToEnd = LayoutParams.PARENT_ID
            }
            layoutParams = lp
            initViews.add(this)
            this@ToolbarView.addView(this)
        }
    }

    /**
     * Pinned to the parent end, with its children centred.
     */
    private val mRightContainer by lazy {
        LinearLayout(context).apply {
            id = idRight
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
                height = defaultHeight
                endToEnd = LayoutParams.PARENT_ID
            }
            layoutParams = lp
            initViews.add(this)
            this@ToolbarView.addView(this)
        }
    }

    /**
     * Starts centred between parent start and parent end with a wrap-content width. It keeps this
     * until center or right is called with isParentMatch.
     */
    val mCenterContainer by lazy {
        FrameLayout(context).apply {
            val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            id = idCenter
            lp.height = defaultHeight
            lp.startToStart = LayoutParams.PARENT_ID
            lp.endToEnd = LayoutParams.PARENT_ID
            layoutParams = lp
            initViews.add(this)
            this@ToolbarView.addView(this)
        }
    }

    /**
     * rect holds padding in dp: the default gives 15dp on the left, top and bottom and 10dp on the
     * right, and null leaves the padding untouched. The icon is as tall as defaultHeight and is
     * appended after earlier left items.
     */
    fun left(id: Int, rect: Rect? = Rect(15, 15, 10, 15)): ImageView {
        return ImageView(context).apply {
            rect?.let { setPadding(it.left.dp2Px(), it.top.dp2Px(), it.right.dp2Px(), it.bottom.dp2Px()) }

            setImageResource(id)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, defaultHeight
            )

            mLeftContainer.addView(this)

        }
    }

    /**
     * Adds the caller's view unchanged. The cast to T is unchecked, so a wrong T fails only where
     * the caller uses the result.
     */
    fun <T : View> left(view: View): T {
        mLeftContainer.addView(view)
        return view as T
    }


    fun center(
        s: String,
        @ColorRes colorRes: Int = R.color.text_theme,
        padRect: Rect = Rect(0, 3, 0, 0),
        isParentMatch: Boolean = false,
        allCaps: Boolean = true,
        maxLines: Int = 1,
        textSize: Float = 16f,
        textFont: Int = R.font.mm_hind_bold,
        showRegisteredFlag: Boolean = false
    ): TextView {
        return TextView(context).apply {

            setTextColor(context.color(colorRes))
            // A stored font scale above 1.2 replaces textSize: for example, a scale of 1.3 with
            // maxLines 2 gives 12sp, and with maxLines 1 gives 14sp. At 1.2 or below, the given
            // textSize is used.
            if (userSetFontScale > 1.2f) {
                if (maxLines > 1) {
                    setTextSize(12f)
                } else setTextSize(14f)
            } else {
                setTextSize(textSize)
            }
            // Fonts are loaded through the application context held in BaseApplication, not
            // through the toolbar's context.
            typeface = ResourcesCompat.getFont(BaseApplication.gContext, textFont)

            letterSpacing = 0.05f

            paint.style = Paint.Style.FILL_AND_STROKE
            ellipsize = TextUtils.TruncateAt.END

            setPadding(padRect.left.dp2Px(), padRect.top.dp2Px(), padRect.right.dp2Px(), padRect.bottom.dp2Px())
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, defaultHeight).apply {
                gravity = Gravity.CENTER
            }
            gravity = Gravity.CENTER
            text = s
            this.maxLines = maxLines
            isAllCaps = allCaps
            if (showRegisteredFlag) addRegisteredFlag(s)
            // Adds the text to the centre frame with 15dp side margins and passes isParentMatch
            // on, so the frame can be stretched between the side containers.
            center<View>(this, isParentMatch, Rect(15, 0, 15, 0))
        }
    }

    fun <T : View> center(
        v: View,
        isParentMatch: Boolean = false,
        margRect: Rect? = Rect(15, 0, 15, 0)
    ): T {

        // A MATCH_CONSTRAINT width with start/end tied to the left and right containers makes the
        // centre fill the space between them. startToStart/endToEnd are unset so that parent
        // anchoring no longer applies. This changes the shared centre container for every later
        // child.
        if (isParentMatch) {
            (mCenterContainer.layoutParams as LayoutParams).apply {
                // 确保左右容器已创建，约束才能生效
                mLeftContainer
                mRightContainer
                width = LayoutParams.MATCH_CONSTRAINT
                startToStart = LayoutParams.UNSET
                endToEnd = LayoutParams.UNSET
                startToEnd = idLeft
                endToStart = idRight
            }
        }
        // Margins are set only after addView, because adding converts the child's params to
        // FrameLayout.LayoutParams, which the cast below relies on. A null margRect keeps whatever
        // margins the params already hold.
        mCenterContainer.addView(v)
        margRect?.apply {
            (v.layoutParams as FrameLayout.LayoutParams).apply {
                this.setMargins(left.dp2Px(), top.dp2Px(), right.dp2Px(), bottom.dp2Px())
            }

        }

        return v as T
    }

    fun <T : View> center(
        layout: Int,
        isParentMatch: Boolean = false,
        margRect: Rect? = Rect(0, 0, 0, 0)
    ): T {
        // Inflating with a null root drops the layout root's own layout_ attributes, so the
        // frame's default params and the zero default margins apply.
        val view = ConstraintLayout.inflate(context, layout, null)
        return center(view, isParentMatch, margRect)
    }

    fun right(
        s: String,
        @ColorRes colorRes: Int = R.color.text_theme,
        padRect: Rect = Rect(0, 0, 15, 0),
        isParentMatch: Boolean = false,
        allCaps: Boolean = true,
        fontRes: Int = R.font.mm_hind_medium,
        customMaxLines: Int = 1,
        customGravity: Int = Gravity.CENTER,
    ): TextView {
        return TextView(context).apply {

            setTextColor(context.color(colorRes))

            // The size depends only on the stored font scale: above 1.3 it is 14sp, otherwise
            // 16sp. This builder takes no size parameter.
            if (userSetFontScale > 1.3f) {
                setTextSize(14f)
            } else {
                setTextSize(16f)
            }

            paint.style = Paint.Style.FILL_AND_STROKE
            ellipsize = TextUtils.TruncateAt.END

            setPadding(padRect.left.dp2Px(), padRect.top.dp2Px(), padRect.right.dp2Px(), padRect.bottom.dp2Px())
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, defaultHeight).apply {
                gravity = customGravity
            }
            gravity = customGravity
            text = s
            letterSpacing = 0.0f
            maxLines = customMaxLines
            // Width is capped at 200dp, and with END ellipsizing, text that runs past
            // customMaxLines is cut with an ellipsis.
            maxWidth = 200.dp2Px()
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(15))

            isAllCaps = allCaps
            typeface = ResourcesCompat.getFont(BaseApplication.gContext, fontRes)
            // Null margins are passed, so the spacing comes only from padRect, which by default is
            // 15dp on the right.
            right<View>(this, isParentMatch, null)
        }
    }

    fun <T : View> right(
        v: View,
        isParentMatch: Boolean = false,
        margRect: Rect? = Rect(0, 0, 15, 0)
    ): T {
        // Here isParentMatch stretches the centre frame, not the right container, exactly as it
        // does in center.
        if (isParentMatch) {
            (mCenterContainer.layoutParams as LayoutParams).apply {
                // 确保左右容器已创建，约束才能生效
                mLeftContainer
                mRightContainer
                this.width = LayoutParams.MATCH_CONSTRAINT
                this.startToStart = LayoutParams.UNSET
                this.endToEnd = LayoutParams.UNSET
                startToEnd = idLeft
                endToStart = idRight
            }
        }
        // The cast below holds because adding converts the params to LinearLayout.LayoutParams.
        // The default margRect adds 15dp on the right.
        mRightContainer.addView(v)
        margRect?.apply {
            (v.layoutParams as LinearLayout.LayoutParams).apply {
                this.setMargins(left.dp2Px(), top.dp2Px(), right.dp2Px(), bottom.dp2Px())
            }

        }

        return v as T
    }

    /**
     * Works like the left icon builder, but appends the icon to the right container.
     */
    fun right(id: Int, rect: Rect? = Rect(15, 15, 10, 15)): ImageView {
        return ImageView(context).apply {
            rect?.let { setPadding(it.left.dp2Px(), it.top.dp2Px(), it.right.dp2Px(), it.bottom.dp2Px()) }

            setImageResource(id)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, defaultHeight
            )
            mRightContainer.addView(this)
        }
    }

    fun <T : View> fullWidth(view: View): T {
        // The view is added first so that its params become LinearLayout.LayoutParams. The margins
        // come from the view's left, top, right and bottom positions passed through dp2Px, and all
        // four are 0 for a view not yet laid out.
        mFullWidthContainer.addView(view)

        (view.layoutParams as LinearLayout.LayoutParams).run {
            setMargins(view.left.dp2Px(), view.top.dp2Px(), view.right.dp2Px(), view.bottom.dp2Px())
            width = LinearLayout.LayoutParams.MATCH_PARENT
        }

        return (view) as T
    }


    fun attachToolbar(root: View?) {
        // A toolbar that already has a parent, or a null root, is left as it is, so repeated calls
        // add the toolbar at most once.
        if (parent != null || root == null) return

        when (root) {
            is LinearLayout -> {
                // Index 0 makes the toolbar the first child, so a vertical root shows it at the
                // top.
                root.addView(this, 0)
            }
            is FrameLayout -> {
                // Appended last, so the toolbar draws over the frame's other children.
                root.addView(this)
            }
            is ConstraintLayout -> {

                (layoutParams as LayoutParams).apply {
                    // The toolbar is pinned to the top of the root. Its params are ConstraintLayout
                    // ones from init.
                    topToTop = LayoutParams.PARENT_ID
                }

                // Children are rewired before the toolbar is added, so the loop never visits the
                // toolbar itself.
                with(root) {
                    val childCount = this.childCount
                    for (i in 0 until childCount) {
                        val childAt = this.getChildAt(i)

                        childAt?.apply {

                            val layoutParams = layoutParams

                            if (layoutParams is LayoutParams) {
                                layoutParams.apply {

                                    // A child tied to the parent top is moved to hang from the
                                    // toolbar's bottom instead.
                                    if (topToTop == LayoutParams.PARENT_ID) {
                                        topToBottom = this@ToolbarView.id
                                        topToTop = LayoutParams.UNSET
                                    }
                                }
                            }
                            if (layoutParams is LayoutParams) {
                                layoutParams.apply {
                                    // A child with MATCH_PARENT height becomes MATCH_CONSTRAINT
                                    // between the toolbar's bottom and the parent's bottom, so it
                                    // fills only the space left below the toolbar.
                                    if (height == LayoutParams.MATCH_PARENT) {
                                        topToBottom = this@ToolbarView.id
                                        height = LayoutParams.MATCH_CONSTRAINT
                                        bottomToBottom = LayoutParams.PARENT_ID
                                    }
                                }
                            }


                        }
                    }
                }


                root.addView(this)
            }

        }
    }

    /**
     * Read afresh on each access. The float stored under FONT_USER_SET_CONFIG is used only when
     * the app_can_change_text_size_in_app bool resource is true, and it defaults to 1 when absent.
     * Any exception while reading also gives 1.
     */
    private val userSetFontScale: Float
        get() = if (boolean(R.bool.app_can_change_text_size_in_app)) {
            try {
                SPUtils.getInstance().getFloat(
                    "FONT_USER_SET_CONFIG", 1f
                )
            } catch (e: Exception) {
                1f
            }
        } else {
            1f
        }

    /**
     * 将 maskView 加到 toolbar 中，并放到传入的坐标处显示
     */
    fun showRightMask(xPosition: Float, yPosition: Float, maskView: View) {
        // The position is set before the mask is added, so it appears at the given place within
        // the toolbar from its first layout.
        maskView.x = xPosition
        maskView.y = yPosition
        // A mask already in the toolbar only gets a relayout at its new position; it is not
        // added a second time.
        if (maskView.parent !== this) addView(maskView)
        else updateViewLayout(maskView, maskView.layoutParams)

        maskView.visible()
    }
}
