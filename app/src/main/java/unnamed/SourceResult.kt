package unnamed

import okio.BufferedSource

/**
 * @param source The source of the data.
 * @param mimeType The mime type, if known.
 * @param dataSource Where the data was loaded from.
 */
data class SourceResult(
    val source: BufferedSource,
    val mimeType: String?,
    val dataSource: DataSource
): FetchResult()

/**
 * The result of a fetch.
 */
abstract class FetchResult
