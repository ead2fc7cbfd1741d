/*
 * Callbacks a view gets for a web URL request, its errors and success.
 */
package unnamed

import com.veltaza.kosherapp.data.api.user.response.WebUrl

interface WebUrlView: BaseView {

    fun showWebUrl(webUrl: WebUrl)
    fun showError(message: String)
    override fun hideLoading()
    fun showSuccess()
}
