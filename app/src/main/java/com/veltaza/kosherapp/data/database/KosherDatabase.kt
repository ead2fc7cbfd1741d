/*
 * Keeps one Room database named "kosher" for package events and IP entries, together with its two
 * DAOs, in companion fields. Callers pass a Context to requireDao or requireIpListDao. The first
 * call to either method builds the database, and each method then asks it for its DAO once and
 * caches that DAO. The plain getters only read the fields and return null until something sets
 * them.
 */
package com.veltaza.kosherapp.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import unnamed.AppDao
import unnamed.IpEntity
import unnamed.IpListDao
import unnamed.PackageEvent

@Database(entities = [PackageEvent::class, IpEntity::class], version = 1, exportSchema = false)
abstract class KosherDatabase : RoomDatabase() {

    companion object {

        /**
         * Both require methods share this field, so whichever runs first builds the database and
         * the other reuses it.
         */
        private var instance: KosherDatabase? = null
        private var dao: AppDao? = null
        private var ipListDao: IpListDao? = null

        fun setInstance(instance: KosherDatabase?) {
            KosherDatabase.instance = instance
        }

        fun getInstance(): KosherDatabase? {
            return instance
        }

        fun setDao(dao: AppDao?) {
            KosherDatabase.dao = dao
        }

        fun getDao(): AppDao? {
            return dao
        }

        fun setIpListDao(dao: IpListDao?) {
            KosherDatabase.ipListDao = dao
        }

        fun getIpListDao(): IpListDao? {
            return ipListDao
        }

        fun requireDao(context: Context): AppDao? {
            if (getInstance() == null) {
                setInstance(
                    Room.databaseBuilder(
                        context,
                        KosherDatabase::class.java,
                        "kosher"
                    ).build()
                )
            }
            // Replacing the instance through setInstance does not clear this cache, so a DAO
            // cached earlier keeps being returned.
            if (getDao() == null) {
                setDao(getInstance()?.dao())
            }
            return getDao()
        }

        fun requireIpListDao(context: Context): IpListDao? {
            if (getInstance() == null) {
                setInstance(
                    Room.databaseBuilder(
                        context,
                        KosherDatabase::class.java,
                        "kosher"
                    ).build()
                )
            }
            if (getIpListDao() == null) {
                setIpListDao(getInstance()?.ipListDao())
            }
            return getIpListDao()
        }
    }

    abstract fun dao(): AppDao

    abstract fun ipListDao(): IpListDao
}
