/*
 * Walks the sign-up screens one activity at a time with Robolectric against the stub backend. Each
 * intent an activity starts is handed to the next screen's build, so a flow crosses activities
 * without a real task stack. prefs seeds AppPreferences with a fresh uuid, permission group and
 * level before a screen opens. started waits for the next intent an activity started and consumes
 * it, and submit fills the new-account form and presses next. Codes, tokens, device reports,
 * registrations and payment state are read back from the backend object to check what the screens
 * sent.
 */
package com.veltaza.kosherapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.veltaza.kosherapp.data.api.content.response.UserLevel
import com.veltaza.kosherapp.data.api.user.response.LoginData
import com.veltaza.kosherapp.view.activity.MainActivity
import com.veltaza.kosherapp.view.activity.NewAccountActivity
import com.veltaza.kosherapp.view.activity.NewAccountSmsActivity
import com.veltaza.kosherapp.view.activity.NewEmailActivity
import com.veltaza.kosherapp.view.activity.PaymentActivity
import com.veltaza.kosherapp.view.activity.RegisteringFlowActivity
import com.veltaza.kosherapp.view.activity.TextActivity
import com.veltaza.kosherapp.view.activity.UserPermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.AppFlags
import unnamed.AppPreferences
import unnamed.PhoneInputDialog
import java.time.Duration

