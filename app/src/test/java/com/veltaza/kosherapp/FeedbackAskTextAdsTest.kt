/*
 * Drives the feedback, ask, text and ad screens under Robolectric against the local backend that
 * TestSupport starts, and checks both what each screen shows and what reaches that backend. Most
 * tests build an activity, act on its views, then wait on a condition such as isFinishing before
 * reading TestSupport.backend, because the send completes after the click returns. The ad tests
 * move the main looper clock with advance, from the payment test file, to step the countdown. One
 * test points AppFlags.Keys.baseUrl at a local HttpServer and puts the old value back in a finally
 * block.
 */
package com.veltaza.kosherapp

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.veltaza.kosherapp.view.activity.AdsActivity
import com.veltaza.kosherapp.view.activity.AskActivity
import com.veltaza.kosherapp.view.activity.FeedbackActivity
import com.veltaza.kosherapp.view.activity.TextActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.AppFlags
import unnamed.AppPreferences
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FeedbackAskTextAdsTest {

    @Test
    fun feedbackShowsContactsSendsAndCloses() {
        // loginAs stores a real token and profile first, so the sent feedback carries this user's
        // id, which is checked at the end.
        val login = loginAs("0521110011")
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        // The contact fields fill in after a load, so the asserts below wait for the phone text
        // first.
        TestSupport.waitFor { activity.findViewById<TextView>(R.id.tv_phone).text.isNotEmpty() }
        assertEquals("03-5550100", activity.findViewById<TextView>(R.id.tv_phone).text.toString())
        assertEquals("support@example.com", activity.findViewById<TextView>(R.id.tv_email).text.toString())
        assertEquals("Sun-Thu 09:00-17:00", activity.findViewById<TextView>(R.id.tv_time).text.toString())
        assertEquals("1 Example St, Bnei Brak", activity.findViewById<TextView>(R.id.tv_info).text.toString())

        activity.findViewById<EditText>(R.id.message_input).setText("Please add a siddur app")
        // The counter shows the message length: "Please add a siddur app" is 23 characters.
        assertEquals("23", activity.findViewById<TextView>(R.id.counter_text).text.toString())
        activity.findViewById<Button>(R.id.button).performClick()
        // Finishing is the sign that the send succeeded, and only then is the backend list
        // checked.
        TestSupport.waitFor { activity.isFinishing }
        assertTrue(TestSupport.backend.feedback.any { it["user_id"] == login.data.id && it["message"] == "Please add a siddur app" })
    }

    /**
     * With no token the send is refused: the screen must toast "Access denied" and stay open
     * rather than finish.
     */
    @Test
    fun feedbackWithoutATokenToastsAccessDenied() {
        // The host is started directly because loginAs is not called here, and logout then leaves
        // the app with no usable token.
        TestSupport.startHost()
        logout()
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.message_input).setText("hello")
        activity.findViewById<Button>(R.id.button).performClick()
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Access denied" }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun askFillsCategoriesChecksTheFieldsAndSends() {
        val login = loginAs("0521110012")
        val activity = Robolectric.buildActivity(AskActivity::class.java).setup().get()
        val spinner = activity.findViewById<Spinner>(R.id.category_spinner)
        // The spinner adapter arrives after the categories load; its five entries are the
        // spinner_title prompt at position 0 plus four categories.
        TestSupport.waitFor { spinner.adapter != null }
        assertEquals(5, spinner.adapter.count)
        assertEquals(activity.getString(R.string.spinner_title), spinner.selectedItem)

        val title = activity.findViewById<EditText>(R.id.et_title)
        val question = activity.findViewById<EditText>(R.id.et_question)
        val send = activity.findViewById<Button>(R.id.bt_share)
        // The checks run in the order title, question, category: a one-letter title is flagged
        // first, then a one-letter question once the title is valid, and once both are valid the
        // missing category gives a toast.
        title.setText("W"); question.setText("A navigation app")
        send.performClick()
        assertNotNull(title.error)
        title.setText("Waze"); question.setText("A")
        send.performClick()
        assertNotNull(question.error)
        question.setText("A navigation app")
        send.performClick()
        assertEquals("Select category", ShadowToast.getTextOfLatestToast())
        // Idling the looper lets any send the click posted run before the test checks that nothing
        // was recorded.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(TestSupport.backend.asks.none { it["user_id"] == login.data.id })

        // Position 2 must arrive as category_id 3 in the stored ask.
        spinner.setSelection(2)
        send.performClick()
        TestSupport.waitFor { activity.isFinishing }
        assertTrue(TestSupport.backend.asks.any {
            it["user_id"] == login.data.id && it["title"] == "Waze" && it["description"] == "A navigation app" && it["category_id"] == 3 })
    }

    @Test
    fun textLoadsTheBasePlusPathWithItsTitle() {
        TestSupport.startHost()
        val context = RuntimeEnvironment.getApplication()
        // newIntent carries a path and a title, and the screen loads AppFlags.Keys.baseUrl with
        // the path appended as it is, as the URL assert below checks.
        val activity = Robolectric.buildActivity(TextActivity::class.java,
            TextActivity.newIntent(context, "api/user/terms_of_usage", "Terms of usage")).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals(AppFlags.Keys.baseUrl + "api/user/terms_of_usage", shadowOf(webView).lastLoadedUrl)
        assertEquals("Terms of usage", activity.supportActionBar!!.title)
        val progress = activity.findViewById<ProgressBar>(R.id.progress)
        // The progress bar stays visible until the WebViewClient reports the page finished, which
        // the next lines fire by hand.
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.GONE, progress.visibility)
    }

    /**
     * Builds AdsActivity with the "ads_type" extra that the screen reads to choose which ad to
     * load.
     */
    private fun openAd(type: String) = Robolectric.buildActivity(AdsActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), AdsActivity::class.java).putExtra("ads_type", type)).setup().get()

    @Test
    fun adShowsItsImageCountsDownFromFourThenCloses() {
        TestSupport.startHost()
        val activity = openAd("category")
        val timer = activity.findViewById<TextView>(R.id.tv_timer)
        // The countdown reads 4 before any time passes.
        assertEquals("4", timer.text.toString())
        TestSupport.waitFor { activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        // Once the progress bar is gone the ad has loaded, and the stored ads timeout reads 30.
        assertEquals(30L, AppPreferences(activity).getAdsTimeout())

        advance(1000)
        assertEquals("3", timer.text.toString())
        // Back is ignored while the countdown runs: the activity keeps running and the timer does
        // not move.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertEquals("3", timer.text.toString())
        // Two more seconds take the timer from 3 to 1, and the fourth second replaces the timer
        // with the close button.
        repeat(2) { advance(1000) }
        assertEquals("1", timer.text.toString())
        advance(1000)
        val close = activity.findViewById<ImageView>(R.id.iv_close)
        assertEquals(View.VISIBLE, close.visibility)
        assertEquals(View.GONE, timer.visibility)
        close.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anEmptyAdsListOrAnErrorClosesTheAd() {
        TestSupport.startHost()
        val saved = AppFlags.Keys.baseUrl
        // Port 0 lets the system pick a free port, which is read back from server.address.port
        // when the base URL is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The handler reads answer on each request, so changing it between the two opens gives the
        // first an empty list and the second a 500.
        var answer = 200 to """{"success":true,"data":[]}"""
        server.createContext("/") { ex ->
            val body = answer.second.toByteArray()
            ex.sendResponseHeaders(answer.first, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            AppFlags.Keys.baseUrl = "http://127.0.0.1:${server.address.port}/"
            val empty = openAd("opening")
            TestSupport.waitFor { empty.isFinishing }
            answer = 500 to """{"success":false,"error":"Server error"}"""
            val failed = openAd("opening")
            TestSupport.waitFor { failed.isFinishing }
        } finally {
            // Restoring the base URL keeps the other tests, which share AppFlags.Keys, pointed at
            // the TestSupport host.
            AppFlags.Keys.baseUrl = saved
            server.stop(0)
        }
    }
}
