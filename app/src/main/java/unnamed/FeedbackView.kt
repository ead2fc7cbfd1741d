/*
 * Feedback screen callbacks: show contacts, show an error that may be null, and close.
 */
package unnamed

import com.veltaza.kosherapp.data.api.content.response.Contacts

interface FeedbackView : BaseView {
    fun showContacts(contacts: Contacts)
    fun showError(message: String?)
    fun closeScreen()
}
