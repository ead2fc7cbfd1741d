/*
 * A dialog built from dialog_disclaimer whose next button runs the listener set last.
 */
package unnamed

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import com.veltaza.kosherapp.R

/**
 * Explains device management before the system's device admin screen opens; "next" goes on.
 */
class DisclaimerDialog(context: Context) : Dialog(context) {

    private var nextClickListener: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_disclaimer)
        // The listener is read at click time, so it may be set before or after the dialog is
        // shown; with none set, a click does nothing.
        findViewById<Button>(R.id.disclaimer_next).setOnClickListener { nextClickListener?.invoke() }
    }

    fun setNextClickListener(listener: () -> Unit) {
        nextClickListener = listener
    }
}
