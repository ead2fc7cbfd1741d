package unnamed

/** The names the payment and licence fields use for Gson's field annotation. */
typealias SerializedName = com.google.gson.annotations.SerializedName
typealias so = com.google.gson.annotations.SerializedName
