package com.veltaza.kosherapp.base

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import androidx.core.app.ActivityOptionsCompat
import com.veltaza.kosherapp.data.api.content.response.AppsList
import com.veltaza.kosherapp.data.api.user.UserApi
import com.veltaza.kosherapp.view.activity.DetailActivity
import unnamed.AppFlags
import unnamed.AppPreferences
import unnamed.BaseView
import unnamed.CallLiveData
import unnamed.CallObserver
import unnamed.CloudFolder
import unnamed.DownloadTracker
import unnamed.RetrofitServiceFactory

/**
 * What the activities share: the stored preferences, messages, the keyboard, the phone-state
 * permission and the two app actions, opening an app's detail and acting on it.
 */
open class BaseActivity : AppCompatActivity(), BaseView {

    private var preferences: AppPreferences? = null

    val userPreferences: AppPreferences
        get() = preferences ?: AppPreferences(this).also { preferences = it }

    fun setUserPreferences(value: AppPreferences) {
        preferences = value
    }

    fun showSnackbar(view: View, message: String) = Snackbar.make(view, message, Snackbar.LENGTH_LONG).show()

    override fun showErrorMessage(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    fun handleError(t: Throwable) = showErrorMessage(t.localizedMessage ?: t.toString())

    fun hideKeyboard(view: View) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * True when READ_PHONE_STATE is granted; otherwise asks for it (request code 3) and answers false.
     */
    fun ensurePhoneStatePermission(): Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) return true
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), 3)
        return false
    }

    /**
     * Opens the app's detail screen; the tapped view is shared into its transition.
     */
    fun openDetail(view: View, title: String, id: Int, background: String) {
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, AppFlags.Keys.imageViewKey)
        startActivity(DetailActivity.createIntent(this, title, id, background), options.toBundle())
    }

    /**
     * Asks the backend where the app's APK is and hands it to the download tracker with the app's
     * title, id and content flag.
     */
    fun handleAppItem(app: AppsList) {
        CallObserver.observe(CallLiveData(RetrofitServiceFactory(UserApi::class.java).create().downloadApp(app.id), this), this) { response ->
            val url = response?.body()?.url
            if (response != null && response.isSuccessful && url != null) {
                DownloadTracker.getInstance(this)?.startDownload(this, CloudFolder(url), app.title, app.id, app.contentBocked)
            } else {
                response?.errorBody()?.string()?.let { showErrorMessage(it) }
            }
        }
    }
}
