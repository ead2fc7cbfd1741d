/*
 * Shows three texts passed in as intent extras and, when OK is tapped, opens
 * UserPermissionActivity and closes itself.
 */
package com.veltaza.kosherapp.view.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.veltaza.kosherapp.R
import com.veltaza.kosherapp.base.BaseActivity

class RegisteringFlowActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registering_flow)
        // A missing extra gives null, which leaves that TextView empty.
        findViewById<TextView>(R.id.main_text).text = intent.getStringExtra("splash_body")
        findViewById<TextView>(R.id.tv_price).text = intent.getStringExtra("splash_price")
        findViewById<TextView>(R.id.tv_bottom).text = intent.getStringExtra("splash_bottom")

        findViewById<View>(R.id.bt_ok).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // FLAG_ACTIVITY_NO_HISTORY keeps UserPermissionActivity out of the back stack once
                // the user leaves it. finish() removes this screen too, so back cannot return
                // here.
                val intent = Intent().also {
                    it -> it.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                }
                intent.setClass(this@RegisteringFlowActivity, UserPermissionActivity::class.java)
                startActivity(Intent(intent))
                finish()
            }
        })
    }
}
