package unnamed

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.veltaza.kosherapp.data.api.user.UserApi
import com.veltaza.kosherapp.data.api.user.response.Success
import retrofit2.Response

class RegisterPresenter<I : RegisterView>(
    val view: I,
    val owner: LifecycleOwner
) {

    val api = RetrofitServiceFactory(UserApi::class.java).create()

    fun register(email: String) {
        // The body's success flag picks the view callback; otherwise the body's error text is
        // passed on, none for an error answer without a body.
        CallLiveData(api.register(email), view).observe(this.owner, Observer<Response<Success>> {
            if (it?.body()?.success == true)
                view.onRegisterSuccess()
            else
                view.onRegisterError(it?.body()?.error)
        })
    }

}
