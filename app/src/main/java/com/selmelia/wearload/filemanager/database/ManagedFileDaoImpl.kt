/*
 * Stores and reads AppFileInfo rows of the managed_files table through Room on one RoomDatabase.
 * Writes run through performSuspending as write transactions. insert uses an adapter whose bind
 * fills the ten placeholders of an INSERT OR REPLACE in column order. Both readers turn each row
 * back into an AppFileInfo using the same column lookup and null handling, and both sort by
 * downloadTimestamp, newest first. searchFiles runs once as a read-only query, while observeFiles
 * returns a Flow that reruns its query whenever managed_files changes through this database.
 */
package com.selmelia.wearload.filemanager.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
@OptIn(ExperimentalMultiplatform::class)
public class ManagedFileDaoImpl(
  __db: RoomDatabase,
) : ManagedFileDao {
  /**
   * Supplies the connection for every query here; it is set once in init from the constructor
   * argument.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Holds the INSERT statement text and binds one AppFileInfo into it. Bind index n must match the
   * nth column named in createQuery, so adding a field means changing both places.
   */
  private val __insertAdapterOfAppFileInfo: EntityInsertAdapter<AppFileInfo> = object :
      EntityInsertAdapter<AppFileInfo>() {
    // With OR REPLACE, a row that clashes on a unique or primary key of managed_files is deleted
    // and the new row is written, so storing the same file again updates it instead of failing.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `managed_files` (`filePath`,`appName`,`packageName`,`versionName`,`targetSdk`,`format`,`fileSize`,`downloadTimestamp`,`previewPath`,`isArchive`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: AppFileInfo) {
      statement.bindText(1, entity.filePath)
      statement.bindText(2, entity.appName)
      val _tmpPackageName: String? = entity.packageName
      // Nullable fields are bound as SQL NULL rather than as text, so the readers can detect them
      // with isNull.
      if (_tmpPackageName == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpPackageName)
      }
      val _tmpVersionName: String? = entity.versionName
      if (_tmpVersionName == null) {
        statement.bindNull(4)
      } else {
        statement.bindText(4, _tmpVersionName)
      }
      val _tmpTargetSdk: Int? = entity.targetSdk
      if (_tmpTargetSdk == null) {
        statement.bindNull(5)
      } else {
        // SQLite integers bind as 64-bit values, so targetSdk is widened to Long here and narrowed
        // back to Int when read.
        statement.bindLong(5, _tmpTargetSdk.toLong())
      }
      statement.bindText(6, entity.format)
      statement.bindLong(7, entity.fileSize)
      statement.bindLong(8, entity.downloadTimestamp)
      val _tmpPreviewPath: String? = entity.previewPath
      if (_tmpPreviewPath == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpPreviewPath)
      }
      // SQLite has no boolean type, so isArchive is stored as 1 or 0; the readers treat any
      // nonzero value as true.
      val _tmp: Int = if (entity.isArchive) 1 else 0
      statement.bindLong(10, _tmp.toLong())
    }
  }


  /**
   * The flags false, true mean not read-only and inside a transaction, so the insert runs on a
   * writable connection and the call suspends until it commits.
   */
  public override suspend fun insert(entity: AppFileInfo): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAppFileInfo.insert(_connection, entity)
  }

  /**
   * Removes every row; a collector of observeFiles then receives an empty list.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM managed_files"
    // use closes the statement even if step throws.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * The SQL is built before the transaction because the number of ? placeholders depends on the
   * list size: three paths give IN (?,?,?), and an empty list gives IN (), which SQLite accepts
   * and which matches no row.
   */
  public override suspend fun deleteByPaths(filePaths: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM managed_files WHERE filePath IN (")
    val _inputSize: Int = filePaths.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // Each path binds to the next placeholder, counting up from 1 to match the count appended
        // above. Paths that match no row are simply ignored.
        for (_item: String in filePaths) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      }
    }
  }

  /**
   * Runs as a read-only query without a transaction and returns a plain list rather than a stream.
   */
  public override suspend fun searchFiles(term: String): List<AppFileInfo> {
    // The term is wrapped as '%' || ? || '%', so "map" matches an appName of "Maps" or a
    // packageName containing "maps". SQLite LIKE ignores ASCII case, a NULL packageName never
    // matches, and any % or _ inside the term keeps its wildcard meaning.
    val _sql: String = "SELECT * FROM managed_files WHERE appName LIKE '%' || ? || '%' OR packageName LIKE '%' || ? || '%' ORDER BY downloadTimestamp DESC"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        // The same term fills both placeholders, one for each column tested.
        _stmt.bindText(_argIndex, term)
        _argIndex = 2
        _stmt.bindText(_argIndex, term)
        // Column positions are looked up by name once, before stepping, rather than assuming the
        // order of SELECT *. A missing column throws instead of reading the wrong data.
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfVersionName: Int = getColumnIndexOrThrow(_stmt, "versionName")
        val _columnIndexOfTargetSdk: Int = getColumnIndexOrThrow(_stmt, "targetSdk")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfDownloadTimestamp: Int = getColumnIndexOrThrow(_stmt, "downloadTimestamp")
        val _columnIndexOfPreviewPath: Int = getColumnIndexOrThrow(_stmt, "previewPath")
        val _columnIndexOfIsArchive: Int = getColumnIndexOrThrow(_stmt, "isArchive")
        val _result: MutableList<AppFileInfo> = mutableListOf()
        // step returns false after the last row, so a search with no matches yields an empty list,
        // never null.
        while (_stmt.step()) {
          val _item: AppFileInfo
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpAppName: String
          _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          val _tmpPackageName: String?
          if (_stmt.isNull(_columnIndexOfPackageName)) {
            _tmpPackageName = null
          } else {
            _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          }
          val _tmpVersionName: String?
          if (_stmt.isNull(_columnIndexOfVersionName)) {
            _tmpVersionName = null
          } else {
            _tmpVersionName = _stmt.getText(_columnIndexOfVersionName)
          }
          val _tmpTargetSdk: Int?
          if (_stmt.isNull(_columnIndexOfTargetSdk)) {
            _tmpTargetSdk = null
          } else {
            _tmpTargetSdk = _stmt.getLong(_columnIndexOfTargetSdk).toInt()
          }
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpDownloadTimestamp: Long
          _tmpDownloadTimestamp = _stmt.getLong(_columnIndexOfDownloadTimestamp)
          val _tmpPreviewPath: String?
          if (_stmt.isNull(_columnIndexOfPreviewPath)) {
            _tmpPreviewPath = null
          } else {
            _tmpPreviewPath = _stmt.getText(_columnIndexOfPreviewPath)
          }
          val _tmpIsArchive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsArchive).toInt()
          _tmpIsArchive = _tmp != 0
          // The constructor arguments are positional, so their order must follow AppFileInfo's
          // parameter order.
          _item = AppFileInfo(_tmpFilePath,_tmpAppName,_tmpPackageName,_tmpVersionName,_tmpTargetSdk,_tmpFormat,_tmpFileSize,_tmpDownloadTimestamp,_tmpPreviewPath,_tmpIsArchive)
          _result.add(_item)
        }
        _result
      }
    }
  }

  /**
   * The Flow runs the query when collected and again each time Room marks managed_files as
   * changed, emitting the whole sorted list each time; the false flag means the read runs without
   * a transaction.
   */
  public override fun observeFiles(): Flow<List<AppFileInfo>> {
    val _sql: String = "SELECT * FROM managed_files ORDER BY downloadTimestamp DESC"
    return createFlow(__db, false, arrayOf("managed_files")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfVersionName: Int = getColumnIndexOrThrow(_stmt, "versionName")
        val _columnIndexOfTargetSdk: Int = getColumnIndexOrThrow(_stmt, "targetSdk")
        val _columnIndexOfFormat: Int = getColumnIndexOrThrow(_stmt, "format")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfDownloadTimestamp: Int = getColumnIndexOrThrow(_stmt, "downloadTimestamp")
        val _columnIndexOfPreviewPath: Int = getColumnIndexOrThrow(_stmt, "previewPath")
        val _columnIndexOfIsArchive: Int = getColumnIndexOrThrow(_stmt, "isArchive")
        val _result: MutableList<AppFileInfo> = mutableListOf()
        // Row mapping here matches searchFiles line for line, so any change to the AppFileInfo
        // columns must be made in both.
        while (_stmt.step()) {
          val _item: AppFileInfo
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpAppName: String
          _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          val _tmpPackageName: String?
          if (_stmt.isNull(_columnIndexOfPackageName)) {
            _tmpPackageName = null
          } else {
            _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          }
          val _tmpVersionName: String?
          if (_stmt.isNull(_columnIndexOfVersionName)) {
            _tmpVersionName = null
          } else {
            _tmpVersionName = _stmt.getText(_columnIndexOfVersionName)
          }
          val _tmpTargetSdk: Int?
          if (_stmt.isNull(_columnIndexOfTargetSdk)) {
            _tmpTargetSdk = null
          } else {
            _tmpTargetSdk = _stmt.getLong(_columnIndexOfTargetSdk).toInt()
          }
          val _tmpFormat: String
          _tmpFormat = _stmt.getText(_columnIndexOfFormat)
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpDownloadTimestamp: Long
          _tmpDownloadTimestamp = _stmt.getLong(_columnIndexOfDownloadTimestamp)
          val _tmpPreviewPath: String?
          if (_stmt.isNull(_columnIndexOfPreviewPath)) {
            _tmpPreviewPath = null
          } else {
            _tmpPreviewPath = _stmt.getText(_columnIndexOfPreviewPath)
          }
          val _tmpIsArchive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsArchive).toInt()
          _tmpIsArchive = _tmp != 0
          _item = AppFileInfo(_tmpFilePath,_tmpAppName,_tmpPackageName,_tmpVersionName,_tmpTargetSdk,_tmpFormat,_tmpFileSize,_tmpDownloadTimestamp,_tmpPreviewPath,_tmpIsArchive)
          _result.add(_item)
        }
        _result
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to text or integer, so this DAO
     * needs no type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
