/*
 * Lets the user write a dating tip with a title, a content and a category, and submit it once they
 * accept the tips policy. The category list is requested from the API at start; setData fills in
 * the missing entries and counts, then builds the popup whose nested lists offer each subcategory
 * for selection. Each text change, agreement toggle and category pick calls setRightState, which
 * enables sending only when all four inputs are valid. chooseTypePop is assigned only after the
 * category request succeeds. A successful submit shows a dialog whose button closes the screen.
 */
package com.ralrofen.setting.activity

import android.content.Context
import android.graphics.Rect
import android.text.Html
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AddAdviceCategoryEntity
import com.ralrofen.common.data.entity.AdviceCategoryChildrenEvent
import com.ralrofen.common.data.entity.AdviceCategoryEntity
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.extend.fixScrollClash
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.jumpPhoneBrowser
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.setting.R
import java.util.ArrayList

class AddDatingTipActivity : BaseActivity() {

    /**
     * Assigned only in setData, so it does not exist until getCategoryList has succeeded.
     */
    private lateinit var chooseTypePop: BottomTypeDialog
    private val etType by bind<TextView>(R.id.edit_type)
    private val etTitle by bind<EditText>(R.id.et_title)
    /**
     * Must be assigned before BottomTypeDialog is built, because building the popup creates its
     * adapter, and the adapter takes this list at that moment.
     */
    var list = ArrayList<AdviceCategoryEntity>()
    private val ivSortArrow by bind<ThemeImageView>(R.id.arrow)
    private val etContent by bind<EditText>(R.id.et_content)
    private val send by bind<Button>(R.id.send)
    /**
     * Stays empty until a subcategory is picked in the popup, and while it is empty the send
     * button stays disabled.
     */
    private var category: String = ""
    private val check by bind<ImageView>(R.id.cbAgreement)
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val agreement by bind<TextView>(R.id.tv_protocol)
    private val adviceTips by bind<TextView>(R.id.advice_tips)
    private val contentTips by bind<TextView>(R.id.content_tips)
    private val titleCount by bind<TextView>(R.id.title_count)
    private val contentCount by bind<TextView>(R.id.content_count)
    override fun getLayoutId() = R.layout.activity_add_dating_tip

    override fun initView() {
        getCategoryList()
        initClick()
        val themeColor = color(com.ralrofen.common.R.color.text_theme)
        // The first span toggles the agreement exactly as tapping the checkbox does, and the
        // second opens the policy page in the browser.
        agreement.buildSpannableString {
            addText(string(com.ralrofen.common.R.string.read_and_agree), true) {
                config(themeColor, false, false) {
                    check.isSelected = !check.isSelected
                    setRightState()
                }
            }
            addText(string(com.ralrofen.common.R.string.label_tips_policy), true) {
                config(themeColor, true, false) {
                    jumpPhoneBrowser(
                        "https://www.site.example/" + string(com.ralrofen.common.R.string.tips_policy_url),
                        string(com.ralrofen.common.R.string.label_privacy_policy)
                    )
                }
            }
        }
        // Starts unchecked, so the send button is disabled until the user agrees.
        check.isSelected = false
        check.click {
            it.isSelected = !it.isSelected
            setRightState()
        }
        setRightState()
    }

    private fun initClick() {
        findViewById<View>(R.id.back).click {
            finish()
        }
        send.click {
            addDatingAdvice()
        }
        findViewById<View>(R.id.ll_content).click {
            showTypeDialog()
        }
        // The callback runs on each text change and refreshes the counter and the send state; with
        // 12 characters the counter reads "12 / 80".
        etTitle.wrapperContent(this, {
            minCount = 0
            maxCount = 80
            alwaysShow = true
            padding = Rect(0, 8.dp.toInt(), 0, 0)
        }, {
            setRightState()
            titleCount.text = "${it?.length} / 80"
            true
        })
        etContent.wrapperContent(this, {
            minCount = 0
            maxCount = 2000
            alwaysShow = true
            padding = Rect(0, 8.dp.toInt(), 0, 0)
        }, {
            setRightState()
            contentCount.text = "${it?.length} / 2000"
            true
        })

        // The hint under a field is hidden while the field has focus, and on losing focus it comes
        // back only if the field is still empty.
        etTitle.setOnFocusChangeListener { view, b ->
            if (b) {
                adviceTips.gone()
            } else {
                adviceTips.visible(etTitle.text.toString().isEmpty())
            }
        }
        etContent.setOnFocusChangeListener { view, b ->
            if (b) {
                contentTips.gone()
            } else {
                contentTips.visible(etContent.text.toString().isEmpty())
            }
        }
        etContent.fixScrollClash()
    }

