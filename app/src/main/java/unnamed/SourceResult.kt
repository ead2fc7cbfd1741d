package unnamed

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
