/*
 * A general WebView screen set up from intent extras for title, URL, login need, tips visibility
 * and whether back closes it. When login is required and no site cookie exists, it first loads a
 * loading URL with the stored key. CustomWebClient then loads the target and reveals the content.
 * When is_finish is set, a key listener on the WebView finishes the activity on back.
 */
package com.ralrofen.setting.activity.web

import android.content.res.Resources
import android.view.KeyEvent
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

class WebActivity : BaseActivity() {

    companion object {
        const val FROM_SITE = "from=android"
    }

    /**
     * Set from the is_finish extra; when true, the WebView's key listener closes the screen on
     * back.
     */
    private var isFinish: Boolean = false
    private var needLogin = false
    private var showBirdTips = false
    private val webView: WebView by bind(R.id.webview)
    private val dataLoading: DataLoadingView by bind(R.id.loadingView)
    private val birdTipsTv: TextView by bind(R.id.birdTips)
    private var title: String? = ""
    private var remoteUrl: String = ""

    override fun getLayoutId(): Int = R.layout.activity_webview

    override fun initView() {

        title = intent.getStringExtra("web_title")
        remoteUrl = intent.getStringExtra("web_url").toString()
        needLogin = intent.getBooleanExtra("need_login", false)
        showBirdTips = intent.getBooleanExtra("web_show_bird_tips", false)
        isFinish = intent.getBooleanExtra("is_finish", false)
        title?.let {
            toolbar.center(it)
            toolbar.left(CommonR.drawable.icon_back).click { finish() }
        }
        dataLoading.showLoading()
        // The callback runs only after a non-loading page finishes; it replaces the loading view
        // and applies showBirdTips.
        webView.webViewClient = CustomWebClient(this, remoteUrl, onPageFinished = {
            dataLoading.showContentView()
            if (showBirdTips)
                birdTipsTv.visible()
            else
                birdTipsTv.gone()
        })
        webView.webChromeClient = CustomChromeWebClient()
        val localSettings = webView.settings
        localSettings.domStorageEnabled = true
        localSettings.javaScriptEnabled = true
        localSettings.javaScriptEnabled = true
        localSettings.useWideViewPort = true
        localSettings.loadWithOverviewMode = true
        localSettings.setSupportZoom(true)
        localSettings.builtInZoomControls = true
        localSettings.displayZoomControls = false
        localSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        localSettings.allowFileAccess = true
        localSettings.javaScriptCanOpenWindowsAutomatically = true
        localSettings.loadsImagesAutomatically = true
        localSettings.defaultTextEncodingName = "utf-8"

        val identifyKey = SharedPreferenceUtil.get("key_identify_key_(user_id)", "")

        // Without a session cookie the loading page logs in first, then the client redirects to remoteUrl
        if (needLogin) {
            // The loading page is skipped only when cookies exist and the site cookie is
            // non-empty; then FROM_SITE is appended directly, so a URL ending in /list becomes
            // …/list?from=android.
            if (CookieManager.getInstance().hasCookies()) {
                val cookiesStr = CookieManager.getInstance().getCookie("https://www.app-site.example/")
                if (cookiesStr.isNullOrEmpty()) webView.loadUrl("https://www.app-site.example/loading?key=$identifyKey")
                else webView.loadUrl("$remoteUrl?$FROM_SITE")
            } else webView.loadUrl("https://www.app-site.example/loading?key=$identifyKey")
        } else webView.loadUrl(remoteUrl)

        // The listener receives both down and up events, and finish() runs on the first back event
        // it gets. Returning false otherwise leaves the key to default handling.
        webView.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && isFinish) {
                finish()
                true
            } else false
        }

        // Builds the same two-part tips text as the bird screen, but in white.
        birdTipsTv.buildSpannableString {
            addText(string(CommonR.string.app_center_bird_play_tips1), true) {
                config(color(CommonR.color.white), false, true)
            }
            addText(string(CommonR.string.app_center_bird_play_tips), true) {
                config(color(CommonR.color.white), false, fontRes = LibsR.font.mm_hind_medium)
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // destroy() comes last because the WebView can't be used after it.
        webView.apply {
            stopLoading()
            settings.javaScriptEnabled = false
            settings.domStorageEnabled = false
            clearHistory()
            clearView()
            removeAllViews()
            destroy()
        }
    }

    /**
     * Sets fontScale to 1 on every call, so the system font size setting does not scale this
     * screen's text.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        val config = res.configuration
        config.fontScale = 1f//设置正常字体大小的倍数
        res.updateConfiguration(config, res.displayMetrics)
        return res
    }

}
