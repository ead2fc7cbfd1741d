/*
 * Checks the user-details screen for a logged-in user. The login goes straight through the
 * Retrofit UserApi against the stub backend, and its token is saved in AppPreferences before the
 * activity opens. Pressing continue with a field empty shows a toast naming that field. Typing in
 * the city field brings up matching cities, and picking a row fills the field and hides the list.
 * A complete form sends the details, which the backend records.
 */
package com.veltaza.kosherapp

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.kosherapp.data.api.user.UserApi
import com.veltaza.kosherapp.data.api.user.response.Phone
import com.veltaza.kosherapp.data.api.user.response.SmsCode
import com.veltaza.kosherapp.utils.appblocker.UserDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.AppPreferences
import unnamed.RetrofitServiceFactory
import java.time.Duration

/**
 * User details (J6): the required fields, the city search and the update, for a logged-in user.
 */
@RunWith(RobolectricTestRunner::class)
class UserDetailsTest {

    @Test
    fun detailsNeedANameAndAChosenCityThenUpdateTheUser() {
        val backend = TestSupport.startHost()
        val prefs = AppPreferences(RuntimeEnvironment.getApplication())
        val phone = "0504445555"
        val api = RetrofitServiceFactory(UserApi::class.java).create()
        // The SMS request comes first, so the backend holds a code for this phone for codeFor to
        // return.
        api.smsVerification(Phone().apply { this.phone = phone; imei = "imei-details" }).execute()
        // execute() runs the call on the test thread, so the token exists before the screen opens;
        // the code is sent with level 2.
        val login = api.loginUser(SmsCode().apply { this.phone = phone; smsCode = backend.codeFor(phone); level = 2 }).execute().body()!!
        prefs.setAccessToken(login.data.token)
        // Set true here and read back as false at the end, after the update.
        prefs.setUserDetails(true)

        val activity = Robolectric.buildActivity(UserDetailsActivity::class.java).setup().get()
        val next = activity.findViewById<View>(R.id.bt_continue)
        next.performClick()
        assertEquals("שם מלא", ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.et_name).setText("Dana Levi")
        // With a name entered, the next toast names the city field, so the name is checked before
        // the city.
        next.performClick()
        assertEquals("ישוב מגורים", ShadowToast.getTextOfLatestToast())

        activity.findViewById<EditText>(R.id.et_city).setText("jeru")
        // The clock moves a second after typing, so work posted with a delay has run before the
        // list is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val list = activity.findViewById<RecyclerView>(R.id.rv_city)
        TestSupport.waitFor { list.adapter?.itemCount == 1 && list.visibility == View.VISIBLE }
        list.measure(0, 0); list.layout(0, 0, 1080, 600)
        list.getChildAt(0).performClick()
        assertEquals("Jerusalem", activity.findViewById<EditText>(R.id.et_city).text.toString())
        assertEquals(View.GONE, list.visibility)

        next.performClick()
        TestSupport.waitFor { activity.isFinishing }
        val details = backend.userDetails.last()
        assertEquals("Dana Levi", details["full_name"])
        // sex arrives as male though the test never sets it, and city_id is the picked row's id,
        // 1.
        assertEquals("male", details["sex"])
        assertEquals(1, details["city_id"])
        assertFalse(prefs.isUserDetails())
        assertTrue(backend.tokenFor(phone) == prefs.getAccessToken())
    }
}
