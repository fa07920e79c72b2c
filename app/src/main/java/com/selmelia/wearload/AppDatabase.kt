/*
 * A Room database with one entity, opened through a process-wide instance that is created lazily
 * on first use.
 */
package com.selmelia.wearload

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.lorvitia.AppInfoDao

/**
 * The phone's cache of the watch's apps (table wear_app_info).
 */
@Database(entities = [AppInfoEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun serverDao(): AppInfoDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the first call builds the database under the lock, later calls
         * read the volatile field without locking. The application context keeps an activity from
         * being held.
         */
        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "wear_apps.db")
                .build().also { instance = it }
        }
    }
}
