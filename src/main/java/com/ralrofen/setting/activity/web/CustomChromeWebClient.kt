package com.ralrofen.setting.activity.web

import android.webkit.WebChromeClient

/**
 * The chrome client of the setting web pages. Set so the WebView hands JavaScript dialogs and page
 * titles to a client; it keeps WebChromeClient's default handling.
 */
class CustomChromeWebClient : WebChromeClient()
