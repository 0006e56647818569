/*
 * Edits the saved search filter on a two-page screen, with advanced and basic fragments that share
 * one view model. On creation it takes the stored filter from SearchFilterManager, makes a working
 * copy, clamps its heights into the configured height table and publishes both copies to the view
 * model. The fragments push edits back through newSearchFilterEntity, and each edit enables or
 * disables the Update button. Pressing Update stores the copy and posts UpdateSearchFilterEvent
 * only when the copy differs, then closes the screen. EventBus handlers and location picker
 * results also feed the view model.
 */
package com.ralrofen.discover.activity

import android.content.Intent
import android.widget.TextView
import androidx.activity.viewModels
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.data.SearchFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FilterEntity
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.PremiumExpireEvent
import com.ralrofen.common.event.UpdateSearchFilterEvent
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.updateTextName
import com.ralrofen.common.manager.UserManager
import com.ralrofen.discover.R
import com.ralrofen.discover.fragment.BasicsSearchFragment
import com.ralrofen.discover.fragment.PremiumSearchFragment
import com.ralrofen.discover.viewmodel.DiscoverSearchModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.shizhefei.view.indicator.FixedIndicatorView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList
import java.util.LinkedHashMap

class DiscoverSearchFilterActivity : BaseActivity() {
    private val fivTop by bind<FixedIndicatorView>(R.id.tl_top)
    private val vpContent by bind<ViewPager2>(R.id.vp_content)

