/*
 * Runs a face liveness check. On start it asks the backend for a session id and hosts the liveness
 * detector for that session in a ComposeView. It then sends that session id and the verify key
 * from the launching intent to the backend for the verdict. Success and failure are both passed to
 * VerifyLivenessResultActivity as intent extras and broadcast through EventBusHelper. initView
 * must read verifyKey before getAwsResult sends it.
 */
package com.ralrofen.user.activity

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import com.amplifyframework.ui.liveness.model.FaceLivenessDetectionException
import com.amplifyframework.ui.liveness.ui.FaceLivenessDetector
import com.amplifyframework.ui.liveness.ui.LivenessColorScheme
import com.ralrofen.common.event.LivenessStateEvent
import com.ralrofen.common.event.VerifyIdSuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import java.io.Serializable
import org.json.JSONObject

class VerifyLivenessComposeActivity : BaseActivity() {
  private val btnVerifyAws: ComposeView by bind<ComposeView>(R.id.compose_view)
  /**
   * Set from the "verify_key" extra in initView and may become null. It is sent with the result
   * request and decides the sign-in flag.
   */
  private var verifyKey: String? = ""

  override fun getLayoutId(): Int {
    return R.layout.activity_verify_liveness_compose
  }

  override fun initView() {
    verifyKey = intent.getStringExtra("verify_key")
    getAwsToken()
  }

  private fun getAwsToken() {
    ApiService.getApi()
      .getAwsToken()
      .compose(RxUtil.ioMain())
      .compose(withLoading())
      .subscribe(
        HttpResultSubscriber(
          null,
          {
            // The detector is only built when the response has "sid". Without it the screen stays
            // open with no content.
            if (it.has("sid")) {
              val sessionId = it.getString("sid")
              showContent(sessionId)
            }
          },
          {
            // A failed token request posts a failed state and closes the screen without opening a
            // result screen.
            EventBusHelper.post(LivenessStateEvent(false))
            finish()
          }))
  }

  private fun showContent(sessionId: String) {
    btnVerifyAws.setContent {
      val colorScheme = LivenessColorScheme.default()
      MaterialTheme(colorScheme = colorScheme) {
        Column(
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          Icon(
            modifier = Modifier
              .padding(16.dp)
              .clickable {
                finish()
              },
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null
          )
          // onComplete only means the detector finished. The pass or fail verdict comes from
          // getAwsResult. A user cancel closes the screen quietly, and any other error posts a
          // failed state first.
          FaceLivenessDetector(
            sessionId = sessionId,
            region = "us-west-2",
            onComplete = { getAwsResult(sessionId) },
            onError = {
              if (it !is FaceLivenessDetectionException.UserCancelledException) {
                EventBusHelper.post(LivenessStateEvent(false))
              }
              finish()

            },
          )
        }
      }
    }
  }

  internal fun getAwsResult(sessionId: String) {
    ApiService.getApi()
      .getAwsResult(sessionId, verifyKey)
      .compose(RxUtil.ioMain())
      .compose(withLoading())
      .subscribe(
        HttpResultSubscriber(
          null,
          {
            if (it.has("ret")) {

              // Maps the server flag to the stored verified value. A ret of 1 gives 1, and any
              // other ret, such as 0, gives 2. The same value goes to the result screen and to
              // VerifyIdSuccessEvent.
              val successful: Int = if (it.getInt("ret") == 1) 1 else 2
              UserManager.getInstance().user?.verified = successful
              // Displays liveness check results
              val intent = Intent(this, VerifyLivenessResultActivity::class.java)
              intent.putExtra("livenessResultCode", successful)
              // This is true for a non-empty verifyKey, false for an empty one and null when
              // verifyKey is null.
              intent.putExtra("VERIFY_IS_FROM_SIGN_IN", verifyKey?.isNotEmpty() as Serializable?)
              startActivity(intent)

              EventBusHelper.post(VerifyIdSuccessEvent(successful))
              EventBusHelper.post(LivenessStateEvent(true))
              finish()
            }
          },
          {
            // The error data is parsed again as JSON. The URL is empty when the data is null or
            // has no "liveness_pic_url", and that makes the result screen pick its normal
            // fragment.
            val picErrorUrl = it.data?.let { it1 ->
              JSONObject(it1.toString())
            }?.takeIf { it2 -> it2.has("liveness_pic_url") }?.getString("liveness_pic_url")
              ?: ""
            // Displays liveness check results
            val intent = Intent(this, VerifyLivenessResultActivity::class.java)
            intent.putExtra("livenessResultDesc", it.message)
            intent.putExtra("livenessResultCode", it.code)
            intent.putExtra("livenessResultErrorPic", picErrorUrl)
            startActivity(intent)

            // The error path also posts true, so true means a result screen was opened, not that
            // the check passed.
            EventBusHelper.post(LivenessStateEvent(true))
            finish()
          }))
  }
}
