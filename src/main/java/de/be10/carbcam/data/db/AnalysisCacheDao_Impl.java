/*
 * Room-backed cache of analysis JSON keyed by a timestamp. Rows are written with replace
 * semantics, found by exact key or by the key nearest the middle of a window, and purged by the
 * time they were cached. Each method hands a Callable to CoroutinesRoom.execute, which runs it on
 * Room's executor and resumes the continuation with the result. Writes pass true for the
 * transaction flag, and reads pass a cancellation signal so a cancelled coroutine can stop the
 * query. The insert adapter and the purge statement are built once in the constructor and reused
 * by every later call.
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AnalysisCacheDao_Impl implements AnalysisCacheDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AnalysisCacheEntity> __insertionAdapterOfAnalysisCacheEntity;

  // One compiled DELETE shared by all purge calls. Each use must acquire it and then release it.
  private final SharedSQLiteStatement __preparedStmtOfPurgeOlderThanWithCount;

  public AnalysisCacheDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAnalysisCacheEntity = new EntityInsertionAdapter<AnalysisCacheEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif binds an id of 0 as NULL, which for an integer primary key lets SQLite assign a
        // new id, while a stored id replaces that row. A clash on any unique key replaces the old
        // row instead of failing.
        return "INSERT OR REPLACE INTO `analysis_cache` (`id`,`tsKey`,`json`,`cachedAtMs`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AnalysisCacheEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTsKey());
        statement.bindString(3, entity.getJson());
        statement.bindLong(4, entity.getCachedAtMs());
      }
    };
    this.__preparedStmtOfPurgeOlderThanWithCount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM analysis_cache WHERE cachedAtMs < ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final AnalysisCacheEntity entry,
      final Continuation<? super Unit> $completion) {
    // The insert runs in its own transaction. A throw skips setTransactionSuccessful, so
    // endTransaction rolls the insert back.
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfAnalysisCacheEntity.insert(entry);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object purgeOlderThanWithCount(final long olderThanMs,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // Acquired and bound before the try, then released in the outer finally even when the
        // delete throws, so the shared statement is free for the next caller.
        final SupportSQLiteStatement _stmt = __preparedStmtOfPurgeOlderThanWithCount.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, olderThanMs);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns how many rows were removed. The cutoff is strict: with
            // olderThanMs 1000, a row cached at 999 goes and one cached at 1000 stays.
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

  @Override
  public Object forTs(final long tsKey,
      final Continuation<? super AnalysisCacheEntity> $completion) {
    final String _sql = "SELECT * FROM analysis_cache WHERE tsKey = ? LIMIT 1";
    // A pooled query object with one argument slot. It is released in the finally below, after the
    // cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tsKey);
    // Lets cancelling the calling coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AnalysisCacheEntity>() {
      @Override
      @Nullable
      public AnalysisCacheEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so their order in the table does not matter. A column that
          // is absent throws instead of reading the wrong data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTsKey = CursorUtil.getColumnIndexOrThrow(_cursor, "tsKey");
          final int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
          final int _cursorIndexOfCachedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedAtMs");
          final AnalysisCacheEntity _result;
          // Only the first row is read. No match gives null rather than an exception.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTsKey;
            _tmpTsKey = _cursor.getLong(_cursorIndexOfTsKey);
            final String _tmpJson;
            _tmpJson = _cursor.getString(_cursorIndexOfJson);
            final long _tmpCachedAtMs;
            _tmpCachedAtMs = _cursor.getLong(_cursorIndexOfCachedAtMs);
            _result = new AnalysisCacheEntity(_tmpId,_tmpTsKey,_tmpJson,_tmpCachedAtMs);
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

  @Override
  public Object fuzzy(final long fromMs, final long toMs,
      final Continuation<? super AnalysisCacheEntity> $completion) {
    // Named params expand per occurrence: fromMs, toMs, fromMs, toMs.
    final String _sql = "SELECT * FROM analysis_cache WHERE tsKey BETWEEN ? AND ? ORDER BY ABS(tsKey - (? + ?) / 2) LIMIT 1";
    // Example: fromMs 1000 and toMs 2000 give a midpoint of (1000 + 2000) / 2 = 1500 in integer
    // arithmetic. Rows at 1400 and 1700 are 100 and 200 away, so 1400 is returned. BETWEEN
    // includes both bounds, and when fromMs exceeds toMs nothing matches and the result is null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, fromMs);
    _argIndex = 2;
    _statement.bindLong(_argIndex, toMs);
    _argIndex = 3;
    _statement.bindLong(_argIndex, fromMs);
    _argIndex = 4;
    _statement.bindLong(_argIndex, toMs);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AnalysisCacheEntity>() {
      @Override
      @Nullable
      public AnalysisCacheEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTsKey = CursorUtil.getColumnIndexOrThrow(_cursor, "tsKey");
          final int _cursorIndexOfJson = CursorUtil.getColumnIndexOrThrow(_cursor, "json");
          final int _cursorIndexOfCachedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedAtMs");
          final AnalysisCacheEntity _result;
          // Rows equally far from the midpoint have no defined order between them, so which one
          // comes first is up to SQLite.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTsKey;
            _tmpTsKey = _cursor.getLong(_cursorIndexOfTsKey);
            final String _tmpJson;
            _tmpJson = _cursor.getString(_cursorIndexOfJson);
            final long _tmpCachedAtMs;
            _tmpCachedAtMs = _cursor.getLong(_cursorIndexOfCachedAtMs);
            _result = new AnalysisCacheEntity(_tmpId,_tmpTsKey,_tmpJson,_tmpCachedAtMs);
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

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Empty because every column maps directly to a long or a string.
    return Collections.emptyList();
  }
}
