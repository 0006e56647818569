/*
 * Runs a two-page profile screen in a ViewPager2: page 0 is an EditProfileFragment built from
 * intent flags, page 1 is a fragment obtained through ARouter. Swiping is disabled, so pages
 * change only through the toolbar's right text, the back handling or the starting-tab extra. The
 * toolbar centre shows a title, a tip and a completion score fetched from the API, which is
 * fetched again whenever an UpdateProfileScoreEvent arrives on EventBus. Every page change goes
 * through setCenterTitle, which keeps the title, tip, score and right text in step with the page.
 * initView must call profileScoreStatus before initVpFragment, because initFragments copies those
 * flags into the edit fragment's arguments.
 */
package com.ralrofen.user.activity

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.viewpager2.widget.ViewPager2
import com.alibaba.android.arouter.launcher.ARouter
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.event.BackToTopProfileEvent
import com.ralrofen.common.event.UpdateProfileScoreEvent
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.MusicPlayerHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.viewmodel.UserProfileViewModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.fragment.EditProfileFragment
import com.shizhefei.view.indicator.RecyclerIndicatorView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EditProfileActivity : BaseActivity() {

  private lateinit var centerLayout: View
  private lateinit var centerTitleView: TextView
  private lateinit var centerTipView: TextView
  private lateinit var centerScoreView: CustomUnderlineTextView
  private lateinit var rightTextView: TextView

  private val vpProfile by bind<ViewPager2>(R.id.vp_profile)

  private val ivTop by bind<RecyclerIndicatorView>(R.id.ivTop)
  private val userModel by viewModels<UserProfileViewModel>()

  private val titleEdit = R.string.label_edit_profile.string()
  private val titlePre = R.string.label_preview_profile.string()

  private val pageTitles by lazy {
    arrayOf(
        R.string.label_edit.string(),
        R.string.edit_profile_preview.string()
    )
  }
  private val fragments = mutableListOf<BaseFragment>()

  /**
   * These four flags are filled from intent extras in profileScoreStatus and passed unchanged to
   * the edit fragment's arguments.
   */
  private var myBasics = false
  private var myInfo = false
  private var myPersonality = false
  private var hasCustomizedTags = false
  private var allowDirectBack = false

  override fun getLayoutId(): Int {
    return R.layout.activity_edit_profile
  }

  override fun initView() {
    EventBusHelper.register(this)
    toolbar.apply {
      left(com.ralrofen.common.R.drawable.icon_back).click { onBackBtnClick() }
      centerLayout = center(R.layout.layout_edit_profile_center_title, false)
      centerTitleView = centerLayout.findViewById(R.id.tvTitle)
      centerTipView = centerLayout.findViewById(R.id.tvTip)
      centerScoreView = centerLayout.findViewById(R.id.tvProfileScore)
      // The three toolbar text sizes shrink as the user's font scale grows, so a scale of 1.15
      // gives 9/10/14 and anything below 1.1 gives 10/12/16.
      if (UserManager.getInstance().userSetFontScale >= 1.2f) {
        centerTipView.textSize = 9f
        centerScoreView.textSize = 9f
        centerTitleView.textSize = 12f
      } else if (UserManager.getInstance().userSetFontScale >= 1.1f) {
        centerTipView.textSize = 9f
        centerScoreView.textSize = 10f
        centerTitleView.textSize = 14f
      } else {
        centerTipView.textSize = 10f
        centerScoreView.textSize = 12f
        centerTitleView.textSize = 16f
      }
      centerTitleView.click {
        // The event is posted only when the title is not the edit label, which means on the
        // preview page. The edit fragment is scrolled to the top in either case.
        if (centerTitleView.text != titleEdit) EventBusHelper.post(BackToTopProfileEvent())
        val f = fragments[0]
        if (f is EditProfileFragment) f.scrollToTop()
      }
      rightTextView = right(
          pageTitles[1],
          padRect = Rect(0, 5, 15, 0),
          fontRes = com.ralrofen.libs.R.font.mm_hind_bold,
          customMaxLines = 2,
          customGravity = 48
      )
      rightTextView.letterSpacing = 0f
      // Switches to the other page and shows that page's label. onPageSelected sets the same text
      // again through setCenterTitle.
      rightTextView.click {
        if (vpProfile.currentItem == 0) {
          vpProfile.currentItem = 1
          rightTextView.text = pageTitles[0]
        } else {
          vpProfile.currentItem = 0
          rightTextView.text = pageTitles[1]
        }
      }
    }
    // Read before the pages are built, but nothing later in this class uses it.
    allowDirectBack = intent.getBooleanExtra("allow_direct_back", false)
    profileScoreStatus()
    initVpFragment()
    getUserProfileScore()
    // Gives the view model the current user's id, paired with null.
    userModel.userInfo.value = Pair(UserManager.getInstance().user?.userId, null)
  }

  private fun getUserProfileScore() {
    val theme = color(com.ralrofen.common.R.color.text_theme)
    val appMain_1 = color(R.color.color_profile_score)
    ApiService.api.getProfileScore()
        .compose(RxUtil.ioMain())
        .subscribe(HttpResultSubscriber(onSuccess = {
          centerScoreView.visible(vpProfile.currentItem == 0)
          centerScoreView.buildSpannableString {
            // A score of 50 or more uses the complete-rate text, with 101 shown as 100. A lower
            // score uses the only-complete text, so 72 shows 72 and 30 uses the only-complete text
            // with 30. The text and underline use the theme colour from 90 upward.
            addText(
                if (it.totalScore.user >= 50) {
                  if (it.totalScore.user != 101) {
                    R.string.profile_score_complete_rate.string(it.totalScore.user)
                  } else {
                    R.string.profile_score_complete_rate.string(100)
                  }
                } else {
                  R.string.profile_only_complete_rate.string(it.totalScore.user)
                },
                false
            ) {
              config(if (it.totalScore.user >= 90) theme else appMain_1, false, false)
            }
          }
          centerScoreView.lineColor =
            if (it.totalScore.user >= 90) {
              theme
            } else {
              appMain_1
            }
          centerScoreView.click { go("/user/profileCompletion") }
        }, onError = {
          ToastUtils.textToast(it.message)
          centerScoreView.gone()
        }))
  }

  private fun profileScoreStatus() {
    myBasics = intent.getBooleanExtra("my_basics", false)
    myInfo = intent.getBooleanExtra("my_info", false)
    myPersonality = intent.getBooleanExtra("my_personality", false)
    hasCustomizedTags = intent.getBooleanExtra("customized_tags", false)
  }

  private fun onBackBtnClick() {
    // Back returns to the page the screen opened on and then closes it. When opened on edit, back
    // from page 1 goes to 0 and back on 0 finishes. When opened on preview, back from page 0 goes
    // to 1 and back on 1 finishes.
    val (scroll, edit) = if (isEditTab) 0 to 1 else 1 to 0
    when (vpProfile.currentItem) {
      edit -> vpProfile.currentItem = scroll
      else -> finish()
    }
  }

  override fun onBackPressed() {
    onBackBtnClick()
  }

  /**
   * Stays false until initVpFragment reads "key_tab_edit", whose default is true.
   */
  private var isEditTab = false

  private fun initVpFragment() {
    vpProfile.isUserInputEnabled = false
    // Binds the page titles in ivTop to the fragments that initFragments has just rebuilt.
    vpProfile.bindTitle2Indicator(
        ivTop, pageTitles.toList(), initFragments(), supportFragmentManager, lifecycle,
        layoutId = R.layout.manage_photo_tab_layout_title,
        unSelectColor = com.ralrofen.common.R.color.color_888888
    )
    // The callback is registered before the starting page is chosen, so setting page 1 below also
    // runs setCenterTitle(1).
    vpProfile.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
      override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        setCenterTitle(position)
      }
    })
    isEditTab = intent.getBooleanExtra("key_tab_edit", true)
    if (!isEditTab) {
      vpProfile.currentItem = 1
      // rightTextView must already exist here, so initView sets up the toolbar before calling this
      // method.
      rightTextView.text = pageTitles[0]
    }
  }

  /**
   * The list order is relied on: index 0 must stay the edit fragment, because the title click and
   * onActivityResult use fragments[0].
   */
  private fun initFragments(): List<BaseFragment> {
    fragments.clear()
    fragments.add(EditProfileFragment().apply {
      arguments = Bundle().apply {
        putBoolean("my_basics", myBasics)
        putBoolean("my_info", myInfo)
        putBoolean("my_personality", myPersonality)
        putBoolean("customized_tags", hasCustomizedTags)
      }
    })
    fragments.add(ARouter.getInstance().build("/profile/userProfile/fragment")
        .navigation() as BaseFragment)
    return fragments
  }

  private fun setCenterTitle(position: Int) {
    val centerTitle = if (position == 0) {
      titleEdit
    } else {
      titlePre
    }
    // Tip and score appear only on the edit page. The right text is hidden on the preview page, so
    // leaving it relies on back.
    centerTipView.visible(position == 0)
    centerScoreView.visible(position == 0)
    centerTitleView.text = centerTitle
    rightTextView.text = pageTitles[if (position == 0) 1 else 0]
    rightTextView.visible(position == 0)
  }

  override fun onResume() {
    super.onResume()
    // Logged on every resume, not once per launch.
    AnalysisHelper.logEvent("Edit_Profile_Preview")
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Activity results are forwarded only to the edit fragment.
    fragments[0].onActivityResult(requestCode, resultCode, data)
  }

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    // Each touch goes first to the object getDismissKeyBord returns, if it is not null, and then
    // through normal dispatch.
    getDismissKeyBord()?.dispatchTouchEventToFragment(ev)
    return super.dispatchTouchEvent(ev)
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(event: UpdateProfileScoreEvent) {
    // Fetches the score again and redraws it.
    getUserProfileScore()
  }

  override fun onDestroy() {
    // Unregisters the EventBus subscription that initView registered.
    EventBusHelper.unregister(this)
    MusicPlayerHelper.getInstance().release() // release mediaplayer
    super.onDestroy()
  }
}
