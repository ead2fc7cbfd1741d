/*
 * Room data access for the ip_list table: insert, replacing a row on key conflict, read all rows,
 * and delete a given list.
 */
package unnamed

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface IpListDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(ip: IpListEntry)

    @Query("select * from ip_list")
    fun getAllIps(): List<IpListEntry>

    @Delete
    fun delete(ips: List<IpListEntry>)
}
