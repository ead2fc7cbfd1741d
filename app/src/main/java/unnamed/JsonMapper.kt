package unnamed

/** The names the code uses for Gson and its field annotation. */
typealias JsonMapper = com.google.gson.Gson
typealias Gson = com.google.gson.Gson
typealias SerializedName = com.google.gson.annotations.SerializedName
typealias so = com.google.gson.annotations.SerializedName
