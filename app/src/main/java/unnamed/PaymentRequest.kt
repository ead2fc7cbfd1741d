/*
 * A model with a description field, empty by default.
 */
package unnamed

import androidx.annotation.Keep

@Keep
class PaymentRequest {
    @so("description")
    var description: String = ""
}
