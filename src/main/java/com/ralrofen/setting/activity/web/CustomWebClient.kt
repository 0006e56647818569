/*
 * Handles page-level events for the app's WebViews: it asks the user for HTTP auth credentials,
 * decides which URLs stay inside the WebView, and completes the two-step login load. When a page
 * whose URL contains /loading finishes, it loads remoteUrl with fromSite appended instead of
 * reporting completion.
 */
package com.ralrofen.setting.activity.web

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.ralrofen.common.R

class CustomWebClient(
    private val context: Context,
    private val remoteUrl: String,
    private val onPageFinished: () -> Unit,
    private val fromSite: String = "from=android",
    private val goProfile:((String)->Unit)?=null,
) : WebViewClient() {

    /**
     * The dialog cannot be dismissed with back or an outside touch, so the request is resolved
     * only by OK, which proceeds with the typed name and password, or by CANCEL.
     */
    override fun onReceivedHttpAuthRequest(view: WebView?, handler: HttpAuthHandler?, host: String?, realm: String?) {
        val layout=View.inflate(context, R.layout.dialog_http_auth,null)
        val etName=layout.findViewById<EditText>(R.id.et_name)
        val etPwd=layout.findViewById<EditText>(R.id.et_pwd)
        AlertDialog.Builder(context).setTitle("Auth").setView(layout).setCancelable(false).setPositiveButton( "OK"){dialog, _ ->
            handler?.proceed(etName.text.toString(),etPwd.text.toString())
            dialog.dismiss()
        }.setNegativeButton("CANCEL"){dialog, _ ->
            handler?.cancel()
            dialog.dismiss() }.create().show()
    }

    /**
     * Returning true stops the WebView from loading the URL. Null requests and non-http schemes
     * are blocked, and profile links are passed to goProfile with their userId; for example,
     * …userProfile?userId=42 gives "42", and a missing parameter gives an empty string.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request == null) return true
        val url = request.url.toString()
        return if (url.startsWith("http") || url.startsWith("https")) {
            if (goProfile!=null&& url.contains("userProfile?userId")){
                val userId=Uri.parse(url).getQueryParameter("userId")
                goProfile.invoke(userId?:"")
                true
            }else false
        } else {
            true
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // The login loading page finished; continue to the real target
        when {
            // onPageFinished is not called on this path, so the loading view stays up until the
            // target page finishes.
            url?.contains("/loading") == true -> view!!.loadUrl("$remoteUrl?$fromSite")
            else -> onPageFinished()
        }
    }
}
