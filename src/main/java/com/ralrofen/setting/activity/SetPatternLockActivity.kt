/*
 * Runs a two-step setup for an unlock pattern. The user draws a pattern of at least four cells,
 * then draws it again to confirm, and only a matching pair is saved. Finished strokes arrive in
 * the LockPatternView listener, which moves currentState between the companion constants.
 * updateStateUI then sets the prompt text and colour, the clear button and a 3x3 preview grid for
 * that state. mChosenPattern holds the first drawing and is read by the listener, the preview
 * helpers and the save step.
 */
package com.ralrofen.setting.activity

import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.ShowPatternItem
import com.ralrofen.common.router.go
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.LockPatternView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.setting.R
import com.ralrofen.setting.adapter.ShowPatternAdapter

class SetPatternLockActivity : BaseActivity() {

    /**
     * The states form one cycle: START or CHOICE_TOO_SHORT accept a first drawing,
     * FIRST_CHOICE_VALID is passed straight through to NEED_TO_CONFIRM, CONFIRM_WRONG falls back
     * to START inside updateStateUI, and CHOICE_CONFIRMED ends the screen.
     */
    companion object {
        /**
         * 状态0 STATE_START 开始提示去划解锁图案
         */
        const val STATE_START = 0

        /**
         * 状态1 STATE_CHOICE_TOO_SHORT 如果绘制的连接少于4个点，提醒重试
         */
        const val STATE_CHOICE_TOO_SHORT = 1

        /**
         * 状态2 STATE_FIRST_CHOICE_VALID 原始图案已经被接受，现在请求图案确认
         */
        const val STATE_FIRST_CHOICE_VALID = 2

        /**
         * 状态3 STATE_NEED_TO_CONFIRM 等待用户确认原始图案，此时显示的清除图案
         */
        const val STATE_NEED_TO_CONFIRM = 3

        /**
         * 状态4 STATE_CONFIRM_WRONG 用户的原始图案和确认图案不相等，请求再次绘制原始图案
         */
        const val STATE_CONFIRM_WRONG = 4

        /**
         * 状态5 STATE_CHOICE_CONFIRMED 图案选择和确认匹配
         */
        const val STATE_CHOICE_CONFIRMED = 5
    }

    private val tvPrompt: TextView by bind(R.id.tvPrompt)
    private val mLockPatternView: LockPatternView by bind(com.ralrofen.common.R.id.mLockPatternView)
    private val rvShowPattern: RecyclerView by bind(R.id.rvShowPattern)
    private val btnCleanPattern: TextView by bind(R.id.btnCleanPattern)

    //当前状态
    private var currentState = STATE_START
    //记住用户选择的图案
    private var mChosenPattern = mutableListOf<LockPatternView.Cell>()
    //是否打开主页面
    private var isNeedOpenMain: Boolean = false
    //是否是注册
    private var isFromRegister: Boolean = false

    /**
     * Nine preview items, one per cell of the 3x3 grid, indexed as row * 3 + column; they are
     * changed in place and the adapter is then told to redraw.
     */
    private val patternItemsList = mutableListOf<ShowPatternItem>()
    private lateinit var mShowPatternAdapter: ShowPatternAdapter

    override fun getLayoutId(): Int = R.layout.activity_set_pattern_lock

    override fun initView() {
        // Both extras default to false, so without them a confirmed pattern just finishes this
        // screen.
        isNeedOpenMain = intent.getBooleanExtra("is_open_main", false)
        isFromRegister = intent.getBooleanExtra("key_from_register", false)

        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center("", com.ralrofen.common.R.color.text_theme).apply {
            isAllCaps = true
            setText(com.ralrofen.common.R.string.label_set_pattern_lock)
        }

        initLockPatternView()
        initShowPatternList()
        initListener()
    }

    private fun initListener() {

        btnCleanPattern.click {
            mLockPatternView.clearPattern()
            currentState = STATE_START
            updateStateUI()
            // Must run after updateStateUI, because the START branch calls clearPreviewViews,
            // which needs the old cells still in mChosenPattern to know which preview items to
            // unselect.
            mChosenPattern.clear()
        }
    }

    private fun initShowPatternList() {
        patternItemsList.clear()
        // 0..8 is inclusive, giving nine items to fill the three-column grid.
        for (i in 0..8) {
            patternItemsList.add(ShowPatternItem(false))
        }
        mShowPatternAdapter = ShowPatternAdapter(patternItemsList)
        rvShowPattern.adapter = mShowPatternAdapter
        rvShowPattern.layoutManager = GridLayoutManager(rvShowPattern.context, 3)
        rvShowPattern.addGridItemDecoration(6.dp2Px())
    }

