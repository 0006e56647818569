/*
 * Shows a full-screen match dialog that pairs the current user's avatar with the matched user's
 * and lets the user type, or pick, an icebreaker message and send it. onCreate inflates the layout
 * and wires the views in initView, then settles canChat: gold users get it at once, and others get
 * it later from an asynchronous canChat request. Send either routes to the upgrade flow or hands
 * the trimmed text to the message service. On success it clears the input, shows a toast, hides
 * the keyboard, may show a one-time rating dialog and dismisses. chooseMsg keeps the last picked
 * icebreaker so the send event can report whether it was sent unchanged.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Space
import android.widget.TextView

import androidx.core.view.WindowCompat

import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.extend.addEndImage
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.router.provider.MessageProvider
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.insets.WindowInsetsEdge
import com.ralrofen.libs.insets.fixInsetsByMargin
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper

import java.util.Locale

class MatchDialog(context: Context, private val listUserEntity: ListUserEntity,private val openFrom:String) :
  Dialog(context, com.ralrofen.libs.R.style.fullscreen_dialog) {

  private val etInput by bind<EditText>(R.id.et_input)
  private val tvSend by bind<TextView>(R.id.tv_send)

  private val tvCancel by bind<TextView>(R.id.tv_keep_swiping)
  private val llIceBreak by bind<View>(R.id.llIceBreak)
  private val tvExpiresTip by bind<TextView>(R.id.tvExpiresTip)
  private val ivWhyExpired by bind<ImageView>(R.id.iv_why_expired)
  private val ivClose by bind<ImageView>(R.id.iv_close)
  private val topSpace by bind<Space>(R.id.top_guideline)
  private val tvUserInfo by bind<TextView>(R.id.tvUserInfo)
  private val ivMyself by bind<ImageView>(R.id.iv_match_myself)
  private val ivMatchUser by bind<ImageView>(R.id.iv_match_user)

  /**
   * Starts false, so a non-gold user who presses send before the request returns is sent to the
   * upgrade flow.
   */
  private var canChat = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(UIHelper.inflate(context, R.layout.dialog_match))
    initView()
    if (UserManager.getInstance().user?.isGold == true) {
      canChat = true
    } else {
      initCanChat()
    }
  }

  private fun initCanChat() {
    if (UserManager.getInstance().user?.isGold == true) {
      canChat = true
      return
    }
    val userId = UserManager.getInstance().user?.userId?.toInt()
    // With no logged-in user id no request is made and canChat stays false.
    if (userId == null) {
      return
    }
    // The request goes out only when myIsDigitsOnly accepts the matched user's id; otherwise
    // canChat stays false.
    if (listUserEntity.userId.myIsDigitsOnly()) {
      val displayedUserId = listUserEntity.userId.toInt()
      // A missing or non-true result and any error both leave canChat false.
      ApiService.api.canChat(userId,displayedUserId)
          .compose(RxUtil.newMain()).subscribe(HttpResultSubscriber(onSuccess = {
            canChat = it?.result == true
          },onError = {
            canChat = false
          }))
    }
  }

  private fun initView() {
    fullWindowsInset()
    initPaddingBySendView()

    val user = UserManager.getInstance().user
    ivMatchUser.load(
        url = listUserEntity.avatar,
        size = 406,
        cropInfo=listUserEntity.cropInfo
    )
    ivMyself.load(url = user?.avatar, size = 406)
    tvCancel.click {
      hideKeyBoard()
      cancel()
    }
    ivClose.click {
      hideKeyBoard()
      cancel()
    }
    etInput.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

      }

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

      }

      override fun afterTextChanged(s: Editable?) {
        updateSend()
      }
    })
    tvSend.click {
      // Trimmed once and reused both as the sent text and for the icebreaker comparison in the
      // event below.
      val trim = etInput.text.toString().trim()
      if(!canChat){
        goUpgrade(from = "MATCH_DIALOG_SEND")
      }else{
        val messageProvider = MessageProvider.getInstance()
        // When no service is registered the call yields null, which is treated the same as a
        // failed send.
        val isSuccess = messageProvider.service?.sendMessage(trim,listUserEntity.userId,listUserEntity.roomId)
        if (isSuccess == true) {
          etInput.text.clear()
          ToastUtils.textToast(
              R.string.message_sent.string(),
              context,
              ToastUtils.TOAST_LEVEL_SUCCESS
          )


          //key board
          (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
              .hideSoftInputFromWindow(window?.decorView?.windowToken, 0)
          // Runs before dismiss, and dismiss may open a second RateUsDialog for verified or gold
          // matches opened from Spark.
          showRateUsDialog()
          dismiss()
        } else {
          ToastUtils.textToast(
              R.string.message_not_deliverd.string(),
              context,
              ToastUtils.TOAST_LEVEL_FAIL
          )
        }
        // Logged for both outcomes; Icebreaker is true only for an exact match, so picking "Hi"
        // and sending "Hi" logs true, while editing it to "Hi there" logs false.
        AnalysisHelper.logEvent(
            "Matches_Page_icebreaker_Send_Touch",
            mapOf(
                "from" to openFrom,
                "Icebreaker" to (chooseMsg == trim).toString(),
                "Result" to (isSuccess == true).toString(),
            )
        )
      }
    }
    llIceBreak.click {
      // The first argument is ignored, and a null choice leaves the input and chooseMsg unchanged.
      val function = { s:String,chooseMsg:String?->
        if (chooseMsg != null) {
          etInput.setText(chooseMsg)
          etInput.setSelection(chooseMsg.length)
          updateSend()
          // Stored after setText so the send event can compare the final text with the picked
          // message.
          this.chooseMsg = chooseMsg
          AnalysisHelper.logEvent(
              "Matches_Page_icebreaker_Touch",
              mapOf("from" to openFrom),
          )
        }
      }
      IceBrokenChooseContentDialog(
          context,
          function
      ).show()
    }
    // Male gives him, female gives her, any other gender value gives them; the word is lowercased
    // before it is put into the expiry tip.
    val him =
      if (TypeConfig.getInstance().isMale(listUserEntity.gender)) R.string.him else if (TypeConfig.getInstance().isFemale(
              listUserEntity.gender
          )
      ) R.string.her else R.string.them
    tvExpiresTip.text = R.string.content_expires_match_dialog.string(him.string().lowercase(Locale.ROOT))
    tvExpiresTip.addEndImage(
        resId = R.drawable.tip_match_dialog,
        onClick = { CustomAlertDialog.showWhyMatchesExpiredDialog(context) })
    tvExpiresTip.highlightColor = Color.TRANSPARENT
    ivWhyExpired.click { CustomAlertDialog.showWhyMatchesExpiredDialog(context) }
    // For example, username "abc" with age 24 shows "ABC, 24".
    tvUserInfo.text = listUserEntity.username.uppercase(Locale.ROOT) + ", " + listUserEntity.age
    // Sets the initial state: the input is empty, so send starts disabled and grey.
    updateSend()
    tvExpiresTip.keepOriginTextSize(16f)
    etInput.keepOriginTextSize(15f)
    tvSend.keepOriginTextSize(15f)
  }

  /**
   * Empty until an icebreaker is picked.
   */
  private var chooseMsg = ""

  private fun initPaddingBySendView(){
    // Posted so tvSend has been laid out and its width is known; the right padding reserves that
    // width for the send button.
    etInput.post {
      etInput.setPadding(
          12.dp2Px(),
          28.dp2Px(),
          tvSend.width,
          28.dp2Px())
    }
  }

  private fun fullWindowsInset() {
    window?.run {
      WindowCompat.setDecorFitsSystemWindows(this, false) // 沉浸式
      WindowCompat.getInsetsController(this, decorView)?.isAppearanceLightStatusBars =
          false // 浅色图标
      navigationBarColor = Color.TRANSPARENT // 透明导航栏
      statusBarColor = Color.TRANSPARENT // 透明状态栏

    }

    // The header inset goes to the top spacer and the content inset to the input, because the
    // window now draws behind the system bars.
    topSpace.fixInsetsByMargin(WindowInsetsEdge.HEADER)
    etInput.fixInsetsByMargin(WindowInsetsEdge.CONTENT)
  }

  private fun updateSend() {
    // Whitespace-only input counts as empty, so spaces alone never enable send.
    if (etInput.text?.trim().toString().isNotEmpty()) {
      tvSend.isEnabled = true
      tvSend.setTextColor(context.color(R.color.text_theme))
    } else {
      tvSend.isEnabled = false
      tvSend.setTextColor(context.color(R.color.color_888888))
    }
  }

  override fun show() {
    super.show()
    // Clears the "matched" badges each time the dialog is shown.
    BadgeManager.getInstance().deleteNewBadges(type = "matched")
    Flog.e("lifeCycle dialog", "show==" + javaClass.name)
    AnalysisHelper.logEvent(
        "Matches_Page_View",
        mapOf("from" to openFrom),
    )
  }

  override fun dismiss() {
    super.dismiss()
    // cancel() also ends in dismiss(), so this check runs whichever way the dialog closes.
    if ((listUserEntity.isVerified || listUserEntity.isGold) && openFrom == "Spark") {
      RateUsDialog(context,true).show()
    }
  }
  /**
   * 关闭软键盘
   */
  private fun hideKeyBoard() {
    try {
      val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
      if (imm?.isActive == true) {
        imm.hideSoftInputFromWindow(etInput.applicationWindowToken, 2)
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // Hides the keyboard for touches outside etInput, then lets the default handling run.
    hideInputWhenTouchOtherView(this, event, listOf(etInput))
    return super.onTouchEvent(event)
  }

  private fun showRateUsDialog(){
     // The preference flag limits this rating prompt to a single showing.
     if(!SharedPreferenceUtil.get("key_is_show_rate_in_match", false)){
       RateUsDialog(context).show()
       SharedPreferenceUtil.put("key_is_show_rate_in_match",true)
     }
  }
}
