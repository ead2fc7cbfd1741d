package unnamed

import kotlinx.coroutines.Job as BaseJob

import java.util.concurrent.CancellationException

public interface Job : BaseJob {
    /**
     * Returns the CancellationException that describes this job's cancellation.
     */
    fun cancellationException(): CancellationException
}
