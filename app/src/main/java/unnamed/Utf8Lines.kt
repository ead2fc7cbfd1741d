package unnamed

import okio.Buffer

val HEX_DIGITS = "0123456789abcdef".asUtf8ToByteArray()
/**
 * newline is the index of '\n' in this buffer. For "ab\r\n", newline is 3: two bytes are read,
 * then two are skipped.
 */
internal fun Buffer.readUtf8Line(newline: Long): String {
        return when {
            newline > 0 && this[newline - 1] == '\r'.code.toByte() -> {
                // Read everything until '\r\n', then skip the '\r\n'.
                val result = readUtf8(newline - 1L)
                skip(2L)
                result
            }
            else -> {
                // Read everything until '\n', then skip the '\n'.
                val result = readUtf8(newline)
                skip(1L)
                result
            }
        }
    }