/**
 * Sign-up (J5): the level choice, the phone and promo logins, e-mail registration, and the form's
 * branches, each from its first screen against the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    /**
     * A getter, so the application is read on each use rather than captured once.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * nanoTime makes each call's uuid differ. level sets both the permission group and the
     * UserLevel id, and payment becomes that level's isPayment flag.
     */
    private fun prefs(level: Int = 2, payment: Boolean = false) = AppPreferences(app).apply {
        setUuid("imei-" + System.nanoTime())
        setUserPermissionGroup(level)
        setUserLevel(UserLevel(level, "level $level", payment))
    }

    /**
     * peekNextStartedActivity waits without consuming; nextStartedActivity then removes the
     * intent, so a second call waits for a newer start. It fails after waitFor's default 10
     * seconds.
     */
    private fun started(activity: Activity): Intent {
        TestSupport.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Waits until a Snackbar text view is in the activity's hierarchy, then returns its text.
     */
    private fun snackbarText(activity: Activity): String {
        TestSupport.waitFor { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
    }

    /** A new-account screen with its fields filled and the terms accepted, its next button pressed. */
    private fun submit(phone: String = "", promo: String = "", agent: String = ""): NewAccountActivity {
        val activity = Robolectric.buildActivity(NewAccountActivity::class.java).setup().get()
        // Blank defaults leave fields empty, which is how the promo-only and agent-only cases
        // leave out the phone.
        activity.findViewById<EditText>(R.id.etNumber).setText(phone)
        activity.findViewById<EditText>(R.id.et_promocode).setText(promo)
        activity.findViewById<EditText>(R.id.et_agent_code).setText(agent)
        // The terms box is ticked every time, so the outcomes checked depend on the three fields
        // alone.
        activity.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        activity.findViewById<View>(R.id.button_next).performClick()
        return activity
    }

    private fun enterCode(sms: NewAccountSmsActivity, code: String) {
        sms.findViewById<EditText>(R.id.etNumber).setText(code)
        sms.findViewById<View>(R.id.button_next).performClick()
    }

    @Test
    fun levelsLeadToNewAccountOrForAPaidProfileToTheDeviceUpdate() {
        val backend = TestSupport.startHost()
        // The permission is granted in the shadow application here and again through
        // onRequestPermissionsResult below, so both places report it granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val intro = Intent(app, RegisteringFlowActivity::class.java)
            .putExtra("splash_body", "Welcome").putExtra("splash_price", "Free").putExtra("splash_bottom", "Terms")
        val flow = Robolectric.buildActivity(RegisteringFlowActivity::class.java, intro).setup().get()
        // tv_price showing the splash_price extra proves the intro screen read its extras.
        assertEquals("Free", flow.findViewById<TextView>(R.id.tv_price).text.toString())
        flow.findViewById<View>(R.id.bt_ok).performClick()

        // Builds the permission screen from the intent the flow started on bt_ok, as the system
        // would.
        val permission = Robolectric.buildActivity(UserPermissionActivity::class.java, started(flow)).setup().get()
        // Delivers a granted result by hand, since no permission dialog runs under Robolectric.
        permission.onRequestPermissionsResult(3, arrayOf(Manifest.permission.READ_PHONE_STATE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val group = permission.findViewById<RadioGroup>(R.id.rg)
        // The level buttons fill in after the screen opens, so the test waits for three; the
        // second one is the Standard level.
        TestSupport.waitFor { group.childCount == 3 }
        assertTrue((group.getChildAt(1) as RadioButton).text.startsWith("Standard"))
        group.check(group.getChildAt(1).id)
        permission.findViewById<View>(R.id.bt_done).performClick()
        assertEquals(NewAccountActivity::class.java.name, started(permission).component!!.className)
        val prefs = AppPreferences(app)
        // Choosing the second button stored permission group 2, an unpaid level, and a non-empty
        // uuid.
        assertEquals(2, prefs.getUserPermissionGroup())
        assertFalse(prefs.userLevel!!.isPayment)
        assertTrue(prefs.uuid.isNotEmpty())

        // A paid profile registers the device instead and goes home.
        prefs.setUserProfile(LoginData().apply { data.is_paid = true })
        // Reports are counted first, so single() checks only the report this click produced and
        // fails on zero or several.
        val reports = backend.deviceReports.size
        permission.findViewById<View>(R.id.bt_done).performClick()
        assertEquals(MainActivity::class.java.name, started(permission).component!!.className)
        val report = backend.deviceReports.drop(reports).single()
        assertEquals(prefs.uuid, report["imei"])
        // The report holds the level as a Double, 2.0, not as an Int.
        assertEquals(2.0, report["level"])
    }

    @Test
    fun phoneSignUpEndsLoggedInAfterTheStandInRefusesAWrongCode() {
        val backend = TestSupport.startHost()
        val prefs = prefs()
        val phone = "0501234567"
        val account = submit(phone = phone)
        val smsIntent = started(account)
        val sms = Robolectric.buildActivity(NewAccountSmsActivity::class.java, smsIntent).setup().get()
        // The backend keeps the code it issued for this phone, so the test knows the right one
        // without an SMS.
        val code = backend.codeFor(phone)!!

        // A three-digit code is refused on the field itself and shown as the EditText's error.
        enterCode(sms, "123")
        assertEquals("wrong code", sms.findViewById<EditText>(R.id.etNumber).error.toString())

        // Picks a code that is wrong but the same shape: 22222 if the real code is 11111,
        // otherwise 11111. The refusal shows a snackbar, leaves the user logged out and keeps the
        // screen open.
        enterCode(sms, if (code == "11111") "22222" else "11111")
        snackbarText(sms)
        assertFalse(prefs.isLoggedIn())
        assertFalse(sms.isFinishing)

        // Counted just before the right code, so the single report after it belongs to this login.
        val reports = backend.deviceReports.size
        enterCode(sms, code)
        TestSupport.waitFor { sms.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(sms).resultCode)
        // The stored token equals the backend's for this phone, and the key's klm starts with
        // KLM-, so the login answer was saved.
        assertEquals(backend.tokenFor(phone), prefs.getAccessToken())
        assertTrue(prefs.getKey()!!.klm.startsWith("KLM-"))
        val report = backend.deviceReports.drop(reports).single()
        assertEquals(prefs.uuid, report["imei"])
        assertTrue(report["user_id"] != null)

        // The SMS screen's OK is handed back to the form by hand; the form then finishes with OK
        // as well.
        shadowOf(account).receiveResult(smsIntent, Activity.RESULT_OK, null)
        assertTrue(account.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(account).resultCode)
    }

    @Test
    fun anUnpaidUserOfAPayingLevelIsSentToPayment() {
        val backend = TestSupport.startHost()
        // Level 3 with payment true is a paying level, and the new user has not paid, so the login
        // goes to PaymentActivity.
        prefs(level = 3, payment = true)
        val phone = "0502223333"
        val sms = Robolectric.buildActivity(NewAccountSmsActivity::class.java, started(submit(phone = phone))).setup().get()
        enterCode(sms, backend.codeFor(phone)!!)
        assertEquals(PaymentActivity::class.java.name, started(sms).component!!.className)
        // The SMS screen stays open under the payment screen, and the backend still counts the
        // phone as unpaid.
        assertFalse(sms.isFinishing)
        assertFalse(backend.isPaid(phone))
    }

    @Test
    fun promoOnlyLoginGoesHome() {
        val backend = TestSupport.startHost()
        val prefs = prefs()
        // With only a promo code the login runs from the form itself: its first started intent is
        // MainActivity, with no SMS screen in between.
        val account = submit(promo = "PROMO2024")
        val home = started(account)
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertTrue(account.isFinishing)
        assertTrue(prefs.isLoggedIn())
        assertTrue(prefs.isLoggedWithPromo())
        // The access token is the token inside the stored profile, and isPaid is asked with that
        // token rather than a phone.
        assertEquals(prefs.getAccessToken(), prefs.getUserProfile()!!.data.token)
        assertFalse(backend.isPaid(prefs.getAccessToken()))
    }

    @Test
    fun theFormsBranches() {
        TestSupport.startHost()
        prefs()
        // Phone, promo and agent together are refused, and so is an agent code with no phone. Each
        // submit builds its own activity, so each snackbar is read from its own screen.
        assertEquals("Use promo code or agent code only", snackbarText(submit(phone = "0501112222", promo = "PROMO2024", agent = "AGENT77")))
        assertEquals("Phone number required", snackbarText(submit(agent = "AGENT77")))

        // A fresh screen with nothing filled in, used only for the terms link.
        val account = Robolectric.buildActivity(NewAccountActivity::class.java).setup().get()
        account.findViewById<View>(R.id.terms_link).performClick()
        assertEquals(TextActivity::class.java.name, started(account).component!!.className)
    }

    @Test
    fun phoneInputDialogMasksTheNumberAndHandsItOver() {
        TestSupport.startHost()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var phone = ""
        // The callback receives the number the dialog hands over, and phone captures it.
        val dialog = PhoneInputDialog(activity) { phone = it }
        dialog.show()
        val field = dialog.findViewById<EditText>(R.id.etNumber)
        "0501234567".forEach { field.append(it.toString()) }
        assertEquals("050-1234567", field.text.toString())
        dialog.findViewById<View>(R.id.button_next).performClick()
        // The dash is for display only; the handed-over number is the plain ten digits.
        assertEquals("0501234567", phone)
    }

    @Test
    fun emailRegistrationIgnoresAnInvalidAddressThenRegistersAndGoesHome() {
        val backend = TestSupport.startHost()
        val activity = Robolectric.buildActivity(NewEmailActivity::class.java).setup().get()
        val field = activity.findViewById<EditText>(R.id.et_email)
        val icon = activity.findViewById<ImageView>(R.id.iv_valid_email)

        field.setText("not-an-email")
        // The validity icon is checked by the resource it was created from. It changes as the text
        // changes, before any button is pressed.
        assertEquals(R.drawable.ic_invalid, shadowOf(icon.drawable).createdFromResId)
        val before = backend.registrations.size
        activity.findViewById<View>(R.id.bt_send_email).performClick()
        // The looper is idled so any work the click posted has run before the registrations are
        // counted again.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(before, backend.registrations.size)

        field.setText("reader@example.com")
        assertEquals(R.drawable.ic_valid_simple, shadowOf(icon.drawable).createdFromResId)
        activity.findViewById<View>(R.id.bt_send_email).performClick()
        // A dialog shows after a valid send, and by then the registration is already recorded.
        TestSupport.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(backend.registrations.contains("reader@example.com"))
        // Moves the main looper's clock two seconds forward. After that the screen has started
        // MainActivity and is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(MainActivity::class.java.name, started(activity).component!!.className)
        assertTrue(activity.isFinishing)

        // An error answer, which has no body, leaves the screen open.
        AppFlags.Keys.baseUrl = backend.baseUrl + "missing/"
        val failing = Robolectric.buildActivity(NewEmailActivity::class.java).setup().get()
        failing.findViewById<EditText>(R.id.et_email).setText("second@example.com")
        failing.findViewById<View>(R.id.bt_send_email).performClick()
        // Idles for 1.5 s of real time, because an error answer shows nothing that waitFor could
        // wait for.
        TestSupport.runFor(1500)
        assertFalse(failing.isFinishing)
        assertFalse(backend.registrations.contains("second@example.com"))
    }
}
