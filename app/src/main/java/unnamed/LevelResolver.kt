package unnamed

/**
 * The stored permission group as a UserLevel; LVL1 when none is stored or the id is unknown.
 */
object LevelResolver {
    fun resolveLevel(preferences: AppPreferences): UserLevel =
        UserLevel.values().getOrNull(preferences.getUserPermissionGroup() - 1) ?: UserLevel.LVL1
}
