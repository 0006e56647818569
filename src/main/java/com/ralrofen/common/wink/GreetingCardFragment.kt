/*
 * Hosts three card-style pages in a swipeable pager with a tab indicator, tracks which page is
 * showing as a card id, and keeps the message text and uploaded photo id reported through the
 * RomanticCardListener methods. sendGreetingCard counts and logs the tap, then either routes the
 * user to upgrade or hands photo id, card id and message to the callback taken from
 * WinkInterfaceManager at construction. initView must run first: it reads the user argument,
 * registers this fragment with the shared activity view model, builds the pager and fills the page
 * list.
 */
package com.ralrofen.common.wink

import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.viewmodel.GreetingCardViewModel
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.shizhefei.view.indicator.FixedIndicatorView
import com.shizhefei.view.indicator.Indicator

/**
 * 问候卡
 */
class GreetingCardFragment : BaseFragment(), RomanticCardListener {
    var user: ListUserEntity? = null
    private val greetingCardVp: ViewPager2 by bind(R.id.greeting_card_vp)
    private val indicatorView: FixedIndicatorView by bind(R.id.indicatorView)
    private val viewModel: GreetingCardViewModel by activityViewModels()
    private val fragments: MutableList<BaseFragment> = arrayListOf()
    private var attachID = "" //上传的图片的id
    private var cardId = "" //卡片id
    private val titleList: List<String> by lazy {
        listOf(string(R.string.romantic), string(R.string.modern), string(R.string.vintage))
    }
    /**
     * Read once when the fragment is created; if it is null, a gold user's send does nothing.
     */
    private var callback: GreetingCardInterface? = WinkInterfaceManager.getInstance().greetingCardInterface

    companion object {
        /**
         * The user is stored as a Serializable under the same key that initView reads and that
         * each page fragment receives.
         */
        fun newInstance(listUser: ListUserEntity): GreetingCardFragment {
            val fragment = GreetingCardFragment()
            fragment.arguments = bundleOf(
                "PARAM_LIST_USER_ENTITY" to listUser
            )
            return fragment
        }
    }

    override val layoutResId get() = R.layout.fragment_greeting_card
    override fun initView(root: View) {
        // Without this argument the user is null, and every page is then given null under that
        // key.
        user = arguments?.getSerializable("PARAM_LIST_USER_ENTITY") as ListUserEntity?

        viewModel.setCallback(this)
        initViewPager()
        initFragments()
        //埋点
        var showCount = (SharedPreferenceUtil.get("Popup_Card_Show", 0) as Number).toInt()
        SharedPreferenceUtil.put("Popup_Card_Show", ++showCount)
        val params: HashMap<String, String> = HashMap()
        params["Popup_Card_Show"] = showCount.toString()
        AnalysisHelper.logEvent("Popup_Card_Show", params)
    }

    /**
     * 初始化ViewPager
     */
    private fun initViewPager() {
        // The fragments list is passed as this same instance and is only filled by initFragments
        // afterwards.
        greetingCardVp.bindTitle2Indicator(indicatorView, titleList,
            fragments,
            childFragmentManager,
            lifecycle, R.color.text_theme, R.color.color_d8d8d8,
            R.layout.item_tab_greetng_card_scrollbar, 15, 15,
            com.ralrofen.libs.R.font.hind_semibold, com.ralrofen.libs.R.font.hind_semibold,
            showDivider = true)
        // With three pages, a limit of two keeps all three pages created whichever one is shown.
        greetingCardVp.offscreenPageLimit = 2
        greetingCardVp.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                indicatorView.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // position is the leftmost visible page, so mid-swipe from page 0 to 1 the id
                // stays 10005 until page 1 is fully in view; before the first scroll callback the
                // id is empty.
                when (position) {
                    0 -> cardId = "10005"
                    1 -> cardId = "10006"
                    2 -> cardId = "10004"
                    else -> cardId = ""
                }
            }
        })
    }

    /**
     * 初始化Fragments
     */
    private fun initFragments() {
        // Cleared first so that running initView again does not append a second set of pages.
        fragments.clear()
        val romanticFragment = RomanticFragment()
        romanticFragment.arguments = bundleOf(
            "PARAM_LIST_USER_ENTITY" to user
        )
        fragments.add(romanticFragment)
        val modernFragment = ModernFragment()
        modernFragment.arguments = bundleOf(
            "PARAM_LIST_USER_ENTITY" to user
        )
        fragments.add(modernFragment)
        val vintageFragment = VintageFragment()
        vintageFragment.arguments = bundleOf(
            "PARAM_LIST_USER_ENTITY" to user
        )
        fragments.add(vintageFragment)
    }

    var cardMessage: String = ""

    /**
     *  发送卡片
     */
    fun sendGreetingCard() {
        // 埋点
        var popupCardSendClick = (SharedPreferenceUtil.get("Popup_Card_Send_Click", 0) as Number).toInt()
        SharedPreferenceUtil.put("Popup_Card_Send_Click", ++popupCardSendClick)
        val params: HashMap<String, String> = HashMap()
        params["Popup_Card_Send_Click"] = popupCardSendClick.toString()
        AnalysisHelper.logEvent("Popup_Card_Send_Click", params)
        val user = UserManager.getInstance().user

        // A null user is treated the same as a non-gold one.
        if (user == null || !user.isGold()) {
            goUpgrade(from = "PAY_PaymentPage_Previous_Popup_Car")
        } else {
            callback?.sendGreetingCardSuccess(attachID, cardId, cardMessage.replaceBlankLeaveOne(" "))
        }
    }

    override fun onRomanticCardContentChanged(cardContent: String) {
        cardMessage = cardContent
    }

    /**
     * Holds the latest photo id until sendGreetingCard forwards it; it stays empty if no photo is
     * reported.
     */
    override fun romanticCardAttachID(cardPhoto: String) {
        attachID = cardPhoto
    }
}
