/*
 * Stores and reads rows of the SQLite table wear_app_info through Room, mapping each row to and
 * from AppInfoEntity. Writes go through performSuspending on a writable connection inside a
 * transaction; plain reads use a read-only connection without one, and observeApps wraps its query
 * in a Flow that Room re-runs after writes to that table. Every prepared statement is closed in a
 * finally block, so a failed bind or step cannot leak it. Nullable columns are bound and read with
 * explicit NULL checks, so a missing value stays NULL and is not stored as 0 or text.
 */
package com.selmelia.wearload

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.lorvitia.AppInfoDao
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppInfoDaoImpl(
  private val `__db`: RoomDatabase,
) : AppInfoDao {
  /**
   * Built once in init and reused by every insert call, so the SQL text and binding logic are not
   * rebuilt per row.
   */
  private val __insertAdapterOfAppInfoEntity: EntityInsertAdapter<AppInfoEntity>
  init {
    this.__insertAdapterOfAppInfoEntity = object : EntityInsertAdapter<AppInfoEntity>() {
      // OR REPLACE makes this an upsert: a row that clashes with an existing one on a unique or
      // primary key is deleted and the new row written in its place. The column order here fixes
      // the parameter indexes used in bind.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `wear_app_info` (`packageName`,`label`,`versionName`,`installTime`,`iconPath`,`size`) VALUES (?,?,?,?,?,?)"

      // Parameter indexes are 1-based and follow the column list above. packageName and label are
      // bound directly, while the other four fields may be null and get a separate branch.
      protected override fun bind(statement: SQLiteStatement, entity: AppInfoEntity) {
        statement.bindText(1, entity.packageName)
        statement.bindText(2, entity.label)
        val _tmpVersionName: String? = entity.versionName
        // bindText and bindLong take non-null values, so an absent field is bound with bindNull
        // and stays NULL in the table.
        if (_tmpVersionName == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpVersionName)
        }
        val _tmpInstallTime: Long? = entity.installTime
        if (_tmpInstallTime == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpInstallTime)
        }
        val _tmpIconPath: String? = entity.iconPath
        if (_tmpIconPath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpIconPath)
        }
        val _tmpSize: Long? = entity.size
        if (_tmpSize == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpSize)
        }
      }
    }
  }

  /**
   * The flags request a writable connection inside a transaction, so a failure rolls the insert
   * back.
   */
  public override suspend fun insert(app: AppInfoEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppInfoEntity.insert(_connection, app)
  }

  /**
   * Removes every row in a single statement. Observers of observeApps then receive an empty list.
   */
  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM wear_app_info"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The DELETE returns no rows, so one step runs it and the result is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The Flow runs the query again whenever wear_app_info is invalidated, for example by insert,
   * clearAll or deleteByPackageNames. SQLite sorts NULL below every value, so with DESC the rows
   * without an installTime come last.
   */
  public override fun observeApps(): Flow<List<AppInfoEntity>> {
    val _sql: String = "SELECT * FROM wear_app_info ORDER BY installTime DESC"
    return createFlow(__db, false, arrayOf("wear_app_info")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the loop. This throws if the table
        // lacks a column, instead of reading the wrong one.
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfVersionName: Int = getColumnIndexOrThrow(_stmt, "versionName")
        val _columnIndexOfInstallTime: Int = getColumnIndexOrThrow(_stmt, "installTime")
        val _columnIndexOfIconPath: Int = getColumnIndexOrThrow(_stmt, "iconPath")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _result: MutableList<AppInfoEntity> = mutableListOf()
        // step returns true once per row, so an empty table gives an empty list, not null.
        while (_stmt.step()) {
          val _item: AppInfoEntity
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpVersionName: String?
          if (_stmt.isNull(_columnIndexOfVersionName)) {
            _tmpVersionName = null
          } else {
            _tmpVersionName = _stmt.getText(_columnIndexOfVersionName)
          }
          val _tmpInstallTime: Long?
          if (_stmt.isNull(_columnIndexOfInstallTime)) {
            _tmpInstallTime = null
          } else {
            _tmpInstallTime = _stmt.getLong(_columnIndexOfInstallTime)
          }
          val _tmpIconPath: String?
          if (_stmt.isNull(_columnIndexOfIconPath)) {
            _tmpIconPath = null
          } else {
            _tmpIconPath = _stmt.getText(_columnIndexOfIconPath)
          }
          val _tmpSize: Long?
          if (_stmt.isNull(_columnIndexOfSize)) {
            _tmpSize = null
          } else {
            _tmpSize = _stmt.getLong(_columnIndexOfSize)
          }
          _item = AppInfoEntity(_tmpPackageName,_tmpLabel,_tmpVersionName,_tmpInstallTime,_tmpIconPath,_tmpSize)
          _result.add(_item)
        }
        // This list is the block's value, which the Flow emits as one snapshot.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllPackageNames(): List<String> {
    val _sql: String = "SELECT packageName FROM wear_app_info"
    // Read-only connection and no transaction, because a single SELECT needs neither.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Index 0 is used because the query selects only packageName.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllApps(): List<AppInfoEntity> {
    // Without ORDER BY, rows come back in whatever order SQLite yields them, unlike observeApps
    // and searchApps.
    val _sql: String = "SELECT * FROM wear_app_info"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfVersionName: Int = getColumnIndexOrThrow(_stmt, "versionName")
        val _columnIndexOfInstallTime: Int = getColumnIndexOrThrow(_stmt, "installTime")
        val _columnIndexOfIconPath: Int = getColumnIndexOrThrow(_stmt, "iconPath")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _result: MutableList<AppInfoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppInfoEntity
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpVersionName: String?
          if (_stmt.isNull(_columnIndexOfVersionName)) {
            _tmpVersionName = null
          } else {
            _tmpVersionName = _stmt.getText(_columnIndexOfVersionName)
          }
          val _tmpInstallTime: Long?
          if (_stmt.isNull(_columnIndexOfInstallTime)) {
            _tmpInstallTime = null
          } else {
            _tmpInstallTime = _stmt.getLong(_columnIndexOfInstallTime)
          }
          val _tmpIconPath: String?
          if (_stmt.isNull(_columnIndexOfIconPath)) {
            _tmpIconPath = null
          } else {
            _tmpIconPath = _stmt.getText(_columnIndexOfIconPath)
          }
          val _tmpSize: Long?
          if (_stmt.isNull(_columnIndexOfSize)) {
            _tmpSize = null
          } else {
            _tmpSize = _stmt.getLong(_columnIndexOfSize)
          }
          _item = AppInfoEntity(_tmpPackageName,_tmpLabel,_tmpVersionName,_tmpInstallTime,_tmpIconPath,_tmpSize)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun searchApps(pattern: String): List<AppInfoEntity> {
    // The pattern is wrapped in % wildcards, so "cal" matches any label or packageName containing
    // "cal". SQLite LIKE ignores ASCII case by default. A % or _ inside pattern also works as a
    // wildcard, since no ESCAPE clause is given.
    val _sql: String = "SELECT * FROM wear_app_info WHERE label LIKE '%' || ? || '%' OR packageName LIKE '%' || ? || '%' ORDER BY installTime DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same pattern is bound twice because the SQL has two ? parameters, one for label and
        // one for packageName.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, pattern)
        _argIndex = 2
        _stmt.bindText(_argIndex, pattern)
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfVersionName: Int = getColumnIndexOrThrow(_stmt, "versionName")
        val _columnIndexOfInstallTime: Int = getColumnIndexOrThrow(_stmt, "installTime")
        val _columnIndexOfIconPath: Int = getColumnIndexOrThrow(_stmt, "iconPath")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _result: MutableList<AppInfoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppInfoEntity
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpLabel: String
          _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          val _tmpVersionName: String?
          if (_stmt.isNull(_columnIndexOfVersionName)) {
            _tmpVersionName = null
          } else {
            _tmpVersionName = _stmt.getText(_columnIndexOfVersionName)
          }
          val _tmpInstallTime: Long?
          if (_stmt.isNull(_columnIndexOfInstallTime)) {
            _tmpInstallTime = null
          } else {
            _tmpInstallTime = _stmt.getLong(_columnIndexOfInstallTime)
          }
          val _tmpIconPath: String?
          if (_stmt.isNull(_columnIndexOfIconPath)) {
            _tmpIconPath = null
          } else {
            _tmpIconPath = _stmt.getText(_columnIndexOfIconPath)
          }
          val _tmpSize: Long?
          if (_stmt.isNull(_columnIndexOfSize)) {
            _tmpSize = null
          } else {
            _tmpSize = _stmt.getLong(_columnIndexOfSize)
          }
          _item = AppInfoEntity(_tmpPackageName,_tmpLabel,_tmpVersionName,_tmpInstallTime,_tmpIconPath,_tmpSize)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByPackageNames(packageNames: List<String>) {
    // Builds one ? per name, so ["a", "b"] gives "... IN (?,?)". An empty list gives "IN ()",
    // which SQLite accepts and which matches no rows.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM wear_app_info WHERE packageName IN (")
    // One placeholder per package name
    appendPlaceholders(_stringBuilder, packageNames.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The SQL is built before the transaction because it depends only on the list size.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Names are bound in list order starting at index 1, matching the placeholders appended
        // above.
        for (_item: String in packageNames) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list, since this DAO needs no type converters for its columns.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
