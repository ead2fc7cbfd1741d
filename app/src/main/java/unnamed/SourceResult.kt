package unnamed

import okio.BufferedSource as ByteSource

/**
 * @param source The source of the data.
 * @param mimeType The mime type, if known.
 * @param dataSource Where the data was loaded from.
 */
data class SourceResult(
    val source: ByteSource,
    val mimeType: String?,
    val dataSource: DataSource
): ResultBase()

/**
 * The result of a fetch.
 */
abstract class ResultBase
