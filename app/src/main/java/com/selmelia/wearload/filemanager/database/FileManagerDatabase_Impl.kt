/*
 * Supplies the concrete Room database behind FileManagerDatabase for the single table
 * managed_files at schema version 1. On first creation the open delegate runs CREATE_TABLE and
 * records IDENTITY_HASH in Room's master table. On each open it starts invalidation tracking, and
 * it validates the column set against AppFileInfo. Renaming or adding a field means editing
 * CREATE_TABLE, the validation set and the hash together. The DAO is built lazily on first access
 * and reused.
 */
package com.selmelia.wearload.filemanager.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Written by hand in the form Room's annotation processor generates (nothing here runs it).
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FileManagerDatabase_Impl : FileManagerDatabase() {
  /**
   * Created once on the first fileManagerDao call and bound to this database; every later call
   * returns the same object.
   */
  private val _managedFileDao: Lazy<ManagedFileDao> = lazy {
    ManagedFileDaoImpl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 and one hash used twice. A file created with a different hash is refused when
    // opened, instead of being read with the wrong layout.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL(CREATE_TABLE)
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Room reads this fixed row back on every open to compare with IDENTITY_HASH; OR REPLACE
        // keeps that to a single row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `managed_files`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _info: TableInfo = TableInfo.read(connection, "managed_files")
        // Ten names, one per AppFileInfo property. The check is on names only, so a column whose
        // type or NOT NULL changed still passes, while a missing or extra column fails with the
        // found TableInfo in the message.
        if (_info.columns.keys != setOf("filePath", "appName", "packageName", "versionName", "targetSdk", "format", "fileSize", "downloadTimestamp", "previewPath", "isArchive")) {
          return RoomOpenDelegate.ValidationResult(false, "managed_files(com.selmelia.wearload.filemanager.database.AppFileInfo). Found:\n" + _info)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow tables or views; only managed_files writes reach observers such as observeFiles'
    // Flow.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "managed_files")
  }

  public override fun clearAllTables() {
    // The false says there are no foreign keys to handle while clearing.
    super.performClear(false, "managed_files")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps the DAO interface to whatever converter classes its implementation declares, so Room
    // can check they were supplied.
    _typeConvertersMap.put(ManagedFileDao::class, ManagedFileDaoImpl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = mutableSetOf()

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = mutableListOf()

  public override fun fileManagerDao(): ManagedFileDao = _managedFileDao.value

  private companion object {
    const val IDENTITY_HASH: String = "9a41e6c27d05b3f8e1c4a7d2b6f0e395"
    /**
     * Booleans such as isArchive are stored as INTEGER NOT NULL. Nullable Kotlin fields such as
     * targetSdk become columns without NOT NULL.
     */
    const val CREATE_TABLE: String =
        "CREATE TABLE IF NOT EXISTS `managed_files` (`filePath` TEXT NOT NULL, `appName` TEXT NOT NULL, `packageName` TEXT, `versionName` TEXT, `targetSdk` INTEGER, `format` TEXT NOT NULL, `fileSize` INTEGER NOT NULL, `downloadTimestamp` INTEGER NOT NULL, `previewPath` TEXT, `isArchive` INTEGER NOT NULL, PRIMARY KEY(`filePath`))"
  }
}
