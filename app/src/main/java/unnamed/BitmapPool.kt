/*
 * Defines a pool that stores bitmaps with put and returns a reusable one from get, keyed by width,
 * height and config.
 */
package unnamed

import android.graphics.Bitmap
import android.os.Build
import androidx.annotation.Px

/**
 * 此接口主要提供了复用的能力
 */
interface BitmapPool {
    fun put(bitmap: Bitmap)
    fun get(@Px width: Int, @Px height: Int, config: Bitmap.Config): Bitmap?
    fun clear(): Bitmap?
    fun getKey(@Px width: Int, @Px height: Int, config: Bitmap.Config): String
    fun getKeyOf(bitmap: Bitmap): String

    companion object {
        fun createPool(): BitmapPool {
            val sdk = Build.VERSION.SDK_INT
            // Newest first: API 23 and up get the Api23 pool, 19 to 22 the Api19 pool, older
            // devices the legacy one.
            return when {
                sdk >= Build.VERSION_CODES.M -> BitmapPoolApi23()
                sdk >= Build.VERSION_CODES.KITKAT -> BitmapPoolApi19()
                else -> BitmapPoolLegacy()
            }
        }
    }
}
