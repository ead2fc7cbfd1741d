package unnamed

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AppDao {

    @Query("select * from installed_apps")
    fun getAll(): List<PackageEvent>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(app: PackageEvent)

    @Query("delete from installed_apps where packageName = :packageName")
    fun deleteByPackageName(packageName: String)
}
