package unnamed

/**
 * The user's permission level, LVL1 for the first level id and so on.
 */
enum class UserLevel {
    LVL1, LVL2, LVL3, LVL4
}
