package unnamed

/**
 * Where an app's APK is downloaded from: the url that downloadApp answers.
 */
data class CloudFolder(val url: String)
