/*
 * Shows a web page in a WebView under an action bar with an up arrow, using the title and address
 * that newIntent puts into the launching Intent. onCreate joins the url extra to
 * AppFlags.Keys.baseUrl and loads it. ProgressWebViewClient then hides the progress bar once the
 * page finishes or a load error arrives.
 */
package com.veltaza.kosherapp.view.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.annotation.RequiresApi
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.base.BaseActivity
import unnamed.AppFlags

class TextActivity : BaseActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text)

        initWebView()
        val progressBar: ProgressBar = findViewById(R.id.progress)

        // The extra is joined to AppFlags.Keys.baseUrl by plain string concatenation, so callers
        // of newIntent pass only the part after the base. A missing extra makes Kotlin append the
        // text null.
        webView.loadUrl(AppFlags.Keys.baseUrl + intent.getStringExtra(AppFlags.Keys.urlKey))
        webView.webViewClient = ProgressWebViewClient(progressBar)

        // Both !! calls throw if the activity's theme supplies no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.title = intent.getStringExtra(titleExtraKey)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow behaves like the system back button rather than opening a fixed parent
            // screen.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun initWebView() {
        webView = findViewById(R.id.webView)
    }

    /**
     * Each finish and error callback only hides the bar and nothing here shows it again, so it
     * stays hidden after the first callback fires.
     */
    class ProgressWebViewClient(private val progressBar: ProgressBar) : WebViewClient() {

        override fun onPageFinished(view: WebView?, url: String?) {
            progressBar.visibility = View.GONE
            super.onPageFinished(view, url)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            progressBar.visibility = View.GONE
            super.onReceivedError(view, request, error)
        }

        /**
         * The older error callback is kept so that devices which still call it also hide the bar
         * on failure.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            progressBar.visibility = View.GONE
            super.onReceivedError(view, errorCode, description, failingUrl)
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            progressBar.visibility = View.GONE
            super.onReceivedHttpError(view, request, errorResponse)
        }

        /**
         * Clicked links load in this same WebView instead of going to another app. The API 21+
         * overload below does the same with the request URL, and its !! throws if the request is
         * null.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return false
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            view?.loadUrl(request?.url!!.toString())
            return false
        }
    }

    companion object {
        private val titleExtraKey = "title"

        fun newIntent(context: Context, url: String, title: String): Intent {
            val intent = Intent(context, TextActivity::class.java)
            intent.putExtra(titleExtraKey, title)
            intent.putExtra(AppFlags.Keys.urlKey, url)
            return intent
        }
    }
}
