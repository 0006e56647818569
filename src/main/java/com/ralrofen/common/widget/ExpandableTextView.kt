/*
 * Shows a block of text cut to a fixed number of lines, with a tappable expand action spliced in
 * where the text is cut, and animates between that collapsed form and the full text followed by a
 * collapse action. Setter calls and width changes funnel into updateCollapsedDisplayedText, which
 * lays the text out with StaticLayout at the current text width, fits the expand action into the
 * last allowed line, stores both the collapsed and the expanded strings and shows one of them by
 * the collapsed flag. toggle swaps between the two stored strings and animates the layout height
 * from the old measured height to the new one. The action spannables must exist before their color
 * setters run, and the expand action layout must be built by a call with ctaChanged true before a
 * cut string can be made; initView and the first measure with a new width provide both.
 */
package com.ralrofen.common.widget

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.text.DynamicLayout
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.ralrofen.common.R
import com.ralrofen.common.extend.MasonLinkMovementMethod
import com.ralrofen.common.util.MasonClickableSpan
import kotlin.math.abs

/**
 * originalText is never edited here; what is shown is one of two derived strings,
 * collapsedDisplayedText or expandDisplayedText, rebuilt when width, line limits, actions or
 * colors change.
 */
@SuppressLint("Recycle")
class ExpandableTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : AppCompatTextView(context, attrs, defStyleAttr) {
    /**
     * Height animation started by toggle; it is cancelled before a new toggle animates and when
     * the view leaves the window.
     */
    private var animator: Animator? = null
    /**
     * With expanding disabled the text is shown as given; otherwise the shown text is rebuilt,
     * which returns at once until the view has a positive measured width, so a value read from XML
     * in init waits for the first measure.
     */
    var originalText: CharSequence = ""
        set(value) {
            field = value
            if (!expandableEnable) {
                text = value
            } else {
                updateCollapsedDisplayedText(false)
            }
        }

    /**
     * Function form of the originalText setter, as the editors and profile rows call it.
     */
    @JvmName("setOriginalTextValue")
    fun setOriginalText(text: CharSequence) {
        // The JvmName keeps this function from clashing on the JVM with the property's generated
        // setOriginalText(CharSequence) setter.
        originalText = text
    }
    /**
     * Either originalText itself, when it fits in limitedMaxLines, or a cut copy ending in the
     * expand action; toggle compares it with originalText to decide whether there is anything to
     * animate.
     */
    private var collapsedDisplayedText: CharSequence? = null
    /**
     * originalText followed by the collapse action; updateCollapsedDisplayedText leaves the action
     * off while collapsed or when the whole text fits.
     */
    private var expandDisplayedText: CharSequence? = null
    /**
     * Read once from XML; when false, initView sets nothing up and every rebuild returns at once.
     */
    private var expandableEnable: Boolean = true
    private var expandAction: String = "more >>"
    private var collapseAction: String = ""
    /**
     * Lines the collapsed text may use; must not exceed maxLines unless maxLines is -1, which
     * init, setLimitedMaxLines and setMaxLines all check.
     */
    private var limitedMaxLines = 6
    private var collapseActionColor: Int = 0
    private var expandActionColor: Int = 0
    /**
     * Assigning this directly changes no shown text until the next rebuild; toggle flips it when
     * its animation starts.
     */
    var collapsed = true
    /**
     * Built by setExpandAction as the ellipsis, an optional sign and the action label; reading it
     * earlier throws because it is lateinit.
     */
    private lateinit var expandActionSpannable: SpannableString
    private lateinit var collapseActionSpannable: SpannableString
    /**
     * Text width last used for a rebuild in onMeasure, so a rebuild happens only when the width
     * changes.
     */
    private var oldTextWidth = 0
    /**
     * The expand action laid out at the current width in one line, or two with actionNeedNextLine;
     * its text is what gets spliced into the cut string.
     */
    private var expandActionStaticLayout: StaticLayout? = null
    /**
     * When set, toggle calls this instead of expanding or collapsing.
     */
    private var clickListener: (() -> Unit)? = null
    private var expandedListener: (() -> Unit)? = null
    private var showQuotationMarks: Boolean = false
    /**
     * Puts a line break before the actions and grants the collapsed text one extra line for it.
     */
    private var actionNeedNextLine: Boolean = false
    /**
     * The action for the opposite state: the collapse action while expanded, otherwise the expand
     * action.
     */
    val spanText: SpannableString
        get() = if (expanded) collapseActionSpannable else expandActionSpannable


