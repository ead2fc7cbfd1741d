/*
 * Takes the SMS code on the second sign-up screen. NewAccountActivity starts it for a result with
 * the phone, code, promo flag, promo code and agent code as extras. Next checks for a
 * five-character code and sends an SmsCode through SmsPresenter, and the resend link asks
 * NewAccountPresenter for a new code. onLoginSuccess saves the key and then opens payment,
 * registers the device, or finishes with RESULT_OK. The progress dialog made in onCreate is shared
 * by onLoginSuccess and finishWithSuccess.
 */
package com.veltaza.kosherapp.view.activity

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.base.BaseActivity
import com.veltaza.kosherapp.data.api.content.parameters.Key
import com.veltaza.kosherapp.data.api.user.response.LoginData
import com.veltaza.kosherapp.data.api.user.response.SmsCode
import com.veltaza.kosherapp.data.api.user.response.UserDeviceToken
import com.google.android.material.snackbar.Snackbar
import unnamed.AppFlags
import unnamed.AppPreferences
import unnamed.DeviceInfo
import unnamed.NewAccountPresenter
import unnamed.NewAccountSmsView
import unnamed.NewAccountView
import unnamed.SmsPresenter

class NewAccountSmsActivity : BaseActivity(), View.OnClickListener, NewAccountSmsView, NewAccountView {


    private var phoneNumber: String? = null

    private var nextButton: Button? = null

    private var codeField: EditText? = null
    private var notificationManager: NotificationManager? = null
    private var promo = false
    private lateinit var user: AppPreferences

    private lateinit var progressDialog: ProgressDialog

    private val smsPresenter = SmsPresenter(this, this)
    private val presenter = NewAccountPresenter(this, this)


    /**
     * The code is put into the field only when AppFlags.enabled is false.
     */
    override fun showVerificationCode(code: String) {
        if (!AppFlags.enabled) codeField?.setText(code)
    }

    /**
     * Shows a short snackbar with an error_red background on the code field.
     */
    override fun showInvalidCodeMessage() {

        val snackbar = Snackbar.make(codeField!!, ".מכשיר זה כבר נמצא בשירות חסימה", Snackbar.LENGTH_SHORT)
        snackbar.view.setBackgroundColor(resources.getColor(R.color.error_red))
        snackbar.show()

    }

    /**
     * NewAccountActivity passes this RESULT_OK up to its own caller. progressDialog must already
     * exist, which onCreate ensures.
     */
    override fun finishWithSuccess() {
        progressDialog.dismiss()
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Of the NewAccountView callbacks, only showVerificationCode does anything here; the rest are
     * empty.
     */
    override fun showLogin(data: LoginData) {

    }

    override fun showInvalidAgent() {

    }

    override fun showError() {

    }

    override fun showCantLogin() {

    }

    override fun showPromoSuccess() {

    }



    companion object {
        var promoExtra = "promo"
        var promoCodeExtra = "promo_code"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_account_sms)

        progressDialog = ProgressDialog(this, R.style.ProgressBarTheme)
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        user  = AppPreferences(this)
        // This flag decides whether onClick adds the promo code extra to the SmsCode.
        promo = intent.getBooleanExtra(promoExtra, false)

        phoneNumber = intent.getStringExtra(NewAccountActivity.phoneNumberExtra)
        intent.getIntExtra("login_status", 0)

        showVerificationCode(intent.getStringExtra(NewAccountActivity.codeExtra) ?: "")
        initViews()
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

    /**
     * nextButton is assigned later in this method, but the editor action can only fire after
     * initViews returns, so onClick gets the button.
     */
    fun initViews() {

        codeField = findViewById(R.id.etNumber)
        codeField!!.requestFocus()
        codeField!!.setOnEditorActionListener({ _, i, _ ->
            if (i == EditorInfo.IME_ACTION_SEND) {
                onClick(nextButton)
                true
            } else
                false
        })

        findViewById<TextView>(R.id.tv_resend).setOnClickListener(this)



        nextButton = findViewById(R.id.button_next)
        nextButton!!.setOnClickListener(this)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

    }

    fun showProgressDialog() {
        progressDialog.setMessage(getString(R.string.connection_Error))
        progressDialog.setCancelable(false)
        try {
            progressDialog.show()
        } catch (e: Exception) {
            //INVALID UI
        }

    }

    /**
     * Dispatch is by view id. Only the Next button and the resend link are registered here; any
     * other id opens PaymentActivity.
     */
    override fun onClick(view: View?) {


        when (view!!.id) {
            // The length must be exactly five. For example, "1234" or "123456" only sets the field
            // error and sends nothing.
            R.id.button_next ->

                if (codeField!!.text.length != 5)
                    codeField!!.error = "wrong code"
                else {


                    val data = SmsCode()
                    data.smsCode = codeField!!.text.toString()
                    data.phone = intent.getStringExtra(NewAccountActivity.phoneNumberExtra)
                    data.imei = user.uuid
                    data.level = user.getUserPermissionGroup()
                    // A missing agent code becomes an empty string. The promo code is set only
                    // when the promo flag came in true.
                    data.agentCode = intent.getStringExtra("agent_code") ?: ""

                    if (promo)
                        data.promocode = intent.getStringExtra(promoCodeExtra) ?: ""

                    smsPresenter.submitSmsCode(data, user)
                    nextButton!!.let { hideKeyboard(it) }
                }


            // The resend asks for a code again for the phone from the start extra; the !! needs
            // that extra to be present.
            R.id.tv_resend -> presenter.requestVerification(phoneNumber!!, user, intent.getStringExtra("agent_code"))


            else -> {
                val intent = Intent(this, PaymentActivity::class.java)

                startActivity(intent)
            }
        }


    }

    /**
     * Runs in this order: reset the version flag, show the dialog, build the token, clear
     * notifications when AppFlags.enabled is false, and save the key. The payment branch opens
     * PaymentActivity and returns without setResult or finish. Otherwise the device is registered
     * when READ_PHONE_STATE is not granted, and the screen finishes with success when it is.
     */
    override fun onLoginSuccess(response: LoginData) {

        user.setPreviousVersionUpdated(false)

        showProgressDialog()

        // The device token is taken from this screen's AppPreferences. The serial, uuid and
        // permission group come from the inherited userPreferences.
        val token = UserDeviceToken(
            user.getDeviceToken(),
            AppFlags.Keys.platform,
            DeviceInfo.displayName,
            userPreferences.serialNumber,
            userPreferences.uuid,
            userPreferences.getUserPermissionGroup()
        )


        if (!AppFlags.enabled) {
            notificationManager?.cancelAll()
        }

        this.user.setKey(
            Key(
                response.data.klm,
                response.data.elm,
                response.data.ca,
                response.data.key,
                response.data.crt
            )
        )




        // Payment is needed only when there is no promo, the account is unpaid, and the stored
        // user level asks for payment. A null userLevel skips this branch.
        if (!promo && !response.data.is_paid && userPreferences.userLevel?.isPayment == true) {
            startActivity(Intent(this, PaymentActivity::class.java))
            try {
                progressDialog.dismiss()
            } catch (e: Exception) {
            }

            return
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            smsPresenter.registerDevice(response.data.id.toString(), token)
        } else finishWithSuccess()


    }




 }
