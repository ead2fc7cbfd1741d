package unnamed

open class NoOpPolicy : Policy2()
{
    /**
     * Always returns false; open so subclasses can override it.
     */
    override fun g() : Boolean
    {
        return false
    }
}
