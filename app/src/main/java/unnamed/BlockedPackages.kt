package unnamed

/**
 * The stored blocked package list, read through BlockedAppsSource.loadBlockedApps.
 */
typealias BlockedPackages = BlockedAppsSource
