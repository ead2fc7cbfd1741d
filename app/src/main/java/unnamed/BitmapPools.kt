package unnamed

import android.graphics.Bitmap

/**
 * Keeps put bitmaps under the key BitmapPool.getKeyOf gives and hands one back for a matching key.
 */
open class BitmapPoolLegacy : BitmapPool {
    private val bitmaps = HashMap<String, MutableList<Bitmap>>()

    override fun put(bitmap: Bitmap) {
        bitmaps.getOrPut(getKeyOf(bitmap)) { mutableListOf() }.add(bitmap)
    }

    override fun get(width: Int, height: Int, config: Bitmap.Config): Bitmap? =
        bitmaps[getKey(width, height, config)]?.removeLastOrNull()

    /** Empties the pool; nothing is left to return. */
    override fun clear(): Bitmap? {
        bitmaps.clear()
        return null
    }

    override fun getKey(width: Int, height: Int, config: Bitmap.Config) = "[$width x $height], $config"

    override fun getKeyOf(bitmap: Bitmap) = getKey(bitmap.width, bitmap.height, bitmap.config)
}

class BitmapPoolApi19 : BitmapPoolLegacy()

class BitmapPoolApi23 : BitmapPoolLegacy()
