/*
 * Builds display strings for the device from Build.MANUFACTURER and Build.MODEL, and holds two
 * shared mutable fields, overrideName and enabled; AppPreferences writes the access token into
 * overrideName.
 */
package unnamed

import android.os.Build
import android.text.TextUtils

@Suppress("unused")
object DeviceInfo
{
    /**
     * @return device display name
     */
    val displayName : String?
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // Example: manufacturer samsung with model SM-G991B gives Samsung SM-G991B. The
            // contains check is case-sensitive, so only a model that names the manufacturer in the
            // same case is just capitalized.
            return if (model.contains(manufacturer)) capitalizeWords(model) else capitalizeWords(manufacturer) + " " + model
        }
    /**
     * @return device display model
     */
    val displayModel : String?
        get() {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            return if (model.contains(manufacturer)) capitalizeWords(model) else model
        }

    val brandSamsung = "samsung"
    val brandLg = "LG"

    var overrideName = ""

    var enabled = false

    val instance get() = this

    fun getOverrideValue() = overrideName

    fun setFlag(value: Boolean) { enabled = value }

    // Upper-cases the first letter at the start and the first letter after each whitespace, and
    // keeps every other character as it is, so 1st item becomes 1St Item; null or empty input is
    // returned unchanged.
    fun capitalizeWords(input: String?): String? {
        return if (!TextUtils.isEmpty(input)) {
            val chars = input!!.toCharArray()
            val stringBuilder = StringBuilder()
            var capitalizeNext = true
            for (c in chars) {
                if (capitalizeNext && Character.isLetter(c)) {
                    stringBuilder.append(Character.toUpperCase(c))
                    capitalizeNext = false
                    continue
                }
                if (Character.isWhitespace(c)) {
                    capitalizeNext = true
                }
                stringBuilder.append(c)
            }
            stringBuilder.toString()
        } else {
            input
        }
    }
}
