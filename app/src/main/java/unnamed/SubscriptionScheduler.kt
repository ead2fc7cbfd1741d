/*
 * Drives the payment screen in two phases. checkSubscription asks the status once and loads the
 * payment page only when the answer is not a paid status. schedule then re-checks on the main
 * looper every scheduleInterval until a paid answer cancels it or cancelSchedule is called. Every
 * request goes through CallObserver with the same view and owner.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import com.veltaza.kosherapp.data.api.user.UserApi
import com.veltaza.kosherapp.data.api.user.response.UserDeviceToken

/**
 * The payment screen's presenter: fetches the payment page, checks the payment status once and
 * then polls it on a schedule until the user has paid or the schedule is cancelled.
 */
class SubscriptionScheduler<I : WebUrlView>(private val view: I, private val owner: LifecycleOwner) {

    private val api: UserApi = RetrofitServiceFactory(UserApi::class.java).create()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * After each check the runnable posts itself again, so one chain runs every 5000 ms.
     * checkPayment only answers later, so its cancelSchedule removes the copy that has already
     * been re-posted.
     */
    private val scheduleRunnable = object : Runnable {
        override fun run() {
            checkPayment()
            handler.postDelayed(this, scheduleInterval)
        }
    }

    /**
     * A paid status goes straight to success; otherwise the payment page is fetched.
     */
    fun checkSubscription() {
        CallObserver.observe(CallLiveData(api.paymentCheckSchedule(), view), owner) { response ->
            if (response != null && response.isSuccessful && response.body()?.status == true) {
                view.showSuccess()
            } else {
                fetchWebUrl()
            }
        }
    }

    fun fetchWebUrl() {
        CallObserver.observe(CallLiveData(api.loadWebView(), view), owner) { response ->
            val webUrl = response?.body()
            if (response != null && response.isSuccessful && webUrl != null) {
                view.showWebUrl(webUrl)
            } else {
                view.hideLoading()
                // When there is no response or no error body, the view gets an empty string.
                view.showError(response?.errorBody()?.string() ?: "")
            }
        }
    }

    fun schedule() {
        // Removing first means repeated schedule calls leave a single pending runnable rather than
        // several chains polling at once.
        handler.removeCallbacks(scheduleRunnable)
        handler.postDelayed(scheduleRunnable, scheduleInterval)
    }

    fun cancelSchedule() {
        handler.removeCallbacks(scheduleRunnable)
    }

    fun updateDeviceToken(deviceToken: UserDeviceToken) {
        // The answer to the token update is ignored.
        CallObserver.observe(CallLiveData(api.updateUser(deviceToken), view), owner) { }
    }

    private fun checkPayment() {
        CallObserver.observe(CallLiveData(api.paymentCheckSchedule(), view), owner) { response ->
            if (response != null && response.isSuccessful && response.body()?.status == true) {
                // Cancel before showSuccess, so no further poll starts after the user has paid.
                cancelSchedule()
                view.showSuccess()
            }
        }
    }

    companion object {
        const val scheduleInterval = 5000L    // milliseconds
    }
}
