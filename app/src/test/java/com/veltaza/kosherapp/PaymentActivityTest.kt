/*
 * Covers PaymentActivity's web payment page, its status polling and the popup that leads to it. It
 * also holds the shared helpers loginAs, logout and advance, which the other test files call too.
 * loginAs goes through the app's own UserApi with the SMS code the backend hands out, so tests
 * start with a real token and a stored profile. Tests mark the user paid on TestSupport.backend
 * and then use advance to move the main looper clock so the screen's polling sees the change.
 * Stopping the screen before marking the user paid checks that polling ends with the screen.
 */
package com.veltaza.kosherapp

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.veltaza.kosherapp.data.api.user.UserApi
import com.veltaza.kosherapp.data.api.user.response.LoginData
import com.veltaza.kosherapp.data.api.user.response.Phone
import com.veltaza.kosherapp.data.api.user.response.SmsCode
import com.veltaza.kosherapp.utils.appblocker.PaymentPopupActivity
import com.veltaza.kosherapp.view.activity.MainActivity
import com.veltaza.kosherapp.view.activity.PaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.AppPreferences
import unnamed.RetrofitServiceFactory
import java.time.Duration

/** Logs [phone] in through the app's UserApi and stores the token and profile, as the sign-in screens do. */
fun loginAs(phone: String, level: Int = 3): LoginData {
    val backend = TestSupport.startHost()
    val api = RetrofitServiceFactory(UserApi::class.java).create()
    // The verification request comes first so the backend has a code for this phone when loginUser
    // sends the one from codeFor.
    api.notSmsVerification(Phone().apply { this.phone = phone; imei = "imei-$phone" }).execute()
    // level defaults to 3, and imei is built from the phone so each test user has its own device
    // id.
    val login = api.loginUser(SmsCode().apply {
        this.phone = phone; smsCode = backend.codeFor(phone); this.level = level; imei = "imei-$phone"
    }).execute().body()!!
    val prefs = AppPreferences(RuntimeEnvironment.getApplication())
    prefs.setAccessToken(login.data.token)
    prefs.setUserProfile(login)
    return login
}

/**
 * Used where a test needs the app's calls made without a usable token.
 */
fun logout() = AppPreferences(RuntimeEnvironment.getApplication()).setAccessToken("")

/** Runs the main looper's clock on by [ms], then lets the calls it started come back. */
fun advance(ms: Long) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    // After the clock jump, half a second of real time is spent idling the looper every 20 ms,
    // about 25 passes, so replies from network threads are posted back and run.
    val end = System.currentTimeMillis() + 500
    while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
}

@RunWith(RobolectricTestRunner::class)
class PaymentActivityTest {

    /** Every call the app makes goes to the backend stand-in on loopback. */
    @Before
    fun host() {
        TestSupport.startHost()
    }

    /**
     * Returns only after the WebView has been given a URL, so callers act on a screen whose page
     * is already set.
     */
    private fun openPayment(): Pair<PaymentActivity, WebView> {
        val controller = Robolectric.buildActivity(PaymentActivity::class.java).setup()
        val activity = controller.get()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        TestSupport.waitFor { shadowOf(webView).lastLoadedUrl != null }
        return activity to webView
    }

    @Test
    fun unpaidStaysOnThePaymentPageAndPollingStopsWithTheScreen() {
        val login = loginAs("0521110001")
        val controller = Robolectric.buildActivity(PaymentActivity::class.java).setup()
        val activity = controller.get()
        val webView = activity.findViewById<WebView>(R.id.web_view)
        TestSupport.waitFor { shadowOf(webView).lastLoadedUrl != null }
        // The page URL must end with the id of the logged-in user.
        assertTrue(shadowOf(webView).lastLoadedUrl, shadowOf(webView).lastLoadedUrl.endsWith("payment/page/${login.data.id}"))
        assertEquals("Premium subscription payment", activity.supportActionBar!!.title)

        // The user is still unpaid, so five seconds of polling must neither finish the screen nor
        // start another activity.
        advance(5000)
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).peekNextStartedActivity())

        // The screen is paused and stopped before the user is marked paid, so ten more seconds
        // with no start shows that polling ended with the screen.
        controller.pause().stop()
        TestSupport.backend.markPaid(login.data.token)
        advance(10000)
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun paidLeavesForMainAndStoresThePaidProfile() {
        val login = loginAs("0521110002")
        val prefs = AppPreferences(RuntimeEnvironment.getApplication())
        // The flag is set to true so the test can check that the paid path clears it.
        prefs.setBlockedPayment(true)
        val (activity, _) = openPayment()

        TestSupport.backend.markPaid(login.data.token)
        // advance moves the polling on, and the wait after it covers a reply that arrives later.
        advance(5000)
        TestSupport.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        assertTrue(prefs.getUserProfile()!!.data.is_paid)
        assertFalse(prefs.isBlockedPayment())
        // A device report for this user follows the switch to paid, checked by waiting on the
        // backend's list.
        TestSupport.waitFor { TestSupport.backend.deviceReports.any { it["user_id"] == login.data.id } }
    }

    @Test
    fun doneLeavesForMain() {
        loginAs("0521110003")
        val (activity, _) = openPayment()
        // Done leaves for MainActivity at once, with no wait.
        activity.findViewById<Button>(R.id.bt_done).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anErrorSwitchesToCloseAndRetry() {
        TestSupport.startHost()
        // Without a token the page request fails, which must swap Done for Retry and Close.
        logout()
        val activity = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()
        TestSupport.waitFor { activity.findViewById<Button>(R.id.bt_retry).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, activity.findViewById<Button>(R.id.bt_close).visibility)
        assertEquals(View.GONE, activity.findViewById<Button>(R.id.bt_done).visibility)
    }

    @Test
    fun popupLeadsToPaymentAndIsCancelableOnlyWhenAsked() {
        val context = RuntimeEnvironment.getApplication()
        // With "cancelable_dialog" set to true the dialog can be cancelled, and without the extra
        // it cannot.
        Robolectric.buildActivity(PaymentPopupActivity::class.java,
            Intent(context, PaymentPopupActivity::class.java).putExtra("cancelable_dialog", true)).setup()
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable)

        val popup = Robolectric.buildActivity(PaymentPopupActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(shadowOf(dialog).isCancelable)
        // The positive button starts PaymentActivity, and idling the looper lets the start and the
        // finish run before they are checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PaymentActivity::class.java.name, shadowOf(popup).nextStartedActivity.component!!.className)
        assertTrue(popup.isFinishing)
    }
}