    /**
     * The third argument is the title shown in the type field, not the stored category value. A
     * failure shows the error message as a toast.
     */
    private fun addDatingAdvice() {
        showLoading()
        ApiService.api.addDatingAdvice(
            etTitle.text.toString(),
            etContent.text.toString(),
            etType.text.toString()
        )
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<BooleanEntity>(this, {
                dismissLoading()
                showDialog()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * Trimming means a title or content made only of spaces counts as empty, so "   " keeps the
     * button disabled.
     */
    private fun setRightState() {
        send.isEnabled =
            etTitle.text.trim().isNotEmpty() && category.isNotEmpty() && check.isSelected && etContent.text.trim().isNotEmpty()
    }

    /**
     * The arrow turns to 180 degrees on open, and the popup's dismiss listener turns it to 360,
     * which looks the same as its resting position.
     */
    private fun showTypeDialog() {
        ivSortArrow.animate().rotation(180f)
        chooseTypePop.showAsDropDown(findViewById(R.id.ll_content))
    }

    /**
     * On failure the error view offers a retry that runs this same request again.
     */
    private fun getCategoryList() {
        dataLoading.showLoading()
        ApiService.api.getAdviceCategory()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<AddAdviceCategoryEntity>(this, {
                dataLoading.showContentView()
                setData(it)
            }, {
                dataLoading.showErrorView {
                    getCategoryList()
                }
            }))
    }

    private fun showDialog() {
        CustomAlertDialog(
            this,
            string(com.ralrofen.common.R.string.advice_success_new_title),
            string(com.ralrofen.common.R.string.advice_success_new_content),
            rightText = string(com.ralrofen.common.R.string.Continue),
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            rightAction = {
                finish()
            }
        ).show()
    }

    /**
     * The first step ensures every category has at least one selectable row. A category with no
     * children gets one child copied from its own fields, with a count of "0".
     */
    private fun setData(addAdviceCategoryList: AddAdviceCategoryEntity) {
        for (item in addAdviceCategoryList.list) {
            if (item.children.isEmpty()) {
                item.children.add(
                    AdviceCategoryChildrenEvent(
                        category = item.category,
                        cid = item.cid,
                        id = item.id,
                        title = item.title,
                        cnt = "0"
                    )
                )
            }
            // Counts are matched by categoryId against child id. When several entries match, the
            // last one wins, and a child with no match keeps its current count.
            for (listItem in item.children) {
                for (caCount in addAdviceCategoryList.categoryCnt) {
                    if (caCount.categoryId == listItem.id) {
                        listItem.cnt = caCount.cnt
                    }
                }
            }
        }
        this.list = addAdviceCategoryList.list
        // Picking a subcategory stores its category, shows its HTML-rendered title in the type
        // field, rechecks the send state and closes the popup.
        chooseTypePop = BottomTypeDialog(this) {
            category = it.category
            etType.text =
                Html.fromHtml(it.title, Html.FROM_HTML_MODE_LEGACY)
            setRightState()
            chooseTypePop.dismiss()
        }
    }

    /**
     * Popup that lists categories as groups of selectable subcategories, and passes the chosen
     * child to selected.
     */
    inner class BottomTypeDialog(context: Context, selected: (AdviceCategoryChildrenEvent) -> Unit) :
        PopupWindow() {
        private var recycler: RecyclerView? = null
        private var selected = selected
        private val selectAdapter by lazy {
            Adapter(this.selected).apply {
                setNewInstance(list)
            }
        }

        init {
            contentView = UIHelper.inflate(context, R.layout.pop_dating_tips_type_select)
            // Leaves a 16dp margin on each side. On a 1080px-wide screen where 16dp is 48px, the
            // width is 1080 - 96 = 984px.
            width = ScreenUtil.getScreenWidth() - 16.dp2Px() * 2
            height = WindowManager.LayoutParams.WRAP_CONTENT
            inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            // The popup is focusable but ignores outside touches, so it closes through a selection
            // or through its own dismissal handling.
            isFocusable = true
            isOutsideTouchable = false
            setOnDismissListener {
                ivSortArrow.animate().rotation(360f)
            }
            initView(context)
        }

        private fun initView(context: Context) {
            recycler = contentView.findViewById(R.id.recycler)
            recycler?.let {
                it.layoutManager = LinearLayoutManager(context)
                it.adapter = selectAdapter
                it.isNestedScrollingEnabled = false
            }
        }
    }

    /**
     * Each row is a top-level category with a nested list of its children. Every bind creates a
     * new ChooseAdapter, and a click on a child forwards that child to selected.
     */
    private inner class Adapter(var selected: (AdviceCategoryChildrenEvent) -> Unit) :
        BaseQuickAdapter<AdviceCategoryEntity, BaseViewHolder>(R.layout.item_choose_advice_type_title) {

        override fun convert(holder: BaseViewHolder, item: AdviceCategoryEntity) {
            val tvTitle = holder.getView<TextView>(R.id.tv_title)
            val recycler = holder.getView<RecyclerView>(R.id.rv_list)
            // The group title is HTML-rendered and wrapped in dashes, so "Food" shows as
            // "--Food--".
            tvTitle.text = "--${Html.fromHtml(item.title, Html.FROM_HTML_MODE_LEGACY)}--"
            val adapter = ChooseAdapter()
            adapter.setOnItemClickListener { _, _, position ->
                selected.invoke(adapter.getItem(position))
            }
            adapter.setList(item.children)
            recycler.adapter = adapter
            recycler.layoutManager = LinearLayoutManager(this@AddDatingTipActivity)
        }
    }

    private inner class ChooseAdapter :
        BaseQuickAdapter<AdviceCategoryChildrenEvent, BaseViewHolder>(R.layout.item_choose_advice_type) {

        /**
         * The count is formatted into the title string and rendered together with it as HTML. The
         * separate count view is always hidden.
         */
        override fun convert(holder: BaseViewHolder, item: AdviceCategoryChildrenEvent) {
            val title = holder.getView<TextView>(R.id.title)
            val count = holder.getView<TextView>(R.id.tv_itemize_count)
            title.text = Html.fromHtml(
                item.title + string(R.string.tips_itemize_count, item.cnt),
                Html.FROM_HTML_MODE_LEGACY
            )
            count.gone()
        }
    }
}
