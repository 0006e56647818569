/*
 * Shows a help screen of expandable question-and-answer rows loaded from the server, with a local
 * text filter and an optional sliding live-support button. initView wires up the list, the search
 * box and the button. httpRequest then fills dataList and the adapter, and as results arrive it
 * puts a loading, error or search-empty view into the adapter's empty slot. Each QuestionNode owns
 * one AnswerNode child, and FaqAdapter maps the two node types to QuestionProvider and
 * AnswerProvider, which bind them. Answer rows turn certain resource phrases into tappable spans,
 * then pass through interceptHyperLink, which replaces web links with spans that start a VIEW
 * intent.
 */
package com.ralrofen.setting.fragment

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.FaqEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.setting.R as SettingR

class FaqFragment : BaseSettingFragment() {

    private val rvList by bind<RecyclerView>(SettingR.id.rv_list)
    private val tvFeedback by bind<View>(SettingR.id.tvFeedback)
    private val lnlSearch by bind<View>(SettingR.id.lnlSearch)
    private val etSearch by bind<EditText>(SettingR.id.etSearch)
    private val ivClose by bind<ImageView>(SettingR.id.ivClose)
    private val liveSupportGroup by bind<View>(SettingR.id.gpLiveSupport)
    private val tvLiveSupport by bind<TextView>(SettingR.id.tvLiveSupport)

    private lateinit var loadingView: View
    private lateinit var errorView: View
    private lateinit var emptyView: View
    private lateinit var searchEmptyView: View
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var adapter: FaqAdapter

    /**
     * Full, unfiltered list from the last non-empty response; every search filters from here, so
     * adapter.data can shrink without losing entries.
     */
    private val dataList = mutableListOf<QuestionNode>() // 原始数据

    override fun getTitle(): String = string(R.string.setting_title_help)

    override fun getDone(): String = ""

    override val layoutResId: Int get() {
        return SettingR.layout.frg_setting_faq
    }

    override fun clickBarDone() {

    }

