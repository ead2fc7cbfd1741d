package unnamed

/**
 * Each call makes a new wrapper with its own buffer.
 */
fun Source.buffer(): BufferedSource = RealBufferedSource(this)

fun Sink.buffer(): BufferedSink = RealBufferedSink(this)

/**
 * Returns a NullSink, not a buffered sink.
 */
fun newBuffer(): Sink = NullSink()
