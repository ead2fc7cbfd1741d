/*
 * Shows a phone-number dialog: a text watcher masks input as ###-#######, and the next button,
 * once isPhoneValid passes, strips the dash and hands the digits to validatePhone. showLoading
 * swaps the button with a spinner, and showPhoneError reveals an error line.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.veltaza.kosherapp.R
import kotlinx.android.synthetic.main.phone_input_layout.*

class PhoneInputDialog(context: Context, private val validatePhone:(String) -> Unit) : Dialog(context, R.style.PhoneInputDialogStyle) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.phone_input_layout)

        // Full width, height wrapped to content; runs after setContentView so the layout is
        // already set.
        window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        etNumber.requestFocus()

        etNumber.addTextChangedListener(PhoneMaskWatcher())

        button_next.setOnClickListener {
            if(isPhoneValid(etNumber)) {
                // Drops the mask dash, so 123-4567890 becomes 1234567890.
                val phone = etNumber.textOf().replace("-", "")
                showLoading(false)
                validatePhone(phone)
            }
        }

        progress.indeterminateDrawable.setColorFilter(
            context.resources.getColor(R.color.white),
            PorterDuff.Mode.SRC_ATOP
        )
    }

    // Formats the typed number as ###-####### and removes the dash again when deleting past it
    inner class PhoneMaskWatcher: TextWatcher {
        private val mask = "###-#######".toCharArray()
        private var deleting = false
        private var formatting = false
        override fun beforeTextChanged(sequence: CharSequence?, startIndex: Int, count: Int, after: Int) {
            // Marks the edit as a deletion when more characters are removed than inserted.
            deleting = count > after
        }

        override fun onTextChanged(sequence: CharSequence?, startIndex: Int, before: Int, count: Int) {}

        override fun afterTextChanged(editable: Editable?) {
            val i = editable?.length
            if(deleting) {

                // Deleting from 123-4 leaves length 4 ending at the mask dash, so the dash at
                // index 3 is removed too, leaving 123.
                if (i != null && i < mask.size && i > 0 && mask[i - 1] == '-')
                    editable?.replace(3, 4, "")
                return
            }

            // The append and insert below re-enter this method; the flag makes those nested calls
            // return at once.
            if(formatting) return

            formatting = true

            if(i != null) {
                if(i < mask.size) {
                    // At length 3 the next mask slot is the dash, so 123 becomes 123-.
                    if(mask[i] != '#') {
                        editable?.append(mask[i])
                    } else if(mask[i - 1] != '#'){
                        editable?.insert(i - 1, "-")
                    }
                }
            }
            formatting = false
        }

    }

    fun showPhoneError() {
        findViewById<TextView>(R.id.error).visibility = View.VISIBLE
        findViewById<TextView>(R.id.error).text = "מספר טלפון קיים במערכת"
    }

    fun showLoading(isLoading: Boolean) {
        if(isLoading) {
            button_next.hide()
            progress.show()
        } else {
            progress.hide()
            button_next.show()
        }
    }

}
