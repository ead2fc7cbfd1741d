/*
 * Holds app-wide mutable settings: two boolean flags and, in the nested Keys object, string names
 * and paths that other code reads through Api. Every value is a var, so any caller can reassign it
 * at runtime. Each read-only accessor below reads its backing var on every call rather than
 * keeping a copy, so a reassignment shows up in all later reads.
 */
package unnamed

object AppFlags {
    var debugMode: Boolean = false
    var enabled: Boolean = true
    /**
     * Api is a getter that returns the Keys object itself, so AppFlags.Api.x and AppFlags.Keys.x
     * reach the same value.
     */
    internal val Api get() = Keys

    internal object Keys {
        var fileKey = "file"
        var baseUrl = "https://app.example/"
        var tokenKey = "access_token"
        var deviceTokenKey = "device_token"
        var platform = "android"
        var unblockedKey = "unblocked"
        var lockKey = "lock"
        var blackListIpKey = "black_list_ip"
        var userBannedKey = "user_banned"
        var idKey = "id"
        var categoryIdKey = "category_id"
        var titleKey = "title"
        var imageViewKey = "imageView"
        var imageUrlKey = "image_url"
        var urlKey = "url"
        var termsOfUsageEndpoint = "api/user/terms_of_usage"
        var elmKey = "elm"
        var keyKey = "key"
        var downloadIdExtra = "download_id"
        /**
         * ACCESS_TOKEN is a second name for tokenKey, as is tokenKeyValue, so all three change
         * together.
         */
        val ACCESS_TOKEN get() = tokenKey

        val baseUrlValue: String
            get() = baseUrl

        val tokenKeyValue: String
            get() = tokenKey

        val urlKeyValue: String
            get() = urlKey

        val deviceTokenKeyValue: String
            get() = deviceTokenKey

        val platformName: String
            get() = platform

        val unblockedKeyValue: String
            get() = unblockedKey

        val lockKeyValue: String
            get() = lockKey

        val blackListIpKeyValue: String
            get() = blackListIpKey

        val userBannedKeyValue: String
            get() = userBannedKey

        val fileKeyValue: String
            get() = fileKey

        val idKeyValue: String
            get() = idKey

        val categoryIdKeyValue: String
            get() = categoryIdKey

        val titleKeyValue: String
            get() = titleKey

        val imageViewKeyValue: String
            get() = imageViewKey

        val imageUrlKeyValue: String
            get() = imageUrlKey

        val termsOfUsageEndpointValue: String
            get() = termsOfUsageEndpoint

        val elmKeyValue: String
            get() = elmKey

        val keyKeyValue: String
            get() = keyKey
    }
}
