package unnamed

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One blocked address or host name of the stored IP list.
 */
@Entity(tableName = "ip_list")
data class IpEntity(@PrimaryKey var ip: String)

typealias IpListEntry = IpEntity
typealias IpEntry = IpEntity
