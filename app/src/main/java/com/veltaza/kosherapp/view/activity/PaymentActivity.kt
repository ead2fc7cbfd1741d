/*
 * Shows a payment page in a WebView whose URL and title come from SubscriptionScheduler through
 * showWebUrl, and returns to MainActivity once the presenter reports success. Loading a URL starts
 * the presenter's schedule and onResume asks it to check the subscription. onStop and hideLoading
 * cancel the schedule, so it runs only while the page is active. showSuccess marks the stored
 * profile as paid before leaving, and hideLoading swaps the done button for close and retry
 * buttons. The WebView's history is saved and restored across recreation, and the back key steps
 * through that history before leaving.
 */
package com.veltaza.kosherapp.view.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.base.BaseActivity
import com.veltaza.kosherapp.data.api.user.response.UserDeviceToken
import com.veltaza.kosherapp.data.api.user.response.WebUrl
import unnamed.AppFlags
import unnamed.AppLog
import unnamed.AppPreferences
import unnamed.DeviceInfo
import unnamed.SubscriptionScheduler
import unnamed.WebUrlView

class PaymentActivity : BaseActivity(), View.OnClickListener, WebUrlView {
    private lateinit var mWebView: WebView
    private val presenter = SubscriptionScheduler(this, this)

    @SuppressLint("UseSparseArrays") private val pendingStates = HashMap<Int, Boolean>()

    private val logTag = PaymentActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_web_view)
        setupWebView()
        findViewById<Button>(R.id.bt_done).setOnClickListener(this)
        // On recreation the page is restored from the bundle instead of being loaded again, and
        // schedule() is restarted because onStop cancelled it.
        savedInstanceState?.let {
            mWebView.restoreState(savedInstanceState)
            presenter.schedule()
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.checkSubscription()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved before super, so the WebView's history is in the bundle that onCreate later passes
        // to restoreState.
        mWebView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        presenter.cancelSchedule()
        super.onStop()
    }

    override fun showSuccess() {
        val prefs = AppPreferences(this)
        val userProfile = prefs.getUserProfile()
        // The ?. calls skip the flag when no profile or no data is stored. The profile is written
        // back either way, and the blocked-payment flag is cleared.
        userProfile?.data?.is_paid = true
        prefs.setUserProfile(userProfile)
        prefs.setBlockedPayment(false)
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            val deviceToken = UserDeviceToken(userPreferences.getDeviceToken(), AppFlags.Keys.platform,
                    DeviceInfo.displayName, userPreferences.serialNumber,
                    userPreferences.uuid, userPreferences.getUserPermissionGroup())
            presenter.updateDeviceToken(deviceToken)
        }

        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onBackPressed() {
        // Back steps through the page's own history first and leaves the activity only when there
        // is none left.
        if (mWebView.canGoBack()) {
            mWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun showWebUrl(webUrl: WebUrl) {
        mWebView.loadUrl(webUrl.url)
        supportActionBar?.title = webUrl.header
        presenter.schedule()
    }

    override fun onClick(v: View) {
        pendingStates.forEach {
            if (it.value) {
                return
            }
        }

        // Each branch compares the clicked id with a button's id. Close and retry only get this
        // listener after hideLoading has run.
        when(v.id) {
            findViewById<Button>(R.id.bt_close).id -> {
                finish()
            }
            findViewById<Button>(R.id.bt_done).id -> {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
            findViewById<Button>(R.id.bt_retry).id -> presenter.fetchWebUrl()
        }
    }

    override fun showError(error: String) {

    }

    override fun hideLoading() {
        // Replaces done with close and retry and attaches their listeners here. It also stops the
        // schedule until showWebUrl starts it again.
        findViewById<Button>(R.id.bt_done).visibility = View.GONE
        findViewById<Button>(R.id.bt_close).visibility = View.VISIBLE
        findViewById<Button>(R.id.bt_retry).visibility = View.VISIBLE

        findViewById<Button>(R.id.bt_close).setOnClickListener(this)
        findViewById<Button>(R.id.bt_retry).setOnClickListener(this)
        presenter.cancelSchedule()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        mWebView = findViewById(R.id.web_view)
        with(mWebView) {
            settings.javaScriptEnabled = true
            settings.minimumFontSize = 16
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = false
            settings.displayZoomControls = false
            settings.setSupportZoom(false)
            settings.userAgentString = "Desktop"
            // mixedContentMode exists only from API 21, so older devices keep the WebView's
            // default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
            webViewClient = PaymentWebClient()
            webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                    AppLog.log(logTag, "IsUser = $isUserGesture ${view?.url}")
                    return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
                }

                override fun onHideCustomView() {
                    super.onHideCustomView()
                    AppLog.log(logTag, "OnHideView")
                }

                // Returning true tells the WebView that this client handles the alert. Confirming
                // the result at once lets the page's script continue without waiting for the OK
                // button.
                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    val alertDialog = AlertDialog.Builder(view!!.context)
                            .setTitle("Alert")
                            .setMessage(message)
                            .setPositiveButton("OK") { _, _ ->
                            }.create()
                    alertDialog.show()
                    result?.confirm()
                    return true
                }
            }
        }
    }

    /**
     * Returning true cancels a navigation in the WebView, so only links whose host equals the one
     * checked here load inside it. Every other URL is dropped, since nothing here opens it
     * anywhere else.
     */
    private class PaymentWebClient : WebViewClient() {

        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val uri = Uri.parse(url)
            return uri.host != "direct.tranzila.com"
        }

        @SuppressLint("NewApi")
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val uri = request?.url
            return uri?.host != "direct.tranzila.com"
        }
    }
}
