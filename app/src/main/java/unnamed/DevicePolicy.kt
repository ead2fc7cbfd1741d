package unnamed

/**
 * A holder of the device policy: locking, releasing and wiping the device (see LockManager).
 */
interface DevicePolicy
