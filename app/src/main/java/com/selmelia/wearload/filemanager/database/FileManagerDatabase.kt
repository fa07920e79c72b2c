/*
 * Declares the Room database over AppFileInfo rows and hands out one shared instance per process.
 * It is built on the application context, so no activity is held.
 */
package com.selmelia.wearload.filemanager.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The file manager's list of package files (table managed_files).
 */
@Database(entities = [AppFileInfo::class], version = 1, exportSchema = false)
abstract class FileManagerDatabase : RoomDatabase() {
    abstract fun fileManagerDao(): ManagedFileDao

    companion object {
        @Volatile
        private var instance: FileManagerDatabase? = null

        /**
         * The volatile read skips the lock once the database exists. The second check inside
         * synchronized stops two racing threads from both building it.
         */
        fun getInstance(context: Context): FileManagerDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, FileManagerDatabase::class.java, "file_manager.db")
                .build().also { instance = it }
        }
    }
}