    private val fragments = ArrayList<BaseFragment>()
    private val titles = ArrayList<String>()
    /**
     * The stored filter as first read, which serves as the baseline for change detection; the
     * working copy below is replaced whenever the view model emits a new filter.
     */
    private lateinit var oldSearchFilterEntity: FilterEntity
    private lateinit var searchFilterEntity: FilterEntity
    private val viewModel by viewModels<DiscoverSearchModel>()
    /**
     * Heights recorded after clamping, so that clamping by itself never counts as a user change.
     */
    private var oldMinHeight = 0
    private var oldMaxHeight = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_discover_search_filter
    }

    /**
     * Runs before setContent, so both lateinit filters and the view model values exist before any
     * fragment or observer can read them.
     */
    override fun initBeforeSetContent() {
        super.initBeforeSetContent()
        initFilterEntity()
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }

        val title = getString(com.ralrofen.common.R.string.label_discover_filters)
        toolbar.center(title)
        // rightText must be assigned before the newSearchFilterEntity observer fires, because
        // updateResetStatus touches it.
        rightText = toolbar.right(getString(com.ralrofen.libs.R.string.label_update), fontRes = com.ralrofen.libs.R.font.hind_semibold).apply {
            click {
                save()
            }
        }

        initFragments()
        initViewPager()
        // Every filter the fragments emit becomes the working copy and rechecks whether Update
        // should be enabled.
        viewModel.newSearchFilterEntity.observe(this) {
            searchFilterEntity = it
            updateResetStatus()
        }

        // Paired with the unregister call in onDestroy.
        EventBusHelper.register(this)
    }

    private lateinit var rightText: TextView

    private fun initViewPager() {
        //字体放大时按比例缩小标签字号
        val textSize14 = if (UserManager.getInstance().userSetFontScale > 1) 14 / UserManager.getInstance().userSetFontScale else 14f
        // With a font scale of 1.25, tab text becomes 14 / 1.25 = 11.2, which toInt truncates to
        // 11.
        vpContent.bindTitle2Indicator(
            fivTop,
            titles,
            fragments,
            supportFragmentManager,
            lifecycle,
            com.ralrofen.common.R.color.text_theme,
            com.ralrofen.common.R.color.text_theme,
            R.layout.item_tab_search,
            textSize14.toInt(),
            textSize14.toInt(),
            unSelectFont = com.ralrofen.libs.R.font.mm_hind_semi_bold,
            selectFont = com.ralrofen.libs.R.font.mm_hind_bold,
            showDivider = true,
        )
        // Forwards swipe offsets so that the indicator follows the page while it is still being
        // dragged.
        vpContent.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                fivTop.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }
        })
        // Opens on page 1, the basic tab, because the advanced tab is added first at index 0.
        vpContent.currentItem = 1
    }

    private fun initFilterEntity() {
        oldSearchFilterEntity = SearchFilterManager.getInstance().searchFilterEntity
        searchFilterEntity = oldSearchFilterEntity.copy()
        viewModel.oldSearchFilterEntity.value = oldSearchFilterEntity
        viewModel.newSearchFilterEntity.value = searchFilterEntity

        //最小和最大身高校验
        val typeHeight = TypeConfig.getInstance().typeHeight
        val maxHeight = typeHeight.data.last().key
        val minHeight = typeHeight.data[0].key
        // Each bound is checked against the first and last keys of the height table. For example,
        // with a table running 140 to 210, a stored minimum of 0 becomes 140 and a stored maximum
        // of 300 becomes 210.
        if (minHeight > searchFilterEntity.minHeight || searchFilterEntity.minHeight > maxHeight) {
            searchFilterEntity.minHeight = minHeight.toInt()
        }
        if (minHeight > searchFilterEntity.maxHeight || searchFilterEntity.maxHeight > maxHeight) {
            searchFilterEntity.maxHeight = maxHeight.toInt()
        }
        //可能存在最大值小于最小值,交换数值
        if (searchFilterEntity.minHeight > searchFilterEntity.maxHeight) {
            val height = searchFilterEntity.maxHeight
            searchFilterEntity.maxHeight = searchFilterEntity.minHeight
            searchFilterEntity.minHeight = height
        }

        //旧的身高
        oldMinHeight = searchFilterEntity.minHeight
        oldMaxHeight = searchFilterEntity.maxHeight
    }

    private fun initFragments() {
        // The titles and fragments lists must stay index-aligned, since bindTitle2Indicator pairs
        // them by position.
        titles.add(string(R.string.label_advanced))
        fragments.add(PremiumSearchFragment())

        titles.add(string(com.ralrofen.common.R.string.label_BASIC))
        fragments.add(BasicsSearchFragment())
    }

    private fun save() {
        val saveHashMap = LinkedHashMap<String, String>()
        if (searchFilterEntity.minAge != oldSearchFilterEntity.minAge) {
            saveHashMap["user[matchAgeMin]"] = searchFilterEntity.minAge.toString()
        }

        if (searchFilterEntity.maxAge != oldSearchFilterEntity.maxAge) {
            saveHashMap["user[matchAgeMax]"] = searchFilterEntity.maxAge.toString()
        }

        deleteMinAndMaxHeight()
        saveFilterAndFinish()
    }

    private fun deleteMinAndMaxHeight() {
        val typeHeight = TypeConfig.getInstance().typeHeight
        val heightFilterMax = typeHeight.data.last().key
        val heightFilterMin = typeHeight.data[0].key
        if (searchFilterEntity.minHeight == heightFilterMin.toInt()) {//身高与最低值相同,最小身高取默认值
            searchFilterEntity.minHeight = typeHeight.data[0].key.toInt()
        }
        if (searchFilterEntity.maxHeight == heightFilterMax.toInt()) {//身高与最大值相同,最大身高取默认值
            searchFilterEntity.maxHeight = TypeConfig.getInstance().typeHeight.data.last().key.toInt()
        }
    }

    private fun saveFilterAndFinish() {
        // The filters are compared by their string form, so only fields that appear in toString
        // count here. When nothing differs, no event is posted and the screen still closes.
        if (searchFilterEntity.toString() != oldSearchFilterEntity.toString()) { //有修改时保存数据并通知
            SearchFilterManager.getInstance().searchFilterEntity = searchFilterEntity
            EventBusHelper.post(UpdateSearchFilterEvent())
        }
        this.finish()
    }

    private fun updateResetStatus() {
        // The button is enabled and shown in the theme colour only while an edit is pending;
        // otherwise it is greyed out.
        val haveChange = haveChange()
        rightText.isEnabled = haveChange
        if (haveChange) {
            rightText.setTextColor(color(this, com.ralrofen.common.R.color.text_theme))
        } else {
            rightText.setTextColor(color(this, com.ralrofen.common.R.color.color_777777))
        }
    }

    /**
     * 过滤栏是否有改动,会实时变化
     */
    private fun haveChange(): Boolean {
        // Fields in getMap(true) are compared first, and the heights are then checked separately
        // against the clamped baselines.
        if (oldSearchFilterEntity.getMap(true) != searchFilterEntity.getMap(true)) {
            return true
        }
        if (oldMinHeight != searchFilterEntity.minHeight) {
            return true
        }
        if (oldMaxHeight != searchFilterEntity.maxHeight) {
            return true
        }
        return false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(paySuccessEvent: PaySuccessEvent) {
        // A successful payment sets profileStatusChange to true in the shared view model, and the
        // advanced tab's indicator text is then rewritten with its label.
        viewModel.profileStatusChange.value = true
        UserManager.getInstance().user?.isGold()
        val title = getString(R.string.label_advanced)
        fivTop.updateTextName(1, 0, title)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onExpireEvent(premiumEvent: PremiumExpireEvent) {
        // Only events marked expired reset the flag, and a non-expired event leaves it unchanged.
        if (premiumEvent.expired) {
            viewModel.profileStatusChange.value = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request 1001 that carry data are handled. A missing extra makes
        // getStringExtra return null, and that null is what gets posted to address.
        if (requestCode == 1001 && data != null) {
            val str = data.getStringExtra("RESULT_CURRENT_LOCATION_STR")
            viewModel.address.value = str
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops the bus from delivering events to this destroyed activity.
        EventBusHelper.unregister(this)
    }
}
