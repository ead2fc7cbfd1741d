package unnamed

/**
 * Frames form a chain walked through callerFrame until it is null.
 */
public interface StackFrame {
    /**
     * Returns the stack trace element describing the code location for this stack frame.
     */
    public val stackTraceElement: StackTraceElement?

    /**
     * Returns the caller stack frame.
     */
    public val callerFrame: StackFrame?
}
