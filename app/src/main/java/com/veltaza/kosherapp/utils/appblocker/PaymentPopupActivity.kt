package com.veltaza.kosherapp.utils.appblocker

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.base.BaseActivity
import com.veltaza.kosherapp.view.activity.PaymentActivity

/**
 * Tells the user that payment is required and leads to PaymentActivity. The dialog can be
 * dismissed only when the "cancelable_dialog" extra says so.
 */
class PaymentPopupActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cancelable = intent.getBooleanExtra(cancelableExtraKey, false)
        setFinishOnTouchOutside(cancelable)

        AlertDialog.Builder(this)
            .setTitle(R.string.payment_required_title)
            .setMessage(R.string.payment_required)
            .setPositiveButton(R.string.pay) { _, _ ->
                startActivity(Intent(this, PaymentActivity::class.java))
                finish()
            }
            .setCancelable(cancelable)
            .setOnCancelListener { finish() }
            .show()
    }

    companion object {
        const val cancelableExtraKey = "cancelable_dialog"
    }
}
