/*
 * Both calls follow one pattern: a ContentApi call is wrapped in CallLiveData and observed against
 * the lifecycle owner, success goes to the view, and failure becomes a message for showError. The
 * error text is drawn from the error body, which Gson parses as a Success object, falling back to
 * the raw text.
 */
package unnamed

import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import com.veltaza.kosherapp.data.api.content.ContentApi
import com.veltaza.kosherapp.data.api.content.parameters.Message
import com.veltaza.kosherapp.data.api.user.response.Success

/**
 * Loads the contact information and sends the user's feedback.
 */
class FeedbackPresenter<I : FeedbackView>(private val view: I, private val owner: LifecycleOwner) {

    private val contentApi: ContentApi = RetrofitServiceFactory(ContentApi::class.java).create()

    fun loadContacts() {
        CallObserver.observe(CallLiveData(contentApi.getContacts(), view), owner) { response ->
            val contacts = response?.body()?.contacts
            if (response != null && response.isSuccessful && contacts != null) {
                view.showContacts(contacts)
            } else {
                view.showError(errorOf(response?.errorBody()?.string()))
            }
        }
    }

    fun sendMessage(message: Message) {
        CallObserver.observe(CallLiveData(contentApi.sendFeedback(message), view), owner) { response ->
            if (response != null && response.isSuccessful && response.body()?.success == true) {
                view.closeScreen()
            } else {
                view.showError(errorOf(response?.errorBody()?.string()) ?: response?.body()?.error)
            }
        }
    }

    /**
     * The "error" field of an error body, or the body itself when it is not JSON.
     */
    private fun errorOf(body: String?): String? =
        try { Gson().fromJson(body, Success::class.java)?.error ?: body } catch (e: Exception) { body }
}
