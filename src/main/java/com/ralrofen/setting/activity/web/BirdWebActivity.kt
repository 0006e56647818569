/*
 * Shows the bird game page in a WebView set up from intent extras. When login is required and no
 * site cookie exists, it first loads a loading URL that carries the stored key. CustomWebClient
 * then redirects to the target and calls back to replace the loading view and show or hide the
 * tips. Two buttons either share a fixed game link or fetch a fresh key and route to the rank
 * page.
 */
package com.ralrofen.setting.activity.web

import android.content.Intent
import android.content.res.Resources
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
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

class BirdWebActivity : BaseActivity() {

    companion object {
        /**
         * Query appended to remoteUrl when a site cookie allows skipping the loading page;
         * CustomWebClient appends the same text by default after the loading page.
         */
        const val FROM_SITE = "from=android"
    }

    private var needLogin = false
    private var showBirdTips = false
    private val webView: WebView by bind(R.id.webview)
    private val dataLoading: DataLoadingView by bind(R.id.loadingView)
    private val birdTipsTv: TextView by bind(R.id.birdTips)
    /**
     * Nullable because getStringExtra returns null when web_title is absent; in that case no
     * toolbar title or back button is set.
     */
    private var title: String? = ""
    private var remoteUrl: String = ""

    private val shareGame by bind<TextView>(R.id.share_game)
    private val rankList by bind<TextView>(R.id.rank_list)

    override fun getLayoutId(): Int = R.layout.activity_bird_webview

    override fun initView() {

        title = intent.getStringExtra("web_title")
        remoteUrl = intent.getStringExtra("web_url").toString()
        needLogin = intent.getBooleanExtra("need_login", false)
        showBirdTips = intent.getBooleanExtra("web_show_bird_tips", false)
        title?.let {
            toolbar.center(it)
            toolbar.left(CommonR.drawable.icon_back).click { finish() }
        }
        // The loading view stays up until the client callback runs, which happens only when a page
        // whose URL lacks /loading finishes.
        dataLoading.showLoading()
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

        // The default is an empty string when no key has been stored, so the loading URL then
        // carries an empty key parameter.
        val identifyKey = SharedPreferenceUtil.get("key_identify_key_(user_id)", "")

        // Without a session cookie the loading page logs in first, then the client redirects to remoteUrl
        if (needLogin) {
            // The loading page is skipped only when some cookie exists and the site cookie is
            // non-empty; for example, a remoteUrl ending in /game is then loaded as
            // …/game?from=android.
            if (CookieManager.getInstance().hasCookies()) {
                val cookiesStr = CookieManager.getInstance().getCookie("https://www.app-site.example/")
                if (cookiesStr.isNullOrEmpty()) webView.loadUrl("https://www.app-site.example/loading?key=$identifyKey")
                else webView.loadUrl("$remoteUrl?$FROM_SITE")
            } else webView.loadUrl("https://www.app-site.example/loading?key=$identifyKey")
        } else webView.loadUrl(remoteUrl)

        // The tips text joins two string resources in the same colour, and the second part also
        // uses the mm_hind_medium font.
        birdTipsTv.buildSpannableString {
            addText(string(CommonR.string.app_center_bird_play_tips1), true) {
                config(color(CommonR.color.color_736e36), false, true)
            }
            addText(string(CommonR.string.app_center_bird_play_tips), true) {
                config(color(CommonR.color.color_736e36), false, fontRes = LibsR.font.mm_hind_medium)
            }
        }

        shareGame.click { goToShare("https://www.app-site.example/clumsyBird") }
        rankList.click { getIdentifyKey() }
    }

    private fun goToShare(url: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, url)
        intent.type = "text/plain"
        startActivity(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // JavaScript and DOM storage are turned off and history and child views are cleared before
        // destroy(), which comes last because the WebView can't be used after it.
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
     * Sets fontScale to 1 on every lookup, so the system font size setting does not enlarge this
     * screen's text.
     */
    override fun getResources(): Resources {
        val res = super.getResources()
        val config = res.configuration
        config.fontScale = 1f//设置正常字体大小的倍数
        res.updateConfiguration(config, res.displayMetrics)
        return res
    }

    /**
     * All WebView cookies are cleared before a new key is requested, so the site-cookie check in
     * initView no longer finds the old session. On success the key is stored and used; on error
     * the last stored key is used instead. dismissLoading is passed as onComplete.
     */
    private fun getIdentifyKey() {
        CookieManager.getInstance().removeAllCookies {}
        showLoading()
        ApiService.api.getIdentifyKey().compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onSuccess = {
            SharedPreferenceUtil.put("key_identify_key_(user_id)", it["key"])
            goRankList(it["key"])
        },onError={
            goRankList(SharedPreferenceUtil.get("key_identify_key_(user_id)", ""))
        },onComplete = { dismissLoading() }))
    }

    /**
     * Opens the rank route with the rank URL and title, sets is_finish and need_login to true, and
     * passes the key as identify_key; the key must be a String at runtime for the cast to succeed.
     */
    private fun goRankList(key: Any?) {
        go("/setting/bird_rank_page") {
            withString("web_url", "https://www.app-site.example/game/clumsy-bird/rank/list")
            withString("web_title", string(CommonR.string.app_center_bird_title))
            withBoolean("is_finish", true)
            withBoolean("need_login", true)
            withString("identify_key", key as String)
        }
    }

}
