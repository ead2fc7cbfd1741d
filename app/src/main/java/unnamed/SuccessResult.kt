/*
 * A successful ChannelResult holding the drawable and its DataSource, with value equality over
 * both fields.
 */
package unnamed

import android.graphics.drawable.Drawable

class SuccessResult(override val drawable: Drawable, val source: DataSource) : ChannelResult() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SuccessResult) return false
        if (drawable != other.drawable) return false
        if (source != other.source) return false
        return true
    }

    override fun hashCode(): Int {
        var result = drawable.hashCode()
        // Combines the two field hashes with multiplier 31, so results that are equal also hash
        // equally.
        result = 31 * result + source.hashCode()
        return result
    }

    override fun toString(): String {
        return "SuccessResult(drawable=$drawable, source=$source)"
    }


}
