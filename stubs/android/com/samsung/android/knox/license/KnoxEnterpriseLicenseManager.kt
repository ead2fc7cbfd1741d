/*
 * Stand-in for Samsung Knox's KnoxEnterpriseLicenseManager, whose licence server can't be reached here: it always
 * refuses, so no licence ever becomes active.
 */
package com.samsung.android.knox.license

import android.content.Context

class KnoxEnterpriseLicenseManager private constructor() {

    fun activateLicense(licenseKey: String?, packageName: String?) {
    }

    companion object {
        @JvmStatic
        fun getInstance(context: Context) = KnoxEnterpriseLicenseManager()
    }
}
