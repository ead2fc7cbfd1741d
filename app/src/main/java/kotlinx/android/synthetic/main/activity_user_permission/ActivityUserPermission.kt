package kotlinx.android.synthetic.main.activity_user_permission

import android.app.Activity
import android.widget.Button
import android.widget.RadioGroup
import com.veltaza.kosherapp.R

/**
 * The views of activity_user_permission that UserPermissionActivity reaches by id name.
 */
val Activity.rg: RadioGroup get() = findViewById(R.id.rg)

val Activity.bt_done: Button get() = findViewById(R.id.bt_done)
