/*
 * Gives each subclass one SharedPreferences instance, fetched through PreferencesProvider at
 * construction.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

abstract class BasePreferences(context: Context) {

    val mPreferences: SharedPreferences =
        PreferencesProvider.getPrefs(context)

}
