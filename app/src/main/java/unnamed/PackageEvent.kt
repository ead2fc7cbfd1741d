package unnamed

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * An app installed through this app: its package, its id on the server and whether its content
 * is blocked.
 */
@Keep
@Entity(tableName = "installed_apps")
data class PackageEvent(
    @PrimaryKey @SerializedName("package_name") var packageName: String,
    @SerializedName("id") var id: Int,
    @SerializedName("is_content_blocked") var blocked: Boolean
)

typealias InstalledApps = PackageEvent
