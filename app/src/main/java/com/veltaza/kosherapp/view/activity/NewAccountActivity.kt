/*
 * Runs the first sign-up screen: it reads a phone number, a promo code and an agent code, picks a
 * LoginMode from which fields are filled, and sends the matching request through
 * NewAccountPresenter. The presenter answers through the NewAccountView callbacks.
 * showVerificationCode opens NewAccountSmsActivity for a result and passes on the phone, the code
 * and the promo or agent data. showLogin saves the session and moves to MainActivity. loginMode
 * and promoRequest are set in onClick and read later by those callbacks, so a click has to come
 * before the answers it leads to.
 */
package com.veltaza.kosherapp.view.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.base.BaseActivity
import com.veltaza.kosherapp.data.api.content.parameters.Key
import com.veltaza.kosherapp.data.api.user.UserApi
import com.veltaza.kosherapp.data.api.user.parameters.PromoCode
import com.veltaza.kosherapp.data.api.user.parameters.PromoCodeLogin
import com.veltaza.kosherapp.data.api.user.response.LoginData
import com.veltaza.kosherapp.data.api.user.response.UserDeviceToken
import retrofit2.Response
import unnamed.AppFlags
import unnamed.CallLiveData
import unnamed.DeviceInfo
import unnamed.GenericApiResponse
import unnamed.NewAccountPresenter
import unnamed.NewAccountView
import unnamed.RetrofitServiceFactory
import unnamed.getTextString
import unnamed.isValidPhoneNumber

class NewAccountActivity : BaseActivity(), View.OnClickListener, NewAccountView {


    /**
     * Sends a device-token update only when READ_PHONE_STATE is granted, and does not wait for the
     * answer. Either way it saves the profile, the access token and the key fields from the
     * response, then opens MainActivity with CLEAR_TOP and finishes this screen.
     */
    override fun showLogin(data: LoginData) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {

            val user = UserDeviceToken(
                userPreferences.getDeviceToken(),
                AppFlags.Keys.platform,
                DeviceInfo.displayName,
                userPreferences.serialNumber,
                userPreferences.uuid,
                userPreferences.getUserPermissionGroup()
            )

            val call = RetrofitServiceFactory(
                apiClass = UserApi::class.java

            ).create().updateUser(user)

            // observeForever is not tied to a lifecycle owner; the observer removes itself once
            // the answer has come.
            CallLiveData(call, this).apply {
                observeForever(ResponseObserver(this))
            }

        }