    private fun initLockPatternView() {
        mLockPatternView.setOnPatternListener(object : LockPatternView.OnPatternListener {
            override fun onPatternStart() {}

            override fun onPatternCleared() {}

            override fun onPatternCellAdded(pattern: List<LockPatternView.Cell>?) {}

            override fun onPatternDetected(pattern: List<LockPatternView.Cell>?) {
                if (pattern == null) return
                // CONFIRM_WRONG is reset to START inside updateStateUI, so after a wrong
                // confirmation the next drawing is normally handled as a new first choice.
                if (currentState == STATE_NEED_TO_CONFIRM || currentState == STATE_CONFIRM_WRONG) {
                    // List equality is order-sensitive, so the same cells drawn in reverse order
                    // count as a mismatch.
                    currentState = if (mChosenPattern == pattern) {
                        STATE_CHOICE_CONFIRMED
                    } else STATE_CONFIRM_WRONG
                    updateStateUI()
                    return
                }
                if (currentState == STATE_START || currentState == STATE_CHOICE_TOO_SHORT) {
                    // A stroke of fewer than four cells, e.g. three, is rejected and leaves
                    // mChosenPattern unchanged.
                    if (pattern.size < 4) {
                        //绘制的连接少于4个点
                        currentState = STATE_CHOICE_TOO_SHORT
                        updateStateUI()
                    } else {
                        // Clearing before addAll drops any earlier first drawing, so the list
                        // holds only the cells of the latest accepted stroke.
                        mChosenPattern.clear()
                        mChosenPattern.addAll(pattern)
                        currentState = STATE_FIRST_CHOICE_VALID
                        updateStateUI()
                    }
                    return
                }

                if (currentState == STATE_FIRST_CHOICE_VALID) {
                    currentState = STATE_NEED_TO_CONFIRM
                    updateStateUI()
                    return
                }

            }


        })
        mLockPatternView.isTactileFeedbackEnabled = true
    }

    /**
     * 更新ui，根据当前状态应该显示对应的ui
     */
    private fun updateStateUI() {
        when (currentState) {
            //开始状态
            STATE_START -> {
                tvPrompt.text = string(com.ralrofen.common.R.string.tips_draw_pattern)
                tvPrompt.setTextColor(color(com.ralrofen.common.R.color.text_theme))
                mLockPatternView.clearPattern()
                btnCleanPattern.invisible()
                clearPreviewViews()
            }
            //不足最短长度
            STATE_CHOICE_TOO_SHORT -> {
                tvPrompt.text = string(com.ralrofen.common.R.string.tips_pattern_too_short)
                tvPrompt.setTextColor(color(com.ralrofen.common.R.color.lock_pattern_prompt_text_color_warn))
                mLockPatternView.displayMode = LockPatternView.DisplayMode.Wrong
                // Removing any pending clear first keeps a single 2000 ms timer, so quick short
                // drawings do not stack clears. The state stays CHOICE_TOO_SHORT, and the next
                // drawing is again treated as a first choice.
                mClearPatternHandler.removeCallbacks(mClearPatternRunnable)
                mClearPatternHandler.postDelayed(mClearPatternRunnable, 2000L)
            }
            //确认图案
            STATE_FIRST_CHOICE_VALID -> {
                // This state has no UI of its own. It is switched to NEED_TO_CONFIRM, and
                // updateStateUI recurses once to draw that state.
                currentState = STATE_NEED_TO_CONFIRM
                updateStateUI()
            }
            //再次确认图案
            STATE_NEED_TO_CONFIRM -> {
                tvPrompt.text = string(com.ralrofen.common.R.string.tips_draw_pattern_again)
                tvPrompt.setTextColor(color(com.ralrofen.common.R.color.text_theme))
                btnCleanPattern.visible()
                // The preview is filled before the pattern view is cleared, so the small grid
                // keeps showing the first drawing while the user redraws it.
                updatePreviewViews()
                mLockPatternView.clearPattern()
            }
            //确认错误
            STATE_CONFIRM_WRONG -> {
                // The warning text stays on screen after currentState is reset to START, because
                // the START branch is not run here.
                tvPrompt.text = string(com.ralrofen.common.R.string.tips_unlock_pattern_wrong)
                tvPrompt.setTextColor(color(com.ralrofen.common.R.color.lock_pattern_prompt_text_color_warn))
                currentState = STATE_START
                mLockPatternView.clearPattern()
                btnCleanPattern.invisible()
                clearPreviewViews()
            }
            //图案匹配
            STATE_CHOICE_CONFIRMED -> {
                saveChosenPatternAndFinish()
            }
        }
    }

    private fun saveChosenPatternAndFinish() {
        LockPatternUtils(this).saveLockPattern(mChosenPattern)
        ToastUtils.textToast(
            com.ralrofen.common.R.string.tips_pattern_set_successful,
            level = ToastUtils.TOAST_LEVEL_SUCCESS
        )
        if (isNeedOpenMain) {
            // Routes to /main/mainTab with no transition animation and passes isFromRegister on
            // under key_from_register; finish is handed to go as a callback.
            go("/main/mainTab", this, { finish() }) {
                withTransition(0, 0)
                withBoolean("key_from_register", isFromRegister)
            }
        } else {
            finish()
        }
    }

    private fun updatePreviewViews() {
        for (cell in mChosenPattern) {
            // Maps a cell to its preview slot, e.g. row 2, column 1 gives 2 * 3 + 1 = 7. This
            // relies on row and column being in 0..2, since the list only has indexes 0..8.
            patternItemsList[cell.row * 3 + cell.column].isSelect = true
        }
        mShowPatternAdapter.notifyDataSetChanged()
    }

    private fun clearPreviewViews() {
        // Only the cells still in mChosenPattern are unselected, so callers must run this before
        // that list is cleared or replaced.
        for (cell in mChosenPattern) {
            patternItemsList[cell.row * 3 + cell.column].isSelect = false
        }
        mShowPatternAdapter.notifyDataSetChanged()
    }

    /**
     * Created on first use by the too-short branch and used there to run mClearPatternRunnable
     * after the delay.
     */
    private val mClearPatternHandler by lazy { LifecycleHandler(this) }

    private val mClearPatternRunnable by lazy {
        Runnable {
            // Only the drawing is cleared; currentState and the prompt text stay as they were.
            mLockPatternView.clearPattern()
        }
    }

}
