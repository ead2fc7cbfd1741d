package kotlinx.android.synthetic.main.phone_input_layout

import android.app.Dialog
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import com.veltaza.kosherapp.R

/**
 * The views of phone_input_layout that PhoneInputDialog reaches by id name.
 */
val Dialog.etNumber: EditText get() = findViewById(R.id.etNumber)

val Dialog.button_next: Button get() = findViewById(R.id.button_next)

val Dialog.progress: ProgressBar get() = findViewById(R.id.progress)
