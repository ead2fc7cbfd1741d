package unnamed

import com.veltaza.kosherapp.data.api.content.response.Categories

interface AskView : BaseView {
    fun showCategories(result: Categories?)
    fun showError(error: String)
    fun onSuccess()
}
