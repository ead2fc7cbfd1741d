package unnamed

/**
 * Reads this byte array as a UTF-8 encoded string and returns the result.
 */
fun ByteArray.toUtf8String() = String(this, Charsets.UTF_8)

/**
 * Kotlin's toByteArray defaults to UTF-8, so this is the inverse of toUtf8String.
 */
fun String.asUtf8ToByteArray() = toByteArray()
