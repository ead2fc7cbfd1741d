package unnamed

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey
import unnamed.so

/**
 * An app installed through this app: its package, its id on the server and whether its content
 * is blocked.
 */
@Keep
@Entity(tableName = "installed_apps")
data class PackageEvent(
    @PrimaryKey @so("package_name") var packageName: String,
    @so("id") var id: Int,
    @so("is_content_blocked") var blocked: Boolean
)

typealias InstalledApps = PackageEvent
