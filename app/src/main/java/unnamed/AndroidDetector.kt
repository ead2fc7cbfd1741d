/*
 * Works out once, by whether android.os.Build can be loaded, if the code runs on Android, and
 * caches the answer.
 */
package unnamed

internal object AndroidDetector {
    private val IS_ANDROID: Boolean = runCatching {
        Class.forName("android.os.Build")
    }.isSuccess

    fun isAndroid(): Boolean = IS_ANDROID
}
