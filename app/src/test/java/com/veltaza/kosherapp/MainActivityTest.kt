/*
 * Checks what MainActivity does at start for three kinds of user: one not signed in, a set-up user
 * and a promo-code user, and also that the home list shows the backend's categories. Each test
 * reads Robolectric's shadow records of started activities and shown dialogs in order, so the
 * sequence of starts and prompts is part of what is checked. The promo test drives two dialogs in
 * turn, phone entry and then an AlertDialog for the code, and uses findEditText to reach the code
 * field inside the AlertDialog's view tree.
 */
package com.veltaza.kosherapp

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.kosherapp.data.api.user.UserApi
import com.veltaza.kosherapp.data.api.user.parameters.PromoCodeLogin
import com.veltaza.kosherapp.host.source.LaunchVPN
import com.veltaza.kosherapp.lock.receiver.AdminReceiver
import com.veltaza.kosherapp.view.activity.AdsActivity
import com.veltaza.kosherapp.view.activity.MainActivity
import com.veltaza.kosherapp.view.activity.RegisteringFlowActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.AppPreferences
import unnamed.DisclaimerDialog
import unnamed.PhoneInputDialog
import unnamed.RetrofitServiceFactory

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun homeShowsTheBackendsCategories() {
        TestSupport.startHost()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        TestSupport.waitFor { (list.adapter?.itemCount ?: 0) > 1 }
        // A RecyclerView only creates children for the rows it lays out, so a tall 6000-pixel
        // layout is given to get the category rows bound.
        list.measure(0, 0); list.layout(0, 0, 1080, 6000)
        // mapNotNull skips any child that has no title view.
        val titles = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.title)?.text?.toString() }
        assertTrue(titles.toString(), titles.containsAll(listOf("Games", "Education")))
    }

    @Test
    fun aUserNotSetUpIsSentToTheRegisteringFlowWithTheWelcomeTexts() {
        TestSupport.startHost()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var next: android.content.Intent? = null
        // The registering flow is started after an asynchronous step, so the test waits for the
        // first started activity and keeps it.
        TestSupport.waitFor { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        assertEquals(RegisteringFlowActivity::class.java.name, next!!.component!!.className)
        assertTrue(next!!.getStringExtra("splash_body")!!.isNotEmpty())
        // Neither the filter nor the admin prompt comes before sign-up.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aSetUpUserStartsTheFilterAndIsAskedForDeviceAdmin() {
        // Level 2 plus permission group 2 make a user that counts as set up, so sign-up is
        // skipped.
        loginAs("0524444444", level = 2)
        AppPreferences(RuntimeEnvironment.getApplication()).setUserPermissionGroup(2)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // generateSequence drains every queued start until nextStartedActivity returns null, so
        // the check holds wherever the filter launch falls among the starts.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component!!.className }.toList()
        assertTrue(started.toString(), LaunchVPN::class.java.name in started)

        val dialog = ShadowDialog.getLatestDialog() as DisclaimerDialog
        // The disclaimer's next button sends the device-admin request, naming AdminReceiver as the
        // component to enable.
        dialog.findViewById<Button>(R.id.disclaimer_next).performClick()
        val admin = shadowOf(activity).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.action)
        val receiver = ComponentName(activity, AdminReceiver::class.java)
        assertEquals(receiver, admin.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))

        // With the admin active, the next start shows no dialog.
        shadowOf(activity.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(receiver)
        // This second start runs with the admin active, and the latest dialog is still the first
        // disclaimer, so no new dialog was shown.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun aPromoUserSeesTheOpeningAdAndVerifiesThePhone() {
        val backend = TestSupport.startHost()
        val prefs = AppPreferences(RuntimeEnvironment.getApplication())
        prefs.setUuid("device-1")
        var login: com.veltaza.kosherapp.data.api.user.response.LoginData? = null
        // The promo login runs on its own thread, and join waits for it, so login is set before
        // the token is stored.
        Thread {
            login = RetrofitServiceFactory(UserApi::class.java).create().loginWithPromocode(PromoCodeLogin("PROMO2024", "device-1", 2)).execute().body()
        }.apply { start(); join() }
        prefs.setAccessToken(login!!.data.token)
        prefs.setUserPermissionGroup(2)
        // With the promo flag set, the start opens the "opening" ad first and then shows the phone
        // dialog.
        prefs.setLoggedWithPromo(true)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ad = shadowOf(activity).nextStartedActivity
        assertEquals(AdsActivity::class.java.name, ad.component!!.className)
        assertEquals("opening", ad.getStringExtra("ads_type"))

        val phoneDialog = ShadowDialog.getLatestDialog() as PhoneInputDialog
        // The number is typed with a dash, but the code is looked up for the digits alone, so the
        // dialog must send the number without the dash.
        phoneDialog.findViewById<EditText>(R.id.etNumber).setText("050-1234567")
        phoneDialog.findViewById<Button>(R.id.button_next).performClick()
        // The code dialog appears only after the phone request returns.
        TestSupport.waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val codeDialog = ShadowDialog.getLatestDialog() as AlertDialog
        findEditText(codeDialog.window!!.decorView).setText(backend.codeFor("0501234567"))
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Phone verification is stored once the right code is accepted.
        TestSupport.waitFor { prefs.isPhoneVerified() }
    }

    /**
     * A depth-first search that returns the first EditText under view. runCatching drops branches
     * that have none, and first() throws NoSuchElementException when no EditText is found.
     */
    private fun findEditText(view: android.view.View): EditText = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).mapNotNull { runCatching { findEditText(view.getChildAt(it)) }.getOrNull() }.first()
        else -> throw NoSuchElementException()
    }
}
