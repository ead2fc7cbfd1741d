/*
 * Runs a feedback screen where the user types a message and sees the support contacts. onCreate
 * wires the views and then asks FeedbackPresenter for the contacts, which come back through
 * showContacts and fill the phone, hours text, email and address fields. The send button and the
 * keyboard action both go through onClick, which wraps the input text in a Message for the
 * presenter. The presenter answers with closeScreen or showError. The phone and email fields act
 * as links only once they hold text.
 */
package com.veltaza.kosherapp.view.activity

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.base.BaseActivity
import com.veltaza.kosherapp.data.api.content.parameters.Message
import com.veltaza.kosherapp.data.api.content.response.Contacts
import unnamed.FeedbackPresenter
import unnamed.FeedbackView
import unnamed.Logger

class FeedbackActivity : BaseActivity(), View.OnClickListener, FeedbackView {
    private val presenter = FeedbackPresenter(this, this)
    var counterView: TextView? = null
    var messageInput: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        initViews()
        presenter.loadContacts()

        // The !! requires the activity's theme to provide an action bar, otherwise it throws.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    private fun initViews() {
        counterView = findViewById(R.id.counter_text)

        messageInput = findViewById(R.id.message_input)
        messageInput!!.requestFocus()
        messageInput!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Any editor action, such as the keyboard's done or send key, sends the message
                // just like the button. Returning false lets the default editor handling still
                // run.
                onClick(v)
                return false
            }
        })

        findViewById<TextView>(R.id.tv_phone).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val phone = findViewById<TextView>(R.id.tv_phone)
                // The field is empty until showContacts fills it, so a tap before the contacts
                // load does nothing.
                if (phone.text.length > 0) {
                    dialPhone(findViewById<TextView>(R.id.tv_phone).getText().toString())
                }
            }
        })

        findViewById<TextView>(R.id.tv_email).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (findViewById<TextView>(R.id.tv_email).getText().length > 0) {
                    sendEmail(findViewById<TextView>(R.id.tv_email).getText().toString())
                }
            }
        })

        messageInput!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val count = s.length
                // Shows the current length, so 12 typed characters display as 12.
                counterView!!.text = "" + count.toString()

                // The counter turns red once the message reaches 255 characters
                if (count == 255) {
                    counterView!!.setTextColor(Color.RED)
                } else {
                    counterView!!.setTextColor(Color.BLACK)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }


            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        findViewById<Button>(R.id.button).setOnClickListener(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun dialPhone(phone: String) {
        // ACTION_DIAL only opens the dialer with the number filled in, and the user still has to
        // place the call.
        val callIntent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))
        startActivity(callIntent)
    }

    fun sendEmail(email: String) {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "plain/text"
        // EXTRA_EMAIL expects an array of addresses, which here holds the single shown address.
        // The subject and body start empty.
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, arrayOf(email))
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "")
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        // Wrapped in a chooser titled Send, so the user picks the mail app each time.
        startActivity(Intent.createChooser(emailIntent,"Send"))
    }

    override fun onClick(v: View) {
        // The text is sent as typed, and this method makes no check for an empty message.
        val message = Message()
        message.message = messageInput!!.getText().toString()
        presenter.sendMessage(message)
    }

    override fun showError(message: String?) {
        // Only the exact text Access denied is shown to the user. Every message, including that
        // one and null, is written to the log.
        if (message == "Access denied") {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }

        Logger.error(FeedbackActivity::class.java.name, message)
    }

    override fun closeScreen() {
        // Finishing returns the user to the previous screen.
        finish()
    }

    override fun showContacts(contacts: Contacts) {
        findViewById<TextView>(R.id.tv_phone).text = contacts.phone
        findViewById<TextView>(R.id.tv_time).text = contacts.text

        val email: SpannableString = SpannableString(contacts.email)
        // The underline spans the whole address, from index 0 to its length, with no span flags
        // set.
        email.setSpan(UnderlineSpan(), 0, email.length, 0)
        findViewById<TextView>(R.id.tv_email).text = email

        findViewById<TextView>(R.id.tv_info).text = contacts.address
    }
}