    /**
     * The state views are built before the adapter exists, which works because their click
     * handlers only touch adapter when tapped.
     */
    override fun initView(root: View) {
        loadingView = createLoadingView()
        errorView = createErrorView()
        emptyView = createEmptyView()
        searchEmptyView = createSearchEmptyView()

        layoutManager = LinearLayoutManager(requireContext())
        rvList.layoutManager = layoutManager

        adapter = FaqAdapter()
        // The loading view stays as the empty placeholder until httpRequest swaps in rows or the
        // error view.
        adapter.setEmptyView(loadingView)
        rvList.adapter = adapter

        tvFeedback.click {
            go("/setting/feedback")
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Matching ignores case and checks both question and answer. An empty query matches
            // every entry, since contains("") is true, so clearing the box restores the full list.
            override fun afterTextChanged(s: Editable?) {
                val content = s.toString().trim()
                ivClose.visible(!TextUtils.isEmpty(content))
                val filter = arrayListOf<QuestionNode>()
                dataList.forEach {
                    if (it.faqEntity.question.contains(content, true)
                        || it.faqEntity.answer.contains(content, true)) {
                        filter.add(it)
                    }
                }
                // The old placeholder is dropped before the rows are replaced. The search-empty
                // view is set only when nothing matched: typing "zzz" against three entries that
                // lack it leaves filter empty and shows the contact-us tip.
                adapter.removeEmptyView()
                adapter.data.clear()
                adapter.addData(filter)
                if (filter.isEmpty()) {
                    adapter.setEmptyView(searchEmptyView)
                }
            }

        })
        // Clearing the text fires afterTextChanged again, which restores all rows and hides this
        // icon.
        ivClose.click {
            etSearch.text.clear()
        }
        httpRequest()
        initLiveSupport()
    }

    private fun initLiveSupport() {
        // Any scroll of the list slides the group back out; autoHideLiveSupport returns at once
        // when it is already out.
        rvList.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
            autoHideLiveSupport(true)
        }
        // Shown only when the resource flag is on and a user is logged in. Otherwise the group is
        // gone, and scroll calls return early because floatLiveSupportVis stays true.
        if (boolean(R.bool.new_live_support) && UserManager.getInstance().isLogin) {
            liveSupportGroup.visible()
            // Posted so that tvLiveSupport has been laid out; before layout its width is 0 and the
            // shift would be only 10dp.
            liveSupportGroup.post {
                val offset = tvLiveSupport.width + 10.dp
                liveSupportGroup.translationX = offset.toFloat()
            }
            liveSupportGroup.click {
                // A first tap while the group is slid out only slides it in. A second tap, with
                // the flag now false, goes on to navigation.
                if (floatLiveSupportVis) {
                    autoHideLiveSupport(false)
                    return@click
                }
                // Gold users, or any user when the free flag is on, go straight to chat. Others
                // are checked by expiredDate, with 0 used when no user is loaded: they get a
                // dialog when DateUtils.isTimestampWeekOld returns true and go to chat otherwise.
                if (UserManager.getInstance().user?.isGold == true
                    || boolean(R.bool.free_live_support)) {
                    go("/liveChat/chatPage")
                } else {
                    val joinTime = UserManager.getInstance().user?.expiredDate ?: 0L
                    if (DateUtils.isTimestampWeekOld(joinTime)) {
                        CustomAlertDialog.showLiveSupportDialog(requireContext()).show()
                    } else {
                        go("/liveChat/chatPage")
                    }
                }
            }
        } else {
            liveSupportGroup.gone()
        }
    }

    /**
     * True while the group sits shifted right by the label width plus 10dp, false once it has slid
     * back to 0. It starts true to match the offset set in initLiveSupport.
     */
    private var floatLiveSupportVis = true
    /**
     * isHide=true animates translationX from 0 to the offset and sets the flag; false animates
     * from the offset to 0 and clears it. A hide request while already hidden returns early.
     * Example: an 80px label with 10dp equal to 30px gives an offset of 110, so hiding runs from 0
     * to 110 over 500 ms.
     */
    private fun autoHideLiveSupport(isHide: Boolean) {
        if (isHide && floatLiveSupportVis) return
        val offset = tvLiveSupport.width + 10.dp
        val values = if (isHide) {
            floatLiveSupportVis = true
            0F to offset.toFloat()
        } else {
            floatLiveSupportVis = false
            offset.toFloat() to 0f
        }
        val valueAnimator = ValueAnimator.ofFloat(values.first, values.second)
        valueAnimator.setDuration(500)
        valueAnimator.addUpdateListener {
            val valueAnimated = it.animatedValue as Float
            liveSupportGroup.translationX = valueAnimated
        }
        valueAnimator.start()
    }

    /**
     * A non-empty list rebuilds all rows from scratch. An empty list or a failure sets the error
     * view only when the adapter holds no rows, so a failed retry keeps rows that loaded earlier.
     */
    private fun httpRequest() {
        ApiService.api.getFaq()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, { faq ->
                if (faq.isNotEmpty()) {
                    dataList.clear()
                    faq.forEach { entity ->
                        entity.answer = StringUtils.replaceSugarEmail(entity.answer).toString()
                        dataList.add(QuestionNode(entity))
                    }
                    adapter.removeEmptyView()
                    adapter.data.clear()
                    adapter.addData(dataList)
                    // The search bar is made visible only here, after a non-empty response.
                    lnlSearch.visible()
                } else {
                    if (adapter.data.isEmpty()) {
                        adapter.removeEmptyView()
                        adapter.setEmptyView(errorView)
                    }
                }
            }, {
                if (adapter.data.isEmpty()) {
                    adapter.removeEmptyView()
                    adapter.setEmptyView(errorView)
                }
            }))
    }

    private fun createLoadingView(): View {
        return UIHelper.inflate(context, R.layout.layout_base_loading_view)
    }

    /**
     * Tapping shows the loading view again and repeats the request; the error view returns only if
     * the retry also leaves the adapter with no rows.
     */
    private fun createErrorView(): View {
        return UIHelper.inflate(context, R.layout.layout_base_error_view).apply {
            click {
                adapter.setEmptyView(loadingView)
                httpRequest()
            }
        }
    }

    private fun createEmptyView(): View {
        return UIHelper.inflate(context, R.layout.layout_base_empty_view).apply {
            click {
                adapter.setEmptyView(loadingView)
                httpRequest()
            }
        }
    }

    /**
     * The tip joins three resource strings, and the middle contact-us part becomes a theme-colored
     * tappable span that routes to the feedback screen.
     */
    private fun createSearchEmptyView(): View {
        return UIHelper.inflate(context, SettingR.layout.layout_faq_search_empty).apply {
            val tvSearchTip = findViewById<TextView>(SettingR.id.tvSearchTip)
            val c = this@FaqFragment.color(R.color.text_theme)
            tvSearchTip.buildSpannableString {
                addText(string(R.string.label_faq_search_empty), true)
                addText(string(R.string.contact_us), true) {
                    config(c, true, false) {
                        go("/setting/feedback")
                    }
                }
                addText(string(R.string.label_faq_search_empty_for), true)
            }
        }
    }

    /**
     * 处理超链接点击跳转事件
     */
    private fun interceptHyperLink(tv: TextView) {
        // Setting a movement method makes TextView hold its text as Spannable, so the cast below
        // normally succeeds, and lets ClickableSpans react to taps. The transparent highlight
        // removes the pressed-link background.
        tv.movementMethod = LinkMovementMethod.getInstance()
        tv.highlightColor = Color.TRANSPARENT
        val spannableString = tv.text as? Spannable ?: return
        val endIndex = tv.text.length
        val spannable = tv.text as Spannable
        // Linkify adds URLSpan objects in place for each web URL it finds, alongside any spans
        // already present.
        Linkify.addLinks(spannable, Linkify.WEB_URLS)
        val urlSpans = spannableString.getSpans(0, endIndex, URLSpan::class.java)

        if (urlSpans.isEmpty()) return
        val ssb = SpannableStringBuilder(tv.text)
        urlSpans.forEach { ssb.removeSpan(it) }

        for (span in urlSpans) {
            val url = span.url
            if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) {
                ssb.setSpan(CustomUrlSpan(url, requireActivity()), spannable.getSpanStart(span), spannable.getSpanEnd(span),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            }
        }
        tv.text = ssb
    }

    /**
     * Public so that a host can jump the list back to its first row.
     */
    fun goListTop() {
        rvList.scrollToPosition(0)
    }

    /**
     * Draws links underlined in the theme color and, on tap, starts a VIEW intent for the url
     * through the given activity.
     */
    private class CustomUrlSpan(private val url: String, private val activity: Activity) : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = BaseApplication.gContext.color(R.color.text_theme)
            ds.isUnderlineText = true
        }

        override fun onClick(widget: View) {
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            intent.data = Uri.parse(url)
            activity.startActivity(intent)
        }
    }

    inner class FaqAdapter : BaseNodeAdapter() {

        init {
            addNodeProvider(QuestionProvider())
            addNodeProvider(AnswerProvider())
        }

        /**
         * These numbers must match each provider's itemViewType (1 for questions, 2 for answers).
         * Any other node gets -1, and no provider is registered for that type.
         */
        override fun getItemType(data: List<BaseNode>, position: Int): Int {
            return when (data[position]) {
                is QuestionNode -> 1
                is AnswerNode -> 2
                else -> -1
            }
        }
    }

    /**
     * Each question owns exactly one child, an AnswerNode that holds the answer text as it was at
     * construction, and it starts collapsed.
     */
    inner class QuestionNode(val faqEntity: FaqEntity) : BaseExpandNode() {

        private val nodes = mutableListOf<BaseNode>()

        init {
            nodes.clear()
            nodes.add(AnswerNode(faqEntity.answer))
            isExpanded = false
        }

        override val childNode: MutableList<BaseNode>
            get() = nodes
    }

    /**
     * Leaf row: returning null children means it cannot expand.
     */
    inner class AnswerNode(val content: String) : BaseNode() {
        override val childNode: MutableList<BaseNode>?
            get() = null
    }

    inner class QuestionProvider : BaseNodeProvider() {

        override val layoutId: Int
            get() = SettingR.layout.item_setting_faq_title

        override val itemViewType: Int
            get() = 1

        /**
         * Full binds set the arrow without animation, so a recycled view always shows the right
         * angle for its node.
         */
        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item is QuestionNode) {
                helper.setText(SettingR.id.title, item.faqEntity.question)
                setArrowSpin(helper, item, false)
            }
        }

        /**
         * Payload 200 matches the last argument given to expandOrCollapse in onClick. Other
         * payloads are ignored and leave the row untouched.
         */
        override fun convert(helper: BaseViewHolder, item: BaseNode, payloads: List<Any>) {
            for (payload in payloads) {
                if (payload is Int && payload == 200) {
                    setArrowSpin(helper, item, true)
                }
            }
        }

        /**
         * When the tapped question is the last visible row, its answer opens below the screen
         * edge, so after 200 ms the list scrolls 100dp to reveal part of it.
         */
        override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
            getAdapter()?.expandOrCollapse(position, true, true, 200)
            if (position == layoutManager.findLastVisibleItemPosition()) {
                rvList.postDelayed({
                    rvList.scrollBy(0, 100.dp2Px())
                }, 200)
            }
        }

        /**
         * Expanded questions turn the arrow to 90 degrees and collapsed ones to 0; animated turns
         * take 200 ms with deceleration.
         */
        private fun setArrowSpin(helper: BaseViewHolder, data: BaseNode, isAnimate: Boolean) {
            val node = data as QuestionNode
            val imageView = helper.getView<ImageView>(SettingR.id.arrow)
            if (node.isExpanded) {
                if (isAnimate) {
                    ViewCompat.animate(imageView).setDuration(200)
                        .setInterpolator(DecelerateInterpolator()).rotation(90.0f)
                        .start()
                } else {
                    imageView.rotation = 90.0f
                }
            } else {
                if (isAnimate) {
                    ViewCompat.animate(imageView).setDuration(200)
                        .setInterpolator(DecelerateInterpolator()).rotation(0.0f)
                        .start()
                } else {
                    imageView.rotation = 0.0f
                }
            }
        }
    }

    inner class AnswerProvider : BaseNodeProvider() {
        override val layoutId: Int
            get() = SettingR.layout.item_setting_faq_item

        override val itemViewType: Int
            get() = 2

        /**
         * Every answer first shows its text with each "<br>" removed, whatever its case. The two
         * branches below each start again from item.content and rebuild the text as spans, and
         * interceptHyperLink runs last in every case.
         */
        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            if (item is AnswerNode) {
                val view = helper.getView<TextView>(SettingR.id.content)
                view.text = item.content.replace("<br>", "", true)
                //特殊处理 Verifications，包含时做跳转处理
                if (item.content.contains(string(R.string.faq_verification_page))) {
                    val content =
                        item.content.replace("<br>", "", true)
                            .replace(string(R.string.faq_verification_page), "", true)
                    // Splits the resource phrase around the literal word "Verifications", which
                    // must occur in it or the [1] index throws. If the phrase read "open
                    // Verifications page", part1 would be "open " and part2 " page", and the word
                    // becomes a link to the verifications route. The phrase is cut out of the body
                    // and added back after a line break.
                    val part1 = string(R.string.faq_verification_page).split("Verifications")[0]
                    val part2 = string(R.string.faq_verification_page).split("Verifications")[1]
                    view.buildSpannableString {
                        val c = this@FaqFragment.color(R.color.text_theme)
                        addText(content.trimEnd(), false)
                        addText("\n", false)
                        addText(part1, false)
                        addText("Verifications", false) {
                            config(c, true, false) {
                                go("/user/verifications")
                            }
                        }
                        addText(part2, true)
                    }
                }
                //特殊处理 (email us) 这部分做跳转处理
                if (item.content.contains(string(R.string.please_email_us_tips))
                    || item.content.contains(string(R.string.please_email_us_tips_test))) {
                    var content = item.content.replace("<br>", "", true)
                    // Both old phrasings map to the same new wording, the first ignoring case and
                    // the second matching case exactly, so the split below sees one form.
                    content = content.replace(string(R.string.please_email_us_tips),
                        string(R.string.please_email_us_tips_new), true)
                    content = content.replace(string(R.string.please_email_us_tips_test),
                        string(R.string.please_email_us_tips_new))
                    // Needs "email us" in the rewritten text, or splits[1] throws. Only the
                    // first occurrence splits the text: "Please
                    // email us now" gives "Please " and " now".
                    val splits = content.split("email us", limit = 2)
                    val part1 = splits[0]
                    var part2 = splits[1]
                    // Only the tail after "email us" has the literal number swapped for the
                    // resource number; a copy in the head stays as it is.
                    part2 = part2.replace("1-800-555-0100", string(R.string.payment_phone_number_second))
                    view.buildSpannableString {
                        val c = this@FaqFragment.color(R.color.text_theme)
                        addText(part1, false)
                        addText("email us", false) {
                            config(c, true, false) {
                                go("/setting/feedback")
                            }
                        }
                        addText(part2, false)
                    }
                }
                // Runs on the text as the branches above left it, so their tappable spans stay and
                // only web URLs are replaced.
                interceptHyperLink(view)
            }
        }
    }
}
