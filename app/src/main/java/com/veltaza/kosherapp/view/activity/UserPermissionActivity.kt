/*
 * Lets the user pick one permission level fetched from the server and then sends them on.
 * loadLevels fills the radio group and the levels list in the same order, and the check listener
 * records the chosen position. The done button saves that level. A paid user who holds
 * READ_PHONE_STATE then has device details sent through updateUser before MainActivity opens,
 * while an unpaid user or one with no saved profile goes to NewAccountActivity. onResume and
 * onRequestPermissionsResult show or hide the done button, and the permission result also stores
 * the uuid used in the device token.
 */
package com.veltaza.kosherapp.view.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.Gravity
import android.view.View
import android.widget.RadioButton
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.base.BaseActivity
import com.veltaza.kosherapp.data.api.content.response.UserLevel
import com.veltaza.kosherapp.data.api.content.response.UserLevels
import com.veltaza.kosherapp.data.api.user.UserApi
import com.veltaza.kosherapp.data.api.user.response.UserDeviceToken
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.android.synthetic.main.activity_user_permission.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.AppPreferences
import unnamed.CallLiveData
import unnamed.DeviceInfo
import unnamed.GenericApiResponse
import unnamed.RetrofitServiceFactory
import unnamed.AppFlags
import unnamed.getColor
import unnamed.hide
import unnamed.show
import java.util.UUID

class UserPermissionActivity : BaseActivity() {

    /**
     * Starts at 0, so tapping done without checking any button saves the first level.
     */
    private var selectedIndex: Int = 0
    /**
     * Only populateLevels fills this list, in step with the radio buttons, so a button's child
     * index in rg matches its index here. This holds only while rg has no other children.
     */
    private val levels = ArrayList<UserLevel>()
    private val TAG = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_permission)
        setUserPreferences(AppPreferences(this))

        loadLevels()

        rg.setOnCheckedChangeListener { group, checkedId ->
            val selectedButton = group.findViewById<RadioButton>(checkedId)
            selectedIndex = group.indexOfChild(selectedButton)
        }

        bt_done.setOnClickListener {
            // The list is empty when the request failed or returned no data, and then the tap does
            // nothing.
            if (levels.isEmpty()) return@setOnClickListener
            userPreferences.setUserPermissionGroup(levels[selectedIndex].id)
            userPreferences.setUserLevel(levels[selectedIndex])

            // The !! throws if the saved profile has no data or no is_paid value. A paid user
            // without the permission gets no action from this tap.
            if (userPreferences.getUserProfile() != null && userPreferences.getUserProfile()?.data?.is_paid!!) {
                if (ContextCompat.checkSelfPermission(this@UserPermissionActivity,
                                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                    val token = FirebaseInstanceId.getInstance().token
                    val platform = AppFlags.Keys.platform
                    val model = DeviceInfo.instance.displayModel
                    val serial = userPreferences.serialNumber
                    val uuid = userPreferences.uuid
                    val userGroup = userPreferences.getUserPermissionGroup()

                    // uuid is the value stored in onRequestPermissionsResult and read back from
                    // preferences.
                    val userDeviceToken = UserDeviceToken(token, platform, model, serial, uuid, userGroup)

                    RetrofitServiceFactory<UserApi>(UserApi::class.java)
                            .create().updateUser(userDeviceToken).enqueue(object : Callback<GenericApiResponse?> {
                                // finish runs before handleError, so the screen closes on a
                                // network failure.
                                override fun onFailure(call: Call<GenericApiResponse?>, t: Throwable) {
                                    finish()
                                    handleError(t)
                                }

                                // Retrofit calls this for any HTTP response, including error
                                // statuses, so MainActivity opens whatever the server answers.
                                override fun onResponse(call: Call<GenericApiResponse?>, response: Response<GenericApiResponse?>) {
                                    startActivity(Intent(this@UserPermissionActivity, MainActivity::class.java))
                                    finish()
                                }

                            })
                }
            } else startActivity(Intent(this@UserPermissionActivity, NewAccountActivity::class.java))

        }

    }


    private fun loadLevels() {
        // Only a successful response fills the list, and a null body adds nothing.
        CallLiveData(RetrofitServiceFactory<UserApi>(UserApi::class.java).create().getLevels(), this)
                .observe(this, Observer { userLevels ->
                    if (userLevels.isSuccessful) populateLevels(userLevels.body())
                })
    }

    private fun populateLevels(userLevels: UserLevels?) {
        userLevels?.data?.forEach { level ->
            val rb = RadioButton(this)
            rb.text = level.description
            rb.textDirection = View.TEXT_DIRECTION_LOCALE
            rb.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            rb.gravity = Gravity.START
            // buttonTintList exists only from API 21, so older devices keep the default button
            // colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                rb.buttonTintList = ColorStateList.valueOf(rb.getColor(R.color.primaryColorLight))

            // A unique id lets the check listener find this button by checkedId.
            rb.id = View.generateViewId()
            levels.add(level)
            rg.addView(rb)
        }
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 3 is handled here, and any other result leaves the button as it is.
        if (requestCode == 3)
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                bt_done.show()
                // Falls back to a random UUID when no device id is available
                userPreferences.setUuid(
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
                        else
                            (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).deviceId)
                                ?: UUID.randomUUID().toString())
            } else
                bt_done.hide()
    }

    override fun onResume() {
        super.onResume()
        // This runs each time the screen returns, so the button follows the current result of
        // ensurePhoneStatePermission.
        if (!ensurePhoneStatePermission()) bt_done.hide() else bt_done.show()
    }
}