    val expanded: Boolean
        get() = !collapsed

    init {
        collapseActionColor = ContextCompat.getColor(context, R.color.color_888888)
        expandActionColor = ContextCompat.getColor(context, R.color.color_888888)
        collapsed = true
        // Goes through the setEllipsize override, which forces END whatever is passed.
        ellipsize = TextUtils.TruncateAt.END
        context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView).apply {
            expandableEnable = getBoolean(R.styleable.ExpandableTextView_expandableEnable, true)
            expandAction =
                getString(R.styleable.ExpandableTextView_expandAction) ?: expandAction
            expandActionColor = getColor(R.styleable.ExpandableTextView_expandActionColor, expandActionColor)
            collapseAction =
                getString(R.styleable.ExpandableTextView_collapseAction) ?: collapseAction
            collapseActionColor = getColor(R.styleable.ExpandableTextView_collapseActionColor, collapseActionColor)
            originalText = getString(R.styleable.ExpandableTextView_originalText) ?: originalText
            limitedMaxLines = getInt(R.styleable.ExpandableTextView_limitedMaxLines, limitedMaxLines)
            showQuotationMarks =
                getBoolean(R.styleable.ExpandableTextView_showQuotationMarks, false)
            actionNeedNextLine =
                getBoolean(R.styleable.ExpandableTextView_actionNeedNextLine, false)
            // maxLines is the value the superclass constructor already read from the attributes; a
            // violation throws IllegalStateException.
            check(maxLines == -1 || limitedMaxLines <= maxLines) {
                """
                maxLines ($maxLines) must be greater than or equal to limitedMaxLines ($limitedMaxLines). 
                maxLines can be -1 if there is no upper limit for lineCount.
            """.trimIndent()
            }
            recycle()
        }
        // initView uses the XML values read above, so it must run after them.
        initView()
    }

    private fun initView() {
        if (!expandableEnable) return
        setOnTouchListener(MasonLinkMovementMethod.getInstance())
        // Actions are built before their colors because the color setters add spans to the
        // spannables these calls create.
        setExpandAction(expandAction)
        setCollapseAction(collapseAction)
        setLimitedMaxLines(limitedMaxLines)
        setExpandActionColor(expandActionColor)
        setCollapseActionColor(collapseActionColor)
    }

    /**
     * set expand action about
     * @param action - action label, such as "more"
     * @param selfSign - self action sign label, such as "\n"
     * @param isUnderline - underline
     */
    fun setExpandAction(
        action: String,
        selfSign: String? = null,
        isUnderline: Boolean = false,
    ) {
        // Index 1: the clickable range starts right after the leading ellipsis.
        val actionStartCharIndex = "…".toString().length
        val expandActionTextColors = MasonClickableSpan(
            expandActionColor,
            isUnderline,
            false,
            click = {
                toggle()
            },
        )

        val sign: String
        var charLength = actionStartCharIndex

        // A caller-given sign is left out of the clickable range; the default sign stays inside
        // it. E.g. "…more >>" has length 8 and span 1..8, while selfSign "\n" gives "…\nmore >>"
        // with span 2..9.
        if (selfSign != null) {
            sign = selfSign
            charLength += selfSign.length
        } else {
            sign = if (actionNeedNextLine) "\n" else ""
        }

        expandActionSpannable = if (showQuotationMarks) {
            SpannableString("…\"$sign$action")
        } else {
            SpannableString("…$sign$action")
        }

        expandActionSpannable.setSpan(
            expandActionTextColors, charLength, expandActionSpannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )

        // A label containing ">>" has its last two characters shrunk to 82%; for "…more >>" that
        // is indices 6 to 8.
        if (expandActionSpannable.toString().contains(">>")) {
            val expandSpn = RelativeSizeSpan(0.82f)
            expandActionSpannable.setSpan(
                expandSpn,
                expandActionSpannable.length - 2,
                expandActionSpannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // true, because the action text changed and its layout must be rebuilt.
        updateCollapsedDisplayedText(true)
    }

    /**
     * set collapse action about
     * @param action - action label, such as "collapse"
     * @param isUnderline - underline
     */
    fun setCollapseAction(
        action: String,
        isUnderline: Boolean = false,
    ) {
        val collapseActionTextColors = MasonClickableSpan(
            collapseActionColor,
            isUnderline,
            false,
            click = {
                toggle()
            }
        )
        // The whole label is clickable; an empty label gives an empty spannable that adds nothing
        // visible.
        collapseActionSpannable = SpannableString(action)
        collapseActionSpannable.setSpan(
            collapseActionTextColors,
            0,
            collapseActionSpannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        // false: the expand action layout is unchanged and reused.
        updateCollapsedDisplayedText(false)
    }

    fun setLimitedMaxLines(line: Int) {
        // With maxLines 5, setLimitedMaxLines(6) throws and leaves limitedMaxLines unchanged; with
        // maxLines -1 any value is accepted.
        if (maxLines != -1) {
            check(line <= maxLines) {
                """
                    maxLines ($maxLines) must be greater than or equal to limitedMaxLines ($line). 
                    maxLines can be -1 if there is no upper limit for lineCount.
                """.trimIndent()
            }
        }
        limitedMaxLines = line
        updateCollapsedDisplayedText(false)
    }

    fun setExpandActionColor(color: Int) {
        // The color starts after the ellipsis, so the ellipsis keeps the normal text color.
        val actionStartCharIndex = "…".toString().length
        val foregroundColorSpan = ForegroundColorSpan(color)
        expandActionSpannable.setSpan(
            foregroundColorSpan,
            actionStartCharIndex,
            expandActionSpannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // With quotation marks, the first double quote, placed right after the ellipsis, takes the
        // body text color so it reads as part of the text, not the action.
        if (showQuotationMarks) {
            val expandActionSpannableString = expandActionSpannable.toString()
            val indexOfRightQuotationMark = expandActionSpannableString.indexOf("\"")
            if (indexOfRightQuotationMark >= 0) {
                expandActionSpannable.setSpan(
                    ForegroundColorSpan(currentTextColor),
                    indexOfRightQuotationMark,
                    indexOfRightQuotationMark + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        updateCollapsedDisplayedText(true)
    }

    fun setCollapseActionColor(color: Int) {
        val foregroundColorSpan = ForegroundColorSpan(color)
        collapseActionSpannable.setSpan(
            foregroundColorSpan,
            0,
            collapseActionSpannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        updateCollapsedDisplayedText(false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width left for the text, e.g. 1080 minus start and end compound padding of 48 each gives
        // 984.
        val widthSize = MeasureSpec.getSize(widthMeasureSpec) - compoundPaddingStart - compoundPaddingEnd
        // Skipped while the height animation runs, since each frame changes layoutParams and
        // remeasures and a rebuild would swap the shown text mid-animation. A skipped width is not
        // stored, so the next measure afterwards still sees it as new.
        if (widthSize != oldTextWidth && animator?.isRunning != true) {
            oldTextWidth = widthSize
            // The width is passed explicitly because measuredWidth still holds the previous
            // measurement here.
            updateCollapsedDisplayedText(true, widthSize)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun setMaxLines(maxLines: Int) {
        if (maxLines != -1) {
            // Same rule as setLimitedMaxLines, checked from the other side; -1 means no upper
            // limit.
            check(maxLines >= limitedMaxLines) {
                """
                maxLines ($maxLines) must be greater than or equal to limitedMaxLines ($limitedMaxLines). 
                maxLines can be -1 if there is no upper limit for lineCount.
            """.trimIndent()
            }
        }
        super.setMaxLines(maxLines)
        updateCollapsedDisplayedText(false)
    }

    override fun onDetachedFromWindow() {
        // Cancelling also runs onAnimationEnd, which sets the final text and restores WRAP_CONTENT
        // height.
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Uses the last measured width; before any measure it returns at once.
        updateCollapsedDisplayedText(false)
    }

    override fun setEllipsize(where: TextUtils.TruncateAt?) {
        // Any requested mode is replaced by END.
        super.setEllipsize(TextUtils.TruncateAt.END)
    }

    fun toggle() {
        // A click listener takes over completely; nothing expands or collapses.
        if (clickListener != null) {
            clickListener!!()
            return
        }
        // When the whole text fit, collapsedDisplayedText is originalText itself, so only the flag
        // flips, with no text change or animation.
        if (originalText == collapsedDisplayedText) {
            collapsed = !collapsed
            return
        }

        // The current laid-out height is where the animation starts.
        val heightStart = height
        val builder = SpannableStringBuilder()
        builder.append(originalText)
        if (actionNeedNextLine && !TextUtils.isEmpty(collapseAction)) {
            builder.append("\n")
        }
        builder.append(collapseActionSpannable)
        val finalDisplayedText: CharSequence = builder
        expandDisplayedText = finalDisplayedText
        // The target state's text is set only so it can be measured; onAnimationStart then
        // replaces it with the full text.
        text = if (collapsed) finalDisplayedText else collapsedDisplayedText
        // Exact current width with unbounded height yields the height the target text needs.
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED),
        )
        val heightEnd = measuredHeight
        animator?.cancel()
        val valueAnimator =
            ValueAnimator.ofInt(heightStart, heightEnd).apply {
                interpolator = FastOutSlowInInterpolator()
                // Two milliseconds per pixel of height change, capped at 300: a 60 px change gives
                // 120 ms, a 400 px change gives 300 ms.
                duration = (abs(heightEnd - heightStart) * 2L).coerceAtMost(300L)
                // Each frame writes the animated value into the layout params' height, which
                // requests a new layout.
                addUpdateListener { value: ValueAnimator ->
                    layoutParams =
                        layoutParams.apply { height = value.animatedValue as Int }
                }
            }
        valueAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                // The flag flips when the animation starts, so it already names the target state
                // while the height moves.
                collapsed = !collapsed
                // The full text stays visible while the height animates
                text = expandDisplayedText
                // Fires only when expanding, never on collapse.
                if (!collapsed) {
                    expandedListener?.invoke()
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // Collapsing ends on the cut text; expanding keeps the full text.
                text = if (collapsed) collapsedDisplayedText else expandDisplayedText
                // WRAP_CONTENT returns the height to normal measuring after the fixed per-frame
                // heights.
                layoutParams = layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
            }
        })
        valueAnimator.start()
        animator = valueAnimator
    }

    private fun resolveDisplayedText(staticLayout: StaticLayout): CharSequence {
        val staticLayoutText = staticLayout.text
        // When the layout's text reads the same as originalText, the text is taken as uncut and
        // originalText itself is returned, which callers detect by equality.
        if (staticLayoutText.toString() != originalText.toString()) {
            var maxWidth = 0
            val lineCount = staticLayout.lineCount
            // Sums all line widths into one budget, e.g. lines of 300, 280 and 250 px give 830 px.
            for (i in 0 until lineCount) {
                maxWidth += staticLayout.getLineWidth(i).toInt()
            }
            // Ellipsizes originalText as a single line into that budget, so the result ends in an
            // ellipsis where the cut falls.
            val ellipsized = TextUtils.ellipsize(originalText, paint, maxWidth.toFloat(), TextUtils.TruncateAt.END);

            val i = ellipsized.lastIndexOf('…')
            // An empty result means nothing fits, so only the expand action is shown.
            if (ellipsized == "") return expandActionStaticLayout!!.text
            // No ellipsis means the text fit the budget; the layout's own text is used.
            if (i == -1) return staticLayoutText
            // The ellipsis is swapped for the expand action text, which brings its own leading
            // ellipsis.
            var ellipsizedText = SpannableStringBuilder()
                .append(ellipsized)
                .replace(i, i + 1, expandActionStaticLayout!!.text)
            // The spliced action can push the text past the line limit, so characters before it
            // are trimmed.
            ellipsizedText = ellipsizedText
                .maybeRemoveEndingCharacters(staticLayout)
            return ellipsizedText
        } else {
            return originalText
        }
    }

    private fun SpannableStringBuilder.maybeRemoveEndingCharacters(staticLayout: StaticLayout): SpannableStringBuilder {
        // A DynamicLayout over this builder reflows as characters are deleted, using the same
        // width and spacing as the static layout.
        val dynamicLayout =
            if (SDK_INT < Build.VERSION_CODES.P) {
                DynamicLayout(
                    this,
                    this,
                    paint,
                    staticLayout.width,
                    Layout.Alignment.ALIGN_NORMAL,
                    lineSpacingMultiplier,
                    lineSpacingExtra,
                    false,
                )
            } else {
                DynamicLayout.Builder.obtain(this, paint, staticLayout.width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setIncludePad(false)
                    .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
                    .build()
            }
        // Starts at the character just before the action; if the action text is not found, the
        // index is negative and nothing is deleted.
        var indexOfEllipsize = this.indexOf(expandActionStaticLayout!!.text.toString()) - 1
        val actionNeedNextLine = if (actionNeedNextLine) 1 else 0
        while (indexOfEllipsize >= 0 && dynamicLayout.lineCount > limitedMaxLines + actionNeedNextLine) {
            this.delete(indexOfEllipsize, indexOfEllipsize + 1)
            indexOfEllipsize--
        }
        return this
    }

    /**
     * Rebuilds both derived strings and shows the one for the current state; callers pass
     * textWidth when measuredWidth is stale.
     */
    private fun updateCollapsedDisplayedText(
        ctaChanged: Boolean,
        textWidth: Int = measuredWidth - compoundPaddingStart - compoundPaddingEnd,
    ) {
        if (!expandableEnable) return
        // Before the first measure the width is not positive, so nothing is built yet.
        if (textWidth <= 0) return

        // Lay out the original text limited to limitedMaxLines
        val originalTextStaticLayout = getStaticLayout(
            targetMaxLines = limitedMaxLines,
            text = originalText,
            textWidth = textWidth
        )
        // Lay out the call to action to be used for all measurements
        if (ctaChanged) {
            // Rebuilt only when the action or the width changed; otherwise the previous layout is
            // reused.
            expandActionStaticLayout = getStaticLayout(
                targetMaxLines = 1 + (if (actionNeedNextLine) 1 else 0),
                text = expandActionSpannable,
                textWidth = textWidth,
            )
        }
        collapsedDisplayedText = resolveDisplayedText(
            staticLayout = originalTextStaticLayout
        )

        // When the whole original text fits, no collapse action is appended
        val isDisplayingExpanded = collapsedDisplayedText == originalText
        val builder = SpannableStringBuilder()
        builder.append(originalText)
        // The collapse action goes on only while expanded and only when the text was actually cut.
        if (collapsed.not() && isDisplayingExpanded.not()) {
            if (actionNeedNextLine && !TextUtils.isEmpty(collapseAction)) {
                builder.append("\n")
            }
            builder.append(collapseActionSpannable)
        }

        val finalDisplayedText: CharSequence = builder
        expandDisplayedText = finalDisplayedText
        text = if (collapsed) collapsedDisplayedText else finalDisplayedText
    }

    /**
     * Uses the view's paint and line spacing without extra font padding, so line counts match the
     * DynamicLayout used for trimming; width is floored at 0.
     */
    private fun getStaticLayout(
        targetMaxLines: Int,
        text: CharSequence,
        textWidth: Int,
    ): StaticLayout = StaticLayout.Builder
        .obtain(text, 0, text.length, paint, textWidth.coerceAtLeast(0))
        .setIncludePad(false)
        .setEllipsize(TextUtils.TruncateAt.END)
        .setMaxLines(targetMaxLines)
        .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
        .build()

    /**
     * Every tap on an action span and every toggle call then runs this listener instead.
     */
    fun setClickListener(listener: () -> Unit) {
        clickListener = listener
    }

    /**
     * Called each time an expand animation starts.
     */
    fun setExpandedListener(listener: () -> Unit) {
        expandedListener = listener
    }

}