        // These writes happen before MainActivity is started and before this activity finishes.
        userPreferences.setUserProfile(data)
        userPreferences.setAccessToken(data.data.token)
        userPreferences.setKey(
            Key(data.data.klm, data.data.elm, data.data.ca, data.data.key
                , data.data.crt)
        )

        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()

    }

    /**
     * Saves the current mode's ordinal as the login status first, then branches on the mode chosen
     * by the last onClick. The two phone branches open the SMS screen. PROMO logs in with the
     * promo code, the stored uuid and the permission group instead, and it is the only branch that
     * sets the promo flag to true.
     */
    override fun showVerificationCode(code: String) {
        userPreferences.setLoginStatus(loginMode.ordinal)
        when (loginMode) {

            LoginMode.PHONE_PROMO -> {
                val intent = Intent(this, NewAccountSmsActivity::class.java)
                intent.putExtra(NewAccountSmsActivity.promoExtra, promoRequested)
                intent.putExtra(phoneNumberExtra, phoneNumberField!!.text.toString())
                intent.putExtra(codeExtra, code)
                intent.putExtra("login_status", loginMode.ordinal)
                // promoRequest was replaced in onClick just before the promo code was submitted,
                // so this sends the code from that submission.
                intent.putExtra(
                    NewAccountSmsActivity.promoCodeExtra,
                    promoRequest.promocode
                )
                // onActivityResult does not check this request code; any result finishes this
                // screen.
                startActivityForResult(intent, 1)
                userPreferences.setLoggedWithPromo(false)

            }

            LoginMode.PHONE, LoginMode.PHONE_AGENT -> {
                val intent = Intent(this, NewAccountSmsActivity::class.java)
                intent.putExtra(NewAccountSmsActivity.promoExtra, promoRequested)
                intent.putExtra(phoneNumberExtra, phoneNumberField!!.text.toString())
                intent.putExtra("login_status", loginMode.ordinal)
                intent.putExtra(codeExtra, code)
                // The agent code is read again from the layout. NewAccountSmsActivity reads it
                // back under the "agent_code" key.
                intent.putExtra("agent_code", findViewById<EditText>(R.id.et_agent_code).text.toString())

                startActivityForResult(intent, 1)
                userPreferences.setLoggedWithPromo(false)
            }

            LoginMode.PROMO -> {
                val login = PromoCodeLogin(
                    promo_code = getTextString(promoCodeField),
                    imei = userPreferences.uuid,
                    level = userPreferences.getUserPermissionGroup()
                )

                userPreferences.setLoggedWithPromo(true)
                presenter.loginWithPromoCode(login)
            }

            LoginMode.AGENT -> {
                userPreferences.setLoggedWithPromo(false)
            }

        }
    }

    /**
     * Each of these messages is anchored to the promo code field, whatever view started the
     * request.
     */
    override fun showInvalidAgent() {
        showSnackbar(promoCodeField, "קוד מנוי שגוי")
    }

    override fun showError() {
        showSnackbar(promoCodeField, "קוד מנוי שגוי אנא ביקדו את הקוד ונסו שנית")
    }

    override fun showCantLogin() {
        showSnackbar(promoCodeField, "מספר טלפון קיים במערכת")
    }

    /**
     * Setting promoRequested makes the SMS screen receive promo=true and send the promo code with
     * the SMS code. No agent code goes with this request.
     */
    override fun showPromoSuccess() {
        promoRequested = true
        presenter.requestVerification(phoneNumberField!!.text.toString(), userPreferences, null)
    }

    /**
     * The ordinal is saved as the login status and passed as the "login_status" extra, so
     * reordering the constants changes those stored numbers.
     */
    enum class LoginMode {
        PHONE_PROMO, PHONE, PROMO, AGENT, PHONE_AGENT
    }

    /**
     * This is a field initializer, so the presenter is built when the activity object is
     * constructed, before onCreate runs.
     */
    private val presenter = NewAccountPresenter(this, this)


    /**
     * This stays false until showPromoSuccess runs and is forwarded as
     * NewAccountSmsActivity.promoExtra.
     */
    private var promoRequested = false
    private var promoRequest = PromoCode()
    /**
     * This keeps its last value across clicks. Every click that reaches a request assigns it again
     * first.
     */
    private var loginMode = LoginMode.PHONE

    /**
     * These are set in initViews, which onCreate must call before setupListeners touches them.
     */
    private lateinit var phoneNumberField: EditText
    private lateinit var promoCodeField: EditText
    private lateinit var agentCodeField: EditText
    private lateinit var checkBox: CheckBox
    private lateinit var nextButton: Button


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_account)
        initViews()
        setupListeners()

    }

    /**
     * Returning from the SMS screen passes RESULT_OK up to this activity's caller, sends
     * RESULT_CANCELED for anything else, and then closes this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK)
            setResult(Activity.RESULT_OK)
        else
            setResult(Activity.RESULT_CANCELED)
        hideKeyboard(phoneNumberField)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // The keyboard is hidden before the window goes away.
        val imm = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(nextButton.windowToken, 0)
        super.onBackPressed()
    }

    fun initViews() {
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        phoneNumberField = findViewById(R.id.etNumber)
        promoCodeField = findViewById(R.id.et_promocode)
        checkBox = findViewById(R.id.checkBox)
        nextButton = findViewById(R.id.button_next)
        agentCodeField = findViewById(R.id.et_agent_code)
        phoneNumberField.requestFocus()
    }

    fun setupListeners() {
        nextButton.setOnClickListener(this)
        // The IME send action on the agent field acts as a Next click. onClick uses the view it
        // receives only as the snackbar anchor.
        agentCodeField.setOnEditorActionListener{ _, i, _ ->
            if (i == EditorInfo.IME_ACTION_SEND) {
                onClick(phoneNumberField)
                true
            } else
                false}

        findViewById<TextView>(R.id.terms_link).setOnClickListener {
            val termsIntent = TextActivity.newIntent(
                this@NewAccountActivity,
                AppFlags.Keys.termsOfUsageEndpoint,
                "תנאי שימוש"
            )
            startActivity(termsIntent)
        }
    }

    /**
     * Checks run in this order: terms accepted, phone format (only when a phone is entered), promo
     * and agent not both given, mode choice, then at least a phone or a promo. Each failure shows
     * a snackbar and returns before any request.
     */
    override fun onClick(v: View) {


        if (!checkBox.isChecked) {
            showSnackbar(v, getString(R.string.terms_of_usage) + " " + getString(R.string.confirm_please))
            return
        }

        // An empty phone passes this check because a promo code alone is allowed.
        if (phoneNumberField.text.isNotEmpty() && !isValidPhoneNumber(phoneNumberField)) {
            phoneNumberField.requestFocus()
            showSnackbar(v, "Wrong number")
            return
        }

        val hasPhone = (phoneNumberField.text.length > 0)
        val hasPromo = (promoCodeField.text.length > 0)
        val hasAgent = (agentCodeField.text.length > 0)

        // For example, a promo code plus an agent code stops here even when a phone is also
        // entered.
        if (hasPromo && hasAgent) {
            showSnackbar(v, "Use promo code or agent code only")
            return
        }

        // The later assignments win. For example, phone + promo ends as PHONE_PROMO and phone +
        // agent as PHONE_AGENT.
        if (hasPhone) loginMode = LoginMode.PHONE
        if (hasPromo) loginMode = LoginMode.PROMO
        if (hasPhone && hasPromo) loginMode = LoginMode.PHONE_PROMO
        if (hasPhone && hasAgent) loginMode = LoginMode.PHONE_AGENT

        // This runs after the mode is chosen, but it returns before any request, so agent-only
        // or empty input never reaches the presenter.
        if (!hasPhone && !hasPromo) {
            showSnackbar(v, "Phone number required")
            return
        }

        // PHONE sends the agent field's text too, which is empty in that mode. Both promo modes
        // only submit the code here; the verification request follows from showPromoSuccess.
        when (loginMode) {

            //no promo code necessary
            LoginMode.PHONE, LoginMode.PHONE_AGENT ->
                presenter.requestVerification(phoneNumberField.text.toString(), userPreferences, agentCodeField!!.text.toString())

            LoginMode.PROMO, LoginMode.PHONE_PROMO -> {
                // A new PromoCode is made for every submission, so an earlier request object is
                // not reused.
                promoRequest = PromoCode()
                promoRequest.promocode = promoCodeField.text.toString()
                presenter.submitPromoCode(promoRequest)
            }

            else -> {}
        }
    }

    companion object {
        /**
         * NewAccountSmsActivity reads these extra keys, so both screens depend on their values.
         */
        var phoneNumberExtra = "phone_number"
        var codeExtra = "code"
    }

    /**
     * This observer removes itself on the first response and ignores the content, so the update in
     * showLogin is sent without handling its result.
     */
    class ResponseObserver(private val liveData: CallLiveData<GenericApiResponse?>) : Observer<Response<GenericApiResponse?>> {
        override fun onChanged(value: Response<GenericApiResponse?>) {
            liveData.removeObserver(this)
        }


        object NoOpObserver : Observer<Any?> {
            override fun onChanged(value: Any?) {}
        }
    }
}
