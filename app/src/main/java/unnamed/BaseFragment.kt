package unnamed

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.veltaza.kosherapp.base.BaseActivity
import com.veltaza.kosherapp.data.api.content.response.AppsList

/**
 * Hands its views to initViews and onViewCreated(v), and the app actions to its BaseActivity.
 */
abstract class BaseFragment : Fragment(), BaseView {

    open fun initViews(view: View?) {}

    open fun onViewCreated(v: View?) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        onViewCreated(view)
    }

    override fun showErrorMessage(message: String) {
        (activity as? BaseActivity)?.showErrorMessage(message)
    }

    fun handleAppItem(app: AppsList) = (activity as BaseActivity).handleAppItem(app)

    fun openDetail(view: View, title: String, id: Int, background: String) =
        (activity as BaseActivity).openDetail(view, title, id, background)
}
