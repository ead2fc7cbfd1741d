/*
 * Runs user API calls for a UserView by wrapping each Retrofit call in CallLiveData and observing
 * it for the given lifecycle owner. A successful response goes to the view as a cities list, or as
 * saved user details followed by finish. Any other response sends the error body text to onError.
 */
package unnamed

import android.app.Activity

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.veltaza.kosherapp.data.api.content.response.ResponseSimple
import com.veltaza.kosherapp.data.api.user.UserApi
import com.veltaza.kosherapp.data.api.user.parameters.UserUpdate
import com.veltaza.kosherapp.data.api.user.response.Cities

import retrofit2.Response

class UserPresenter<out I : UserView>(private val view: I) {

    private val TAG by lazy { javaClass.simpleName }
    /**
     * Each presenter builds its own ApiClient, and so its own HTTP client.
     */
    private val userApi: UserApi = RetrofitServiceFactory(UserApi::class.java).getApi()

    fun loadCities(lifecycleOwner: LifecycleOwner, city: String) {

        CallLiveData(userApi.getCity(city), view)
            .observe(lifecycleOwner, Observer {
                if (it.isSuccessful) {
                    view.onCitiesLoaded(it.body()!!)
                } else {
                    view.onError(it.errorBody()!!.string())
                }
            })
    }

    fun updateUser(activity: Activity, userData: UserUpdate) {
        CallLiveData(userApi.userUpdate(userData), view)
            .observe(activity as LifecycleOwner, Observer {
                if (it.isSuccessful) {
                    AppPreferences(activity).setUserDetails(false)
                    view.finish()
                } else {
                    view.onError(it.errorBody()!!.string())
                }
            })
    }

}
