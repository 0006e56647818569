package com.ralrofen.setting.activity.web

import android.webkit.WebView
import com.ralrofen.common.router.CompSetting
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R
import com.ralrofen.common.R as CommonR

/**
 * The rank list of the bird game (route /setting/bird_rank_page), a web page. With "need_login"
 * the site's loading page first signs in with the "identify_key" the caller passes, and the client
 * then goes on to "web_url". With "is_finish" back closes the screen at once; otherwise it steps
 * back through the page history first.
 */
class BirdRankListActivity : BaseActivity() {
    private val webView: WebView by bind(R.id.webview)
    private val dataLoading: DataLoadingView by bind(R.id.loadingView)
    private var isFinish = false

    override fun getLayoutId(): Int = R.layout.activity_bird_rank_list_webview

    override fun initView() {
        val remoteUrl = intent.getStringExtra(CompSetting.WebPage.WEB_URL).orEmpty()
        isFinish = intent.getBooleanExtra(CompSetting.WebPage.IS_FINISH, false)
        toolbar.left(CommonR.drawable.icon_back).click { finish() }
        intent.getStringExtra(CompSetting.WebPage.WEB_TITLE)?.let { toolbar.center(it) }
        dataLoading.showLoading()
        webView.webViewClient = CustomWebClient(this, remoteUrl, onPageFinished = { dataLoading.showContentView() })
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        if (intent.getBooleanExtra(CompSetting.WebPage.NEED_LOGIN, false)) {
            val identifyKey = intent.getStringExtra(CompSetting.WebPage.IDENTIFY_KEY).orEmpty()
            webView.loadUrl("https://www.app-site.example/loading?key=$identifyKey")
        } else {
            webView.loadUrl(remoteUrl)
        }
    }

    override fun onBackPressed() {
        if (!isFinish && webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.stopLoading()
        webView.destroy()
    }
}
