/*
 * Collects an email address, marks it with a valid or invalid icon on every edit, and when the
 * send button is tapped passes a valid address to RegisterPresenter.register. The presenter
 * reports back through the EmailView callbacks. showSuccessAndExit shows a confirmation dialog,
 * waits two seconds and restarts MainActivity as a fresh task. showCategories and onError do
 * nothing here. setupViews must run before any text can change, because the text watcher reads
 * validIcon.
 */
package com.veltaza.kosherapp.view.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.base.BaseActivity
import com.veltaza.kosherapp.data.api.content.response.Categories
import unnamed.EmailValidator
import unnamed.EmailView
import unnamed.RegisterPresenter

class NewEmailActivity : BaseActivity(), View.OnClickListener, TextWatcher, EmailView {

    private var emailInput: EditText? = null
    private var validIcon: ImageView? = null

    private var presenter: RegisterPresenter<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_email)
        setupViews()
        presenter = RegisterPresenter(this, this)
    }

    override fun afterTextChanged(s: Editable) {
        // Runs after every edit and checks the whole current text, so the icon always matches what
        // is in the field now, not just the last key typed.
        if (isValidEmail(s.toString())) {
            validIcon!!.setImageResource(R.drawable.ic_valid_simple)
        } else {
            validIcon!!.setImageResource(R.drawable.ic_invalid)
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        //nothing
    }

    override fun showSuccessAndExit() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.layout_send_email)
        dialog.show()

        // After 2000 ms the task is cleared and MainActivity becomes its only activity. The dialog
        // is dismissed before finish() so it is not left on a finishing window.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                val intent = Intent(this@NewEmailActivity, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                dialog.dismiss()
                finish()
            }
        }, 2000)
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        //nothing
    }

    private fun isValidEmail(email: String): Boolean {
        return EmailValidator.isValid(email)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.bt_send_email) {
            val email = emailInput!!.text.toString()

            // An invalid address is ignored without any message, so the icon is the only feedback
            // the user gets.
            if (isValidEmail(email)) {
                presenter!!.register(email)
            }
        }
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

    private fun setupViews() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.bt_send_email).setOnClickListener(this)
        emailInput = findViewById(R.id.et_email)
        // The watcher is registered before validIcon is assigned. This works only because no text
        // changes between these lines, since afterTextChanged uses validIcon with !!.
        emailInput!!.addTextChangedListener(this)

        validIcon = findViewById(R.id.iv_valid_email)

    }

    override fun showCategories(categories: Categories?) {
    }

    override fun onError(error: String) {

    }
}
