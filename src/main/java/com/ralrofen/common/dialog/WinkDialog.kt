/*
 * Shows a bottom sheet that holds four wink pages in a ViewPager2 under a titled tab indicator,
 * and passes what those pages report back to the caller's lambdas. onCreate binds the views, sets
 * the shared WinkInterfaceManager callbacks, builds the fragment list and only then wires the
 * pager, because the adapter and indicator read that list. Pages report sends and cancels through
 * those callbacks, which call send, sendInviteChatroom or sendGreetingCard and then dismiss.
 * Dismissal clears the callbacks and removes the page fragments from the supplied FragmentManager.
 */
package com.ralrofen.common.dialog

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.wink.GreetingCardFragment
import com.ralrofen.common.wink.GreetingCardInterface
import com.ralrofen.common.wink.PremiumNormanWinkInterface
import com.ralrofen.common.wink.PremiumWinkFragment
import com.ralrofen.common.wink.WinkCustomizedFragment
import com.ralrofen.common.wink.WinkFragment
import com.ralrofen.common.wink.WinkInterfaceManager
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil

class WinkDialog(
    context: Context,
    private val listUser: ListUserEntity,
    val send: (wink: String) -> Unit,
    val fragmentManager: FragmentManager,
    val lifecycle: Lifecycle,
    private val sendInviteChatroom: ((winkMsg: String, roomId: String, roomName: String) -> Unit)? = null,
    private val sendGreetingCard: ((attachID: String, cardId: String, message: String) -> Unit)? = null
) : Dialog(context, R.style.NotFloatDialog) {
    /**
     * Holds the page fragments in the same order as titleList. The pager, the indicator and every
     * title check use position i of both lists to mean the same page.
     */
    private val fragments = ArrayList<BaseFragment>()
    private val indicatorView: CustomMasonRecyclerIndicatorView by bind(this, R.id.indicatorView)
    /**
     * Lazy, so the strings resolve on first use. The checks below find the current page by
     * comparing these entries with the same string resources: index 0 is dynamic wink, 2 is basic
     * wink and 3 is greeting cards.
     */
    private val titleList by lazy {
        listOf(
            string(R.string.label_banner_title_dynamic_wink),
            string(R.string.authority_item_title_customized_winks),
            string(R.string.label_basic_wink),
            string(R.string.greeting_cards)
        )
    }

    private lateinit var vp: ViewPager2
    private lateinit var tvCancel: TextView
    private lateinit var tvSend: TextView
    private lateinit var tvTitle: TextView
    private lateinit var ivBottomBg: ImageView
    /**
     * Kept apart from the list so the send button can reach this page directly; assigned in
     * initFragments.
     */
    private lateinit var greetingCardFragment: GreetingCardFragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_wink)
        setCanceledOnTouchOutside(true)
        window?.run {
            setGravity(Gravity.BOTTOM)
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            // The height is 85% of the screen height, so a 2000 px screen gives a 1700 px dialog.
            attributes.height = (ScreenUtil.getScreenHeight() * 0.85).toInt()
            setBackgroundDrawableResource(android.R.color.transparent)
        }

        tvCancel = findViewById<TextView>(R.id.tvCancel).apply {
            this.keepOriginTextSize(15f)
            click { dismiss() }
        }
        tvSend = findViewById<TextView>(R.id.tvSend).apply {
            click {
                // The click acts only on the greeting cards page (index 3). onPageSelected hides
                // this button on every other page.
                if (string(R.string.greeting_cards) == titleList[vp.currentItem]) {
                    greetingCardFragment.sendGreetingCard()
                }
            }
        }
        tvTitle = findViewById(R.id.tvTitle)

        ivBottomBg = findViewById(R.id.ivBottomBg)

        // Callbacks are set before any page exists. initFragments must run before initViewPager,
        // whose adapter reads the list, and vp is lateinit until initViewPager assigns it, so the
        // title line below must come after.
        registerCallback()
        initFragments()
        initViewPager()

        // With a font scale of 1.25 or more, the title drops to 13 so it still fits.
        if (UserManager.instance.getUserSetFontScale() >= 1.25f) {
            tvTitle.apply {
                setTextSize(13f)
            }
        }
        tvTitle.text = titleList[vp.currentItem]
    }

    private fun initViewPager() {
        vp = findViewById(R.id.vp)
        // The adapter hands back the prebuilt instances rather than creating new ones, so
        // greetingCardFragment is the same object the pager shows.
        vp.adapter = object : FragmentStateAdapter(fragmentManager, lifecycle) {
            override fun getItemCount() = fragments.size
            override fun createFragment(position: Int) = fragments[position]
        }
        vp.bindTitle2Indicator(
            indicatorView,
            titleList,
            fragments,
            fragmentManager, lifecycle, R.color.text_theme, R.color.text_theme,
            R.layout.item_tab_title_fisrt_level_with_scrollbar, 15, 15,
            com.ralrofen.libs.R.font.hind_semibold, com.ralrofen.libs.R.font.hind_semibold,
            keepOriginTextSize = true
        )
        vp.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels)
                // Forwards swipe progress so the indicator follows the finger between tabs.
                indicatorView.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                tvTitle.text = titleList[vp.currentItem]
                // The bottom background shows only on the basic and dynamic wink pages (indexes 2
                // and 0). The send button shows only on the greeting cards page.
                visible(
                    ivBottomBg, string(R.string.label_basic_wink) == titleList[vp.currentItem]
                                || string(R.string.label_banner_title_dynamic_wink) == titleList[vp.currentItem]
                )
                visible(tvSend, string(R.string.greeting_cards) == titleList[vp.currentItem])
            }
        })
        // With a limit equal to the page count (4), every page stays alive, so switching tabs does
        // not recreate fragments or lose their state.
        vp.offscreenPageLimit = fragments.size
        val isShown = SharedPreferenceUtil.get("KEY_IS_SHOW_GREETING_CARD(user_id)", false)
        if (!isShown) {
            // Nudge the pager once with a fake drag to hint that it can be swiped
            ValueAnimator.ofFloat(0f, -5f, 0f).apply {
                duration = (1 * 1000).toLong()
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {
                        // Starting the fake drag here is what lets the update listener move the
                        // pager, since it checks isFakeDragging first.
                        vp.beginFakeDrag()
                    }

                    override fun onAnimationEnd(animation: Animator?) {

                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }
                })
                addUpdateListener {
                    val movement = it.animatedValue as Float
                    if (vp.isFakeDragging) {
                        vp.fakeDragBy(movement)
                    }
                }
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        // Ending the drag lets the pager settle on its current page again.
                        if (vp.isFakeDragging) {
                            vp.endFakeDrag()
                        }
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationRepeat(animation: Animator?) {

                    }
                })
                // Posted so the animation starts only after the pager has been laid out.
                vp.post {
                    start()
                }
            }
            // The flag is stored as soon as the hint is scheduled. If the dialog closes before the
            // animation runs, the hint still will not show again.
            SharedPreferenceUtil.put("KEY_IS_SHOW_GREETING_CARD(user_id)", true)
        }
    }


    private fun initFragments() {
        // Clearing first keeps a second call from adding the pages twice. The add order fixes each
        // page's index.
        fragments.clear()
        fragments.add(PremiumWinkFragment.newInstance(listUser.userId))
        fragments.add(WinkCustomizedFragment())
        fragments.add(WinkFragment().apply {
            arguments = bundleOf("PARAM_LIST_USER_ENTITY" to listUser)
        })
        greetingCardFragment = GreetingCardFragment.newInstance(listUser)
        fragments.add(greetingCardFragment)
    }

    private fun registerCallback() {
        // Set on the singleton, replacing any earlier handler. dismiss clears it through dispose.
        WinkInterfaceManager.instance.premiumNormanWinkInterface =
            object : PremiumNormanWinkInterface {
                override fun onSendWink(id: String) {
                    // The caller's send runs before the dialog closes.
                    send(id)
                    dismiss()
                }

                override fun onSendInviteSuccess(
                    winkMsg: String,
                    roomId: String,
                    roomName: String
                ) {
                    sendInviteChatroom?.invoke(winkMsg, roomId, roomName)
                    dismiss()
                }

                override fun goToSendCard(page: Int) {
                    // Moves by a relative amount with animation, so page 1 plus 2 goes to page 3
                    // (greeting cards). ViewPager2 clamps targets that fall outside 0..3.
                    vp.setCurrentItem(vp.currentItem + page, true)
                }


                override fun cancelSendWink() {
                    dismiss()
                }

                override fun sendPremiumWink(ret: Boolean) {
                    // Only a true result closes the dialog; false leaves it open on the current
                    // page.
                    if (ret) {
                        dismiss()
                    }
                }
            }
        WinkInterfaceManager.instance.greetingCardInterface =
            object : GreetingCardInterface {
                override fun cancelSendGreetingCard() {
                    dismiss()
                }

                override fun sendGreetingCardSuccess(
                    attachID: String,
                    cardId: String,
                    message: String
                ) {
                    // If no greeting card lambda was given, nothing is sent, but the dialog still
                    // closes.
                    sendGreetingCard?.invoke(attachID, cardId, message)
                    dismiss()
                }

            }
    }

    override fun dismiss() {
        // The dialog closes first. Then the shared callbacks are cleared so pages can no longer
        // reach this instance, and the page fragments are removed from the caller's
        // FragmentManager.
        super.dismiss()
        WinkInterfaceManager.instance.dispose()
        val transition = fragmentManager.beginTransaction()
        fragments.forEach {
            transition.remove(it)
        }
        // commitAllowingStateLoss lets removal go through even after the host has saved its state,
        // where a plain commit would throw.
        transition.commitAllowingStateLoss()
    }

    override fun show() {
        super.show()
        // Logs every show with the concrete class name.
        Flog.e("lifeCycle dialog","show==${javaClass.name}")
    }
}
