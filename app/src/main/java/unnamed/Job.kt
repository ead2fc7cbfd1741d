/*
 * Extends the coroutine Job with a method that returns its cancellation exception.
 */
package unnamed

import java.util.concurrent.CancellationException

public interface Job : kotlinx.coroutines.Job {
    fun cancellationException(): CancellationException
}
