package unnamed

import androidx.lifecycle.LifecycleOwner
import com.veltaza.kosherapp.data.api.user.UserApi
import com.veltaza.kosherapp.data.api.user.response.AskData

/**
 * Loads the categories a question can be filed under and sends the question.
 */
class AskPresenter<I : AskView>(private val view: I, private val owner: LifecycleOwner) {

    private val api: UserApi = RetrofitServiceFactory(UserApi::class.java).create()

    fun loadCategories() {
        CallObserver.observe(CallLiveData(api.getCategories(), view), owner) { response ->
            if (response != null && response.isSuccessful) {
                view.showCategories(response.body())
            } else {
                view.showError(response?.errorBody()?.string() ?: "")
            }
        }
    }

    fun submitAsk(askData: AskData) {
        CallObserver.observe(CallLiveData(api.ask(askData), view), owner) { response ->
            if (response != null && response.isSuccessful && response.body()?.success == true) {
                view.onSuccess()
            } else {
                view.showError(response?.errorBody()?.string() ?: response?.body()?.error ?: "")
            }
        }
    }
}
