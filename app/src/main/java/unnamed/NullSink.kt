package unnamed

import okio.Buffer
import okio.Timeout

/** A sink that discards everything written to it. */
internal class NullSink : Sink {
  override fun write(source: Buffer, byteCount: Long) {
    // Skipping consumes the bytes, so the caller's buffer drains as if they were written.
    source.skip(byteCount)
  }

  override fun flush() = Unit

  /**
   * Timeout.NONE never expires.
   */
  override fun timeout() = Timeout.NONE

  override fun close() = Unit
}
