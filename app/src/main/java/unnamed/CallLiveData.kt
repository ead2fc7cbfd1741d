package unnamed

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Runs the call once, when first observed, and posts its response. An error answer is also shown
 * to the view; a call that fails without a response is reported to the view instead.
 */
class CallLiveData<T>(private val call: Call<T>, private val view: BaseView?) : LiveData<Response<T>>() {

    private var started = false
    private val mainThread = Handler(Looper.getMainLooper())

    override fun onActive() {
        if (started) return
        started = true
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (!response.isSuccessful) mainThread.post { view?.showResponseError(response) }
                postValue(response)
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                AppLog.log("HTTP", t.toString())
                mainThread.post { if (view?.onFailure(t) != true) view?.showErrorMessage(t.localizedMessage ?: t.toString()) }
            }
        })
    }

    fun cancel() = call.cancel()
}

object CallObserver {
    fun <T> observe(liveData: CallLiveData<T>, owner: LifecycleOwner, onResponse: (Response<T>?) -> Unit) {
        liveData.observe(owner, Observer { onResponse(it) })
    }
}
