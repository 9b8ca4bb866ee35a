/*
 * Caches photos in the `photos` table through Room. Each row is keyed by a numeric `tsKey` and an
 * optional text `entryId`, with a `slot` position and the image data in `dataUrl`. `insertAll`
 * writes a batch in one transaction and overwrites clashing rows. Deletes work by entry, by tsKey,
 * by an entryId threshold or by age rank, and two of them return the number of rows removed for
 * cache trimming. Reads return rows for one entry or tsKey in slot order, a numeric entryId range,
 * or the whole table for backup, and all of them map columns the same way.
 */
package de.be10.carbcam.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PhotoDao_Impl implements PhotoDao {
  private final RoomDatabase __db;

  // Writes whole `PhotoEntity` rows for `insertAll`, one statement execution per list element.
  private final EntityInsertionAdapter<PhotoEntity> __insertionAdapterOfPhotoEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForEntryId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForTs;

  private final SharedSQLiteStatement __preparedStmtOfPurgeOlderThanWithCount;

  private final SharedSQLiteStatement __preparedStmtOfKeepOnlyNewest;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PhotoDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPhotoEntity = new EntityInsertionAdapter<PhotoEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a row that clashes on a unique key is deleted and replaced instead of
        // failing the batch. `nullif(?, 0)` leaves the id to SQLite when the entity carries id 0.
        return "INSERT OR REPLACE INTO `photos` (`id`,`tsKey`,`entryId`,`slot`,`dataUrl`,`cachedAtMs`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PhotoEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTsKey());
        // `entryId` is the only nullable column here; a photo without an entry is stored with NULL
        // and is then skipped by the entryId-based purge and range query.
        if (entity.getEntryId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getEntryId());
        }
        statement.bindLong(4, entity.getSlot());
        statement.bindString(5, entity.getDataUrl());
        statement.bindLong(6, entity.getCachedAtMs());
      }
    };
    this.__preparedStmtOfDeleteForEntryId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM photos WHERE entryId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForTs = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM photos WHERE tsKey = ?";
        return _query;
      }
    };
    // Shared statements for the single-row-type deletes; each is acquired, bound, run in a
    // transaction and released in a finally block.
    this.__preparedStmtOfPurgeOlderThanWithCount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // `CAST(entryId AS INTEGER)` compares entry ids as numbers. For example, entryId "1000"
        // with a cutoff of 2000 is deleted, while "3000" stays. Text with no leading digits casts
        // to 0, so such a row is deleted for any positive cutoff.
        final String _query = "DELETE FROM photos WHERE entryId IS NOT NULL AND CAST(entryId AS INTEGER) < ?";
        return _query;
      }
    };
    this.__preparedStmtOfKeepOnlyNewest = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The subquery picks the ids of the `?` most recently cached rows, and every other row is
        // deleted. The order among rows with equal `cachedAtMs` is not fixed, so ties at the
        // cut-off can go either way.
        final String _query = "DELETE FROM photos WHERE id NOT IN (SELECT id FROM photos ORDER BY cachedAtMs DESC LIMIT ?)";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM photos";
        return _query;
      }
    };
  }

  // The whole list goes in one transaction, so if any row fails, none of the batch is kept; an
  // empty list commits nothing.
  @Override
  public Object insertAll(final List<PhotoEntity> photos,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Runs the adapter's INSERT OR REPLACE once per element in list order, so of two
          // elements clashing on a key, the later one wins.
          __insertionAdapterOfPhotoEntity.insert(photos);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteForEntryId(final String entryId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Matches `entryId` exactly as text, so "0100" and "100" are different entries here,
        // unlike in the numeric purge and range query.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForEntryId.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, entryId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteForEntryId.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes every slot stored under that tsKey; a key with no rows deletes nothing.
  @Override
  public Object deleteForTs(final long tsKey, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForTs.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, tsKey);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteForTs.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns how many rows were deleted, so a caller can report or log the size of the purge.
  @Override
  public Object purgeOlderThanWithCount(final long olderThanMs, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPurgeOlderThanWithCount.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, olderThanMs);
        try {
          __db.beginTransaction();
          try {
            // `executeUpdateDelete` returns the number of rows changed, which becomes the result
            // only after the transaction is marked successful.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfPurgeOlderThanWithCount.release(_stmt);
        }
      }
    }, $completion);
  }

  // For example, with 5 photos and keep 3, the subquery keeps the 3 newest ids and 2 rows are
  // deleted, returning 2. With keep 0 every row goes. A negative keep becomes a negative LIMIT,
  // which SQLite treats as no limit, so nothing is deleted.
  @Override
  public Object keepOnlyNewest(final int keep, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfKeepOnlyNewest.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, keep);
        try {
          __db.beginTransaction();
          try {
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfKeepOnlyNewest.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties the table in one statement and transaction; the count of removed rows is not returned.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the photos of one entry sorted by slot, so index 0 of the list is the lowest slot; an
  // unknown entry yields an empty list.
  @Override
  public Object forEntryId(final String entryId,
      final Continuation<? super List<PhotoEntity>> $completion) {
    final String _sql = "SELECT * FROM photos WHERE entryId = ? ORDER BY slot";
    // The query object is sized for one argument and bound here, outside the callable, then
    // released after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, entryId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // `false` runs the read without a transaction, and the signal lets cancellation of the calling
    // coroutine stop the query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PhotoEntity>>() {
      @Override
      @NonNull
      public List<PhotoEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved once per call by name; the same six-column mapping is
          // repeated in each of the four list readers below.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTsKey = CursorUtil.getColumnIndexOrThrow(_cursor, "tsKey");
          final int _cursorIndexOfEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "entryId");
          final int _cursorIndexOfSlot = CursorUtil.getColumnIndexOrThrow(_cursor, "slot");
          final int _cursorIndexOfDataUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "dataUrl");
          final int _cursorIndexOfCachedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedAtMs");
          final List<PhotoEntity> _result = new ArrayList<PhotoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PhotoEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTsKey;
            _tmpTsKey = _cursor.getLong(_cursorIndexOfTsKey);
            final String _tmpEntryId;
            // A NULL `entryId` is kept as null instead of being read as a string.
            if (_cursor.isNull(_cursorIndexOfEntryId)) {
              _tmpEntryId = null;
            } else {
              _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId);
            }
            final int _tmpSlot;
            _tmpSlot = _cursor.getInt(_cursorIndexOfSlot);
            final String _tmpDataUrl;
            _tmpDataUrl = _cursor.getString(_cursorIndexOfDataUrl);
            final long _tmpCachedAtMs;
            _tmpCachedAtMs = _cursor.getLong(_cursorIndexOfCachedAtMs);
            _item = new PhotoEntity(_tmpId,_tmpTsKey,_tmpEntryId,_tmpSlot,_tmpDataUrl,_tmpCachedAtMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same mapping as `forEntryId`, but selects by the numeric tsKey, again sorted by slot.
  @Override
  public Object forTs(final long tsKey,
      final Continuation<? super List<PhotoEntity>> $completion) {
    final String _sql = "SELECT * FROM photos WHERE tsKey = ? ORDER BY slot";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tsKey);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PhotoEntity>>() {
      @Override
      @NonNull
      public List<PhotoEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTsKey = CursorUtil.getColumnIndexOrThrow(_cursor, "tsKey");
          final int _cursorIndexOfEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "entryId");
          final int _cursorIndexOfSlot = CursorUtil.getColumnIndexOrThrow(_cursor, "slot");
          final int _cursorIndexOfDataUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "dataUrl");
          final int _cursorIndexOfCachedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedAtMs");
          final List<PhotoEntity> _result = new ArrayList<PhotoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PhotoEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTsKey;
            _tmpTsKey = _cursor.getLong(_cursorIndexOfTsKey);
            final String _tmpEntryId;
            if (_cursor.isNull(_cursorIndexOfEntryId)) {
              _tmpEntryId = null;
            } else {
              _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId);
            }
            final int _tmpSlot;
            _tmpSlot = _cursor.getInt(_cursorIndexOfSlot);
            final String _tmpDataUrl;
            _tmpDataUrl = _cursor.getString(_cursorIndexOfDataUrl);
            final long _tmpCachedAtMs;
            _tmpCachedAtMs = _cursor.getLong(_cursorIndexOfCachedAtMs);
            _item = new PhotoEntity(_tmpId,_tmpTsKey,_tmpEntryId,_tmpSlot,_tmpDataUrl,_tmpCachedAtMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // BETWEEN is inclusive at both ends, so `fuzzy(1000, 2000)` returns entries "1000", "1500" and
  // "2000" but not "2001". Rows with NULL entryId are excluded before the cast.
  @Override
  public Object fuzzy(final long fromMs, final long toMs,
      final Continuation<? super List<PhotoEntity>> $completion) {
    // The filter compares numbers, but ORDER BY uses the text column, so "900" sorts after "1000"
    // in the result.
    final String _sql = "SELECT * FROM photos WHERE entryId IS NOT NULL AND CAST(entryId AS INTEGER) BETWEEN ? AND ? ORDER BY entryId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, fromMs);
    _argIndex = 2;
    _statement.bindLong(_argIndex, toMs);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PhotoEntity>>() {
      @Override
      @NonNull
      public List<PhotoEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTsKey = CursorUtil.getColumnIndexOrThrow(_cursor, "tsKey");
          final int _cursorIndexOfEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "entryId");
          final int _cursorIndexOfSlot = CursorUtil.getColumnIndexOrThrow(_cursor, "slot");
          final int _cursorIndexOfDataUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "dataUrl");
          final int _cursorIndexOfCachedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedAtMs");
          final List<PhotoEntity> _result = new ArrayList<PhotoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PhotoEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTsKey;
            _tmpTsKey = _cursor.getLong(_cursorIndexOfTsKey);
            final String _tmpEntryId;
            if (_cursor.isNull(_cursorIndexOfEntryId)) {
              _tmpEntryId = null;
            } else {
              _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId);
            }
            final int _tmpSlot;
            _tmpSlot = _cursor.getInt(_cursorIndexOfSlot);
            final String _tmpDataUrl;
            _tmpDataUrl = _cursor.getString(_cursorIndexOfDataUrl);
            final long _tmpCachedAtMs;
            _tmpCachedAtMs = _cursor.getLong(_cursorIndexOfCachedAtMs);
            _item = new PhotoEntity(_tmpId,_tmpTsKey,_tmpEntryId,_tmpSlot,_tmpDataUrl,_tmpCachedAtMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reads every row into memory at once, including each `dataUrl`, ordered by entryId text. SQLite
  // sorts NULLs first in ascending order, so photos without an entry lead the list.
  @Override
  public Object allForBackup(
      final Continuation<? super List<PhotoEntity>> $completion) {
    final String _sql = "SELECT * FROM photos ORDER BY entryId ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PhotoEntity>>() {
      @Override
      @NonNull
      public List<PhotoEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTsKey = CursorUtil.getColumnIndexOrThrow(_cursor, "tsKey");
          final int _cursorIndexOfEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "entryId");
          final int _cursorIndexOfSlot = CursorUtil.getColumnIndexOrThrow(_cursor, "slot");
          final int _cursorIndexOfDataUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "dataUrl");
          final int _cursorIndexOfCachedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedAtMs");
          final List<PhotoEntity> _result = new ArrayList<PhotoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PhotoEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTsKey;
            _tmpTsKey = _cursor.getLong(_cursorIndexOfTsKey);
            final String _tmpEntryId;
            if (_cursor.isNull(_cursorIndexOfEntryId)) {
              _tmpEntryId = null;
            } else {
              _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId);
            }
            final int _tmpSlot;
            _tmpSlot = _cursor.getInt(_cursorIndexOfSlot);
            final String _tmpDataUrl;
            _tmpDataUrl = _cursor.getString(_cursorIndexOfDataUrl);
            final long _tmpCachedAtMs;
            _tmpCachedAtMs = _cursor.getLong(_cursorIndexOfCachedAtMs);
            _item = new PhotoEntity(_tmpId,_tmpTsKey,_tmpEntryId,_tmpSlot,_tmpDataUrl,_tmpCachedAtMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // The result is a nullable Integer, unlike `PendingSaveDao.pendingCount`, which falls back to 0.
  @Override
  public Object count(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM photos";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one non-null row, so in practice this returns the row count (0
          // for an empty table). The null branches only apply if no row or a NULL value comes
          // back.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Every column maps to a long, int or String, so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
