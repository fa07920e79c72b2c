/*
 * Supplies the concrete Room database behind AppDatabase for one table, wear_app_info, at schema
 * version 1. The open delegate creates that table and Room's master table stamped with
 * IDENTITY_HASH. On later opens it checks that the table still has the entity's columns. The
 * invalidation tracker, clearAllTables and dropAllTables name the same table, so they must change
 * together with CREATE_TABLE. The DAO is built on the first serverDao call and reused afterwards.
 */
package com.selmelia.wearload

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import app.lorvitia.AppInfoDao
import kotlin.reflect.KClass

/**
 * Written by hand in the form Room's annotation processor generates (nothing here runs it).
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Lazy, so one DAO object is created on first access and shared by every later serverDao call;
   * it is handed this database to run its queries on.
   */
  private val _appInfoDao: Lazy<AppInfoDao> = lazy {
    AppInfoDaoImpl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 1 is the schema version Room compares with the file's stored version. The same hash is
    // given as identity and legacy identity hash, so a file whose stored hash differs from
    // IDENTITY_HASH is rejected on open.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL(CREATE_TABLE)
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Row 42 keeps the hash that Room reads back on each open; OR REPLACE keeps that to a
        // single row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `wear_app_info`")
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
        val _info: TableInfo = TableInfo.read(connection, "wear_app_info")
        // Only column names are compared, not types, nullability or the key. A table missing size,
        // or with an extra column, fails; one whose size became TEXT still passes.
        if (_info.columns.keys != setOf("packageName", "label", "versionName", "installTime", "iconPath", "size")) {
          return RoomOpenDelegate.ValidationResult(false, "wear_app_info(com.selmelia.wearload.AppInfoEntity). Found:\n" + _info)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // No shadow tables or views, so observers hear only about writes to wear_app_info.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "wear_app_info")
  }

  public override fun clearAllTables() {
    super.performClear(false, "wear_app_info")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(AppInfoDao::class, AppInfoDaoImpl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = mutableSetOf()

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> = mutableListOf()

  public override fun serverDao(): AppInfoDao = _appInfoDao.value

  private companion object {
    const val IDENTITY_HASH: String = "5f3c1d0a8b7e4c2a9d6f1e3b7a0c4d2e"
    const val CREATE_TABLE: String =
        "CREATE TABLE IF NOT EXISTS `wear_app_info` (`packageName` TEXT NOT NULL, `label` TEXT NOT NULL, `versionName` TEXT, `installTime` INTEGER, `iconPath` TEXT, `size` INTEGER, PRIMARY KEY(`packageName`))"
  }
}
