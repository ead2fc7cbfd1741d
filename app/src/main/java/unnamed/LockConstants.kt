/*
 * Exposes the fixed lock name both as a constant and through a static getter.
 */
package unnamed

object LockConstants {

    const val LOCK_NAME = "SamsungLock"

    /**
     * @return возвращает [LOCK_NAME].
     */
    @JvmStatic
    val lockName: String
        get() = LOCK_NAME
}
