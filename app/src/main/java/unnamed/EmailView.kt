package unnamed

import com.veltaza.kosherapp.data.api.content.response.Categories

/**
 * The e-mail screen's view: a registration that succeeds shows the success and leaves, an error
 * goes to onError.
 */
interface EmailView : RegisterView {
    fun showSuccessAndExit()
    fun showCategories(categories: Categories?)
    fun onError(error: String)

    override fun onRegisterSuccess() = showSuccessAndExit()

    override fun onRegisterError(error: String?) = onError(error ?: "")
}
