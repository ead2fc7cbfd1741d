/*
 * Gives callers the app-private SharedPreferences file named by prefName, so every caller of
 * getPrefs reads and writes the same store.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

object PreferencesProvider {

    private var prefName = "sPref"

    fun getPrefs(context: Context): SharedPreferences {
        return getPreferences(context)
    }

    private fun getPreferences(context: Context) : SharedPreferences {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
    }

}
