/*
 * Serializable holder for a paid flag and VPN CA, key and certificate strings, plus the klm and
 * elm values; each field carries an @so annotation with its key name.
 */
package com.veltaza.kosherapp.data.api.content.parameters

import androidx.annotation.Keep
import java.io.Serializable
import unnamed.so

@Keep
open class Key: Serializable {
    @so("is_paid")
    var is_paid: Boolean = false
    @so("klm")
    var klm: String = ""
    @so("elm")
    var elm: String = ""
    @so("vpn_ca")
    var ca: String = ""
    @so("vpn_key")
    var key: String = ""
    @so("vpn_cert")
    var crt: String = ""

    constructor()

    /**
     * This constructor leaves is_paid at false.
     */
    constructor(klm: String, elm: String, ca: String, key: String, crt: String) : this() {
        this.ca = ca
        this.elm = elm
        this.klm = klm
        this.key = key
        this.crt = crt
    }
}
