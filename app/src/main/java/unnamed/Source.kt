package unnamed

import okio.Buffer
import okio.Timeout

import java.io.Closeable
import java.io.IOException

/**
 * A source of raw binary data.
 */
interface Source : Closeable {
    @Throws(IOException::class)
    fun read(sink: Buffer, byteCount: Long): Long

    /** Returns the timeout for this source.  */
    fun timeout(): Timeout

    @Throws(IOException::class)
    override fun close()
}
