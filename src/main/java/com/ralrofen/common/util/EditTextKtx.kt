/*
 * Builds a counter row for an EditText and keeps it in step with typing. The row is a
 * ConstraintLayout holding a minimum-length tip, a location tip and a count/max label.
 * Construction first runs mConfig on config, then lays out the row, then installs input filters
 * and a TextWatcher. Each text change passes through onChange and drops a trailing marker string.
 * It then refreshes the row and tells onSuccess whether the input counts as a valid edit. Every
 * setting is read from the shared config, so mConfig must fill it before anything else reads it.
 */
package com.ralrofen.common.util

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.ralrofen.common.R
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible

class EditTextKtx(
  private val context: Context,
  private val editText: EditText,
  private val mConfig: ((CountConfig) -> Unit)? = null,
  private val onChange: ((text: Editable?) -> Boolean)? = null,
  private val onSuccess: ((Boolean) -> Unit)? = null
) {
  companion object {
    private const val EMOJI_STR = "emojiStr"
  }

  private val tvTips: TextView = TextView(context)
  private val tvLocationTips: TextView = TextView(context)
  private val tvTextCount: TextView = TextView(context)

  /**
   * Row that holds the three labels; this class builds it but never adds it to a parent.
   */
  val countView: ConstraintLayout = ConstraintLayout(context)

  /**
   * Filled by mConfig during init. Later changes still reach the checks that updateCountTips reads
   * on every call, such as minCount and alwaysShow, but not the filters, padding or text size
   * already applied.
   */
  val config = CountConfig()

  private val warnColor: Int by lazy { context.color(R.color.warn_red_color) }
  private val normalColor: Int by lazy {
    // A positive textColor is taken as a color resource id, and 0 or less falls back to
    // text_theme; because it is lazy, it is read only after mConfig has run.
    val defColor = if (config.textColor > 0) config.textColor else R.color.text_theme
    context.color(defColor)
  }

  init {
    // initView must run first, since it applies mConfig and initText builds its filters from
    // config.
    initView()
    initText()
  }

  @SuppressLint("ClickableViewAccessibility")
  private fun initView() {
    mConfig?.invoke(config)

    val params = ConstraintLayout.LayoutParams(
      ConstraintLayout.LayoutParams.MATCH_PARENT,
      ConstraintLayout.LayoutParams.WRAP_CONTENT
    )

    tvTips.textSize = config.textSize
    tvLocationTips.textSize = config.textSize
    tvTextCount.textSize = config.textSize

    countView.apply {
      id = View.generateViewId()
      layoutParams = params
      setPadding(config.padding.left, config.padding.top, config.padding.right, config.padding.bottom)
      // Only the tip needs an id, because the location tip is constrained to its end; when the tip
      // is gone, ConstraintLayout collapses it at the start.
      tvTips.id = View.generateViewId()
      addView(tvTips)
      addView(tvLocationTips)
      addView(tvTextCount)

      (tvTips.layoutParams as ConstraintLayout.LayoutParams).apply {
        // The tip is pinned to the start and the location tip follows it. The counter is pinned to
        // the end.
        startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
      }
      (tvTextCount.layoutParams as ConstraintLayout.LayoutParams).apply {
        endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
      }

      (tvLocationTips.layoutParams as ConstraintLayout.LayoutParams).apply {
        startToEnd = tvTips.id
        topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
      }
    }

    // With startHidden, initText hides the row after this call. The first text change shows it
    // again.
    updateCountTips()
  }

  private fun initText() {
    // Snapshot of the starting text. If the start was "Bob", typing a trailing space trims back to
    // "Bob", so onSuccess gets false.
    val oldContent = editText.text.toString()
    val inputArray = arrayListOf<InputFilter>().apply {
      // The filter limit is maxCount plus maxCountOffset, while the counter label shows maxCount
      // as the maximum.
      add(LengthInputFilter(config.maxCount + config.maxCountOffset))
      if (config.filterEmoji)
        add(EmojiInputFilter())
      addAll(config.otherFilter)
    }
    tvTips.includeFontPadding = false
    tvLocationTips.includeFontPadding = false
    tvTextCount.includeFontPadding = false
    // Assigning filters replaces any the EditText already had.
    editText.filters = inputArray.toTypedArray()
    editText.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
      }

      override fun afterTextChanged(s: Editable?) {
        // A false from onChange stops all handling of this change; a missing callback lets it
        // proceed.
        if (onChange?.invoke(s) != false) {
          // Deleting the marker edits the Editable again and re-enters afterTextChanged, so the
          // counter and onSuccess are updated on that second pass.
          if (s?.endsWith(EMOJI_STR) == true)
            editText.text.replace(s.length - EMOJI_STR.length, s.length, "")
          else {
            updateCountTips()
            val isSuccess = s?.trim().toString().run {
              // Valid only if changed and long enough: with minCount 2, "a" gives false and "ab"
              // gives true.
              this != oldContent && length >= config.minCount
            }
            onSuccess?.invoke(isSuccess)
          }
        }
      }
    })
    if (config.startHidden)
      countView.gone()
  }

  private fun updateCountTips() {
    // With no minimum and no alwaysShow, the row stays hidden and nothing else is updated.
    if (config.minCount <= 0 && !config.alwaysShow) {
      countView.gone()
      return
    }
    val textLen = editText.text.length
    // The minimum is checked against the trimmed length, while the counter shows the raw length
    // including spaces.
    val trimTextLen = editText.text.trim().length
    run tips@{
      // Whitespace-only text shows the tip only with emptyContentShowError, and empty text never
      // does because textLen must be above 0. With minCount 3, "  a " has length 4 and trimmed
      // length 1, so the tip appears and the counter reads 4 over the maximum.
      if (config.emptyContentShowError || editText.text.trim().isNotEmpty()) {
        if (trimTextLen < config.minCount && textLen > 0) {
          tvTips.visible()

          val tipString = if (config.minCount <= 1)
            R.string.edit_profile_single_min_char_tip
          else
            R.string.edit_profile_min_char_tip
          tvTips.text = string(tipString, config.minCount)
          tvTips.setTextColor(warnColor)
          tvTextCount.text = "${textLen.formatter()}/${config.maxCount.formatter()}"
          tvTextCount.setTextColor(normalColor)
          // Leaves only the tips block; the font, visibility and location-tip steps below still
          // run.
          return@tips
        }
      }
      tvTips.gone()
      tvTextCount.text = "${textLen.formatter()}/${config.maxCount.formatter()}"
      tvTextCount.setTextColor(normalColor)
    }
    tvTextCount.typeface = ResourcesCompat.getFont(BaseApplication.gContext, com.ralrofen.libs.R.font.hind_medium)
    // Undoes the gone() from initText on the first update that gets this far.
    if (config.startHidden) {
      if (countView.visibility == View.GONE) {
        countView.visible()
      }
    }

    tvLocationTips.visible(config.alwaysShowLocationTip)
    tvLocationTips.text = string(R.string.companion_location_detail)
    tvLocationTips.setTextColor(normalColor)
  }
}
