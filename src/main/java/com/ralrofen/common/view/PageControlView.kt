/*
 * Builds a horizontal pager row inside a LinearLayout: a previous arrow, numbered page buttons,
 * optional first and last buttons with "..." gaps, and a next arrow. setTotalPage only stores the
 * total, so callers then call initPageComposite or setPage. Those copy the total into maxPage,
 * compute the window of numbers in setBtnGroup, rebuild every child in createAllView, and then
 * highlight the current page and enable or grey the arrows. Clicks go through onClick, which
 * updates curPage, notifies the OnPageChangeListener and rebuilds the row. curPage, firstButton
 * and lastButton are shared mutable state that each rebuild recomputes.
 */
package com.ralrofen.common.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.R

/**
 * 分页控件
 */
class PageControlView : LinearLayout, View.OnClickListener {
    /**
     * Mirrors totalCount once initPageComposite has run; setBtnGroup and the forward clamps in
     * onClick read it.
     */
    private var maxPage: Int = 1 //页数
    /**
     * Holds the first number of the window for the current build; the loop in createAllView
     * increments it, so it and lastButton are only meaningful between setBtnGroup and the end of
     * createAllView.
     */
    private var firstButton: Int = 0
    private var lastButton: Int = 0
    var totalCount: Int = 0
    /**
     * Recreated on every rebuild, so onClick's identity checks compare against the arrows
     * currently in the row.
     */
    var upPage: ImageView? = null
    var downPage: ImageView? = null
    private var curPage: Int = 1  // 默认为第一页
    /**
     * Size of a page block in setBtnGroup, and the page total above which the first and last
     * buttons and the gaps can appear.
     */
    private val buttonCount: Int = 5
    // 默认空实现
    private var mPageChangeLinstener: OnPageChangeListener? = object : OnPageChangeListener {
        override fun pageChanged(pageControl: PageControlView, numPerPage: Int) {
        }
    }

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs, defStyle
    ) {
        setBackgroundResource(R.color.transparent) // LinearLayout背景
    }

    /**
     * Resets state and highlights page 1 among the existing children only; buttons for the new
     * total appear once initPageComposite runs.
     */
    fun setTotalPage(tCount: Int) {
        curPage = 1
        totalCount = tCount
        setSelectView(1)
    }

    /**
     * 创建页码按钮
     *
     * @return
     */
    private fun createView(): TextView {
        val textView = TextView(context)
        textView.setBackgroundResource(R.drawable.bg_advice_page_uncheck)
        textView.setPadding(dip2px(5f), 0, dip2px(5f), 0)
        textView.gravity = Gravity.CENTER
        // A fixed 30dp height with a 30dp minimum width keeps short numbers square while longer
        // numbers widen the button.
        val params = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            dip2px(30f)
        )
        textView.minWidth = dip2px(30f) // 设置最小宽度
        params.setMargins(0, 0, dip2px(5f), 0)
        textView.layoutParams = params
        return textView
    }

    private fun createImageView(): ImageView {
        // 创建箭头按钮
        val imageView = ImageView(context)
        imageView.setBackgroundResource(R.drawable.bg_advice_page_uncheck)
        imageView.setPadding(dip2px(8f), dip2px(7f), dip2px(8f), dip2px(7f))
        val params = LayoutParams(
            dip2px(40f),
            dip2px(30f)
        )
        params.setMargins(0, 0, dip2px(5f), 0)
        imageView.layoutParams = params
        return imageView
    }

    /**
     * 给分页控件添加数字
     *
     * @param num
     */
    private fun createView(num: Int) {
        val textView = createView()
        textView.text = "" + num
        // setSelectView and onClick parse this Int tag back into the page number; children without
        // a tag are never treated as page buttons.
        textView.tag = num
        textView.setOnClickListener(this)
        addView(textView)
    }

    /**
     * 创建上一页
     */
    private fun createPrevious() {
        upPage = createImageView()
        upPage!!.setImageResource(R.drawable.advice_arrow_left)
        upPage!!.setOnClickListener(this)
        addView(upPage, 0)
    }

    /**
     * 创建下一页
     */
    private fun createNext() {
        downPage = createImageView()
        downPage!!.setImageResource(R.drawable.advice_arrow_right)
        downPage!!.setOnClickListener(this)
        addView(downPage)
    }

    /**
     * 创建第一页
     */
    private fun first() {
        val textView = createView()
        textView.text = "1"
        // Tagged with the String "1" rather than an Int; both parse the same through
        // toString().toInt().
        textView.tag = "1"
        textView.setOnClickListener(this)
        addView(textView)
    }

    /**
     * 创建最后一页
     */
    private fun last() {
        val textView = createView()
        textView.text = totalCount.toString()
        textView.tag = totalCount.toString()
        // This grey is overwritten by setSelectView when the row is highlighted after a rebuild.
        textView.setTextColor(resources.getColor(R.color.color_DDDDDD))
        textView.setOnClickListener(this)
        addView(textView)
    }

    /**
     * 创建间隔的...
     */
    private fun middleView() {
        val textView = TextView(context)
        textView.text = "..."
        textView.setPadding(dip2px(0f), 0, dip2px(5f), 0)
        textView.gravity = Gravity.CENTER_HORIZONTAL
        // Has no tag, so a click on a gap falls through every onClick branch and changes nothing.
        textView.setOnClickListener(this)
        addView(textView)
    }

    /**
     * 计算中间按钮的起止页码
     */
    private fun setBtnGroup() {
        // With fewer than five pages, all of them are shown. Otherwise the block of five that
        // contains curPage is picked: curPage 7 gives mid 1 and 6..10, while curPage 10 gives
        // firstButton 11, which is past curPage, so it steps back to 6..10. lastButton is then
        // capped, so 8 pages with curPage 7 give 6..8.
        if (maxPage / buttonCount == 0) {
            firstButton = 1
            lastButton = maxPage
        } else {
            val mid = curPage / buttonCount
            firstButton = mid * buttonCount + 1 //第一个按钮数字
            if (firstButton > curPage) {
                firstButton = (mid - 1) * buttonCount + 1
            }
            lastButton = firstButton - 1 + buttonCount
            if (lastButton > maxPage && lastButton > 1) {
                lastButton = maxPage
            }
        }
    }

    /**
     * 创建整个分页控件
     */
    private fun createAllView() {
        setBtnGroup()
        // Every child, arrows included, is rebuilt from scratch on each call.
        this!!.removeAllViews() // 清除以前的布局
        setPadding(
            dip2px(10f), dip2px(0f), dip2px(10f), dip2px(0f)
        )
        createPrevious()

        // 显示当前页的前一页和后一页
        if (firstButton >= buttonCount || curPage == buttonCount) {
            // Past the first block (or exactly on page 5) with more than five pages, the window
            // shrinks to curPage and its two neighbours. With totalCount 20 and curPage 7, 6..10
            // becomes 6..8 and the row reads < 1 ... 6 7 8 ... 20 >.
            if (totalCount > buttonCount) {
                firstButton = curPage - 1
                lastButton = curPage + 1
            }
        }

        // Page 1 and a gap are added only when the window does not start at 1, so curPage 3 of 20
        // renders < 1 2 3 4 5 ... 20 >.
        if (firstButton > 1 && totalCount > buttonCount) {
            first()
            middleView()
        }

        // The totalCount bound matters when the window reaches past the last page: curPage 20 of
        // 20 gives 19..21, so only 19 and 20 are drawn and no trailing gap follows.
        while (firstButton <= lastButton && firstButton <= totalCount) {
            createView(firstButton)
            firstButton++
        }

        if (lastButton < totalCount) {
            middleView()
            last()
        }
        createNext()
    }

    override fun onClick(view: View) {
        if (mPageChangeLinstener == null) {
            return
        }
        // TextViews are checked first. A hint of U or D steps back or forward, text "1" jumps to
        // the first page, and text equal to totalCount jumps to the last. Each of these branches
        // selects, notifies, rebuilds and returns.
        if (view is TextView) {
            val str = view.text.toString()
            val str2 = if (!TextUtils.isEmpty(view.hint)) view.hint.toString() else ""
            if (str2.equals("U", ignoreCase = true)) {
                curPage -= 1
                curPage = if (curPage < 1) 1 else curPage
                setSelectView(curPage)
                mPageChangeLinstener!!.pageChanged(this, curPage)
                initPageComposite()
                return
            } else if (str2.equals("D", ignoreCase = true)) {
                curPage += 1
                curPage = if (curPage > maxPage) maxPage else curPage
                setSelectView(curPage)
                mPageChangeLinstener!!.pageChanged(this, curPage)
                initPageComposite()
                return
            } else if (str.equals("1", ignoreCase = true)) {
                curPage = 1
                setSelectView(curPage)
                mPageChangeLinstener!!.pageChanged(this, curPage)
                initPageComposite()
                return
            } else if (str.equals(totalCount.toString(), ignoreCase = true)) {
                curPage = totalCount
                setSelectView(curPage)
                mPageChangeLinstener!!.pageChanged(this, curPage)
                initPageComposite()
                return
            }
        } else if (view is ImageView) {
            // The arrows are matched by identity, not by tag.
            if (view === upPage) {
                curPage -= 1
                curPage = if (curPage < 1) 1 else curPage
                setSelectView(curPage)
                mPageChangeLinstener!!.pageChanged(this, curPage)
                initPageComposite()
                return
            } else if (view === downPage) {
                curPage += 1
                curPage = if (curPage > maxPage) maxPage else curPage
                setSelectView(curPage)
                mPageChangeLinstener!!.pageChanged(this, curPage)
                initPageComposite()
            }
        }
        // Reached by the other numbered buttons, and also by the next arrow, which has no return
        // but no tag either. Here the listener is called before the selection is updated, the
        // reverse of the branches above.
        if (view.tag != null) {
            curPage = view.tag.toString().toInt()
            mPageChangeLinstener!!.pageChanged(this, curPage)
            setSelectView(curPage)
            initPageComposite() // 刷新
        }
    }

    /**
     * 设置选中
     *
     * @param n
     */
    private fun setSelectView(n: Int) {
        val vRow = this
        val count = vRow.childCount
        var i = 0
        while (i < count) {
            val tView = vRow.getChildAt(i)
            // Arrows and gaps carry no tag and are skipped; each tagged button gets either the
            // selected or the unselected look, so only buttons whose tag equals n stay
            // highlighted.
            if (tView.tag == null) {
                i++
                continue
            }
            if (tView.tag.toString().toInt() == n) {
                tView.isSelected = true
                if (tView is TextView)
                    tView.setTextColor(resources.getColor(R.color.white))
                tView.setBackgroundResource(R.drawable.bg_advice_page)
            } else {
                tView.isSelected = false
                if (tView is TextView)
                    tView.setTextColor(resources.getColor(R.color.color_DDDDDD))
                tView.setBackgroundResource(R.drawable.bg_advice_page_uncheck)
            }
            i++
        }
    }

    fun initPageComposite() {
        val page = maxPage
        maxPage = totalCount
        if (maxPage % 1 != 0) {
            maxPage++
        }
        // Since curPage is 1 or more in normal use, this rebuilds on practically every call.
        if (page != maxPage || curPage >= 1) {
            //重新分页
            createAllView()
        }
        // Zero pages leave an empty row. Otherwise the arrows just built by createAllView exist
        // for setActionStatus, which dereferences them.
        if (maxPage == 0) {
            removeAllViews()

        }else{
            setSelectView(curPage)
            setActionStatus(curPage)
            changeButtonStatus(curPage)
        }
    }

    private fun setActionStatus(curPage: Int) {
        // Previous is enabled from page 2 on, and next while pages remain after curPage; curPage
        // 20 of 20 disables next.
        upPage!!.isEnabled = curPage > 1
        downPage!!.isEnabled = totalCount > curPage
    }

    fun setPageChangeListener(pageChangeListener: OnPageChangeListener?) {
        mPageChangeLinstener = pageChangeListener
    }

    private fun dip2px(dpValue: Float): Int {
        // Rounds to the nearest pixel: 5dp at density 2.75 is 13.75 + 0.5, truncated to 14.
        val scale = resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    fun setPage(page:Int) {
        curPage = page
        setSelectView(curPage)
        initPageComposite()
    }

    fun changeButtonStatus(numPerPage:Int) {
        if (upPage != null) {
            // Swaps to grey icons when the argument is 1 or equals totalCount, independent of the
            // enabled state set in setActionStatus.
            upPage!!.setImageResource(if (numPerPage == 1)  R.drawable.advice_arrow_left_gray else R.drawable.advice_arrow_left)
        }
        if(downPage != null)
        {
            downPage!!.setImageResource(if (numPerPage == totalCount) R.drawable.advice_arrow_right_gray else R.drawable.advice_arrow_right)
        }
    }

    /**
     * 页数改变监听器
     */
    interface OnPageChangeListener {
        fun pageChanged(pageControl: PageControlView, numPerPage: Int)
    }
}
