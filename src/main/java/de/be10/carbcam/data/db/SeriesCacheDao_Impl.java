/*
 * Room data-access code for a local cache, with every row grouped by an nsUrl string.
 * bg_series_cache rows hold a dateMs and a numeric sgv, corr_series_cache rows hold only a dateMs,
 * and series_coverage rows are looked up by nsUrl plus kind and hold a covered millisecond window.
 * Writes go through batch upserts built on EntityInsertionAdapters and through four reusable
 * SharedSQLiteStatements that cut one series at a timestamp. Reads are range queries sorted by
 * dateMs and a single coverage lookup. Each DAO method returns through CoroutinesRoom.execute:
 * writes pass true for Room's transaction path and open an explicit transaction, and reads pass
 * false and a cancellation signal.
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
import java.lang.Long;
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

// Written against the real tables bg_series_cache / corr_series_cache / series_coverage
// (camelCase columns nsUrl, dateMs, coveredFromMs, coveredToMs; Kotlin's ts = dateMs).
@SuppressWarnings({"unchecked", "deprecation"})
public final class SeriesCacheDao_Impl implements SeriesCacheDao {
  // Database that every statement and query here runs against; each write also calls its
  // transaction methods.
  private final RoomDatabase __db;

  // Upserts one coverage row: with INSERT OR REPLACE, a row that clashes with a uniqueness
  // constraint is deleted and the new one written, so setCoverage overwrites instead of failing.
  private final EntityInsertionAdapter<SeriesCoverageEntity> __insertionAdapterOfSeriesCoverageEntity;

  // Batch upsert for bg rows; insert with a List binds and executes the same compiled statement
  // once per element.
  private final EntityInsertionAdapter<BgSeriesEntity> __insertionAdapterOfBgSeriesEntity;

  // Same pattern as the bg adapter, but corr rows carry only nsUrl and dateMs, so this cache keeps
  // bare timestamps with no value.
  private final EntityInsertionAdapter<CorrSeriesEntity> __insertionAdapterOfCorrSeriesEntity;

  // The four delete statements are compiled on first use and reused; acquire() hands out the
  // shared compiled statement and release() must follow so the next call can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteBgFrom;

  // Uses a strict < bound where deleteBgFrom uses >=, so for one timestamp the two never both
  // match a row: with 1000, a row at 1000 survives pruning but is removed by deleteBgFrom.
  private final SharedSQLiteStatement __preparedStmtOfPruneBg;

  private final SharedSQLiteStatement __preparedStmtOfDeleteCorrFrom;

  private final SharedSQLiteStatement __preparedStmtOfPruneCorr;

  // Only builds the adapters and statement wrappers; no SQL is compiled or run until a method
  // first uses them.
  public SeriesCacheDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSeriesCoverageEntity = new EntityInsertionAdapter<SeriesCoverageEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order here must match the bind indexes below: 1 nsUrl, 2 kind, 3 coveredFromMs, 4
        // coveredToMs.
        return "INSERT OR REPLACE INTO `series_coverage` (`nsUrl`,`kind`,`coveredFromMs`,`coveredToMs`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SeriesCoverageEntity entity) {
        // bindString rejects null, so getNsUrl and getKind must return non-null values.
        statement.bindString(1, entity.getNsUrl());
        statement.bindString(2, entity.getKind());
        statement.bindLong(3, entity.getCoveredFromMs());
        statement.bindLong(4, entity.getCoveredToMs());
      }
    };
    this.__insertionAdapterOfBgSeriesEntity = new EntityInsertionAdapter<BgSeriesEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `bg_series_cache` (`nsUrl`,`dateMs`,`sgv`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BgSeriesEntity entity) {
        statement.bindString(1, entity.getNsUrl());
        statement.bindLong(2, entity.getDateMs());
        // sgv is bound as a REAL, so fractional values are stored without rounding.
        statement.bindDouble(3, entity.getSgv());
      }
    };
    this.__insertionAdapterOfCorrSeriesEntity = new EntityInsertionAdapter<CorrSeriesEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `corr_series_cache` (`nsUrl`,`dateMs`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CorrSeriesEntity entity) {
        statement.bindString(1, entity.getNsUrl());
        statement.bindLong(2, entity.getDateMs());
      }
    };
    this.__preparedStmtOfDeleteBgFrom = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every bg row for one URL at or after fromMs, inclusive; earlier rows stay.
        final String _query = "DELETE FROM bg_series_cache WHERE nsUrl = ? AND dateMs >= ?";
        return _query;
      }
    };
    this.__preparedStmtOfPruneBg = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM bg_series_cache WHERE nsUrl = ? AND dateMs < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteCorrFrom = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Corr counterpart of the inclusive bg delete; the same >= bound applies.
        final String _query = "DELETE FROM corr_series_cache WHERE nsUrl = ? AND dateMs >= ?";
        return _query;
      }
    };
    this.__preparedStmtOfPruneCorr = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM corr_series_cache WHERE nsUrl = ? AND dateMs < ?";
        return _query;
      }
    };
  }

  @Override
  public Object setCoverage(final SeriesCoverageEntity row, final Continuation<? super Unit> $completion) {
    // true selects Room's transaction path for the suspend call; the callable then opens its own
    // transaction so the insert is all-or-nothing.
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // setTransactionSuccessful must run before endTransaction or the work is rolled back; an
        // exception from insert skips it, and the finally then ends the transaction as a rollback.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSeriesCoverageEntity.insert(row);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertBg(final List<BgSeriesEntity> rows, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole list goes in one transaction: either every row is upserted or, on an
          // exception, none is. An empty list commits with no change.
          __insertionAdapterOfBgSeriesEntity.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertCorr(final List<CorrSeriesEntity> rows, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Same all-or-nothing batch as upsertBg, against corr_series_cache.
          __insertionAdapterOfCorrSeriesEntity.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteBgFrom(final String u, final long fromMs, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and its two arguments bound before the transaction starts; the
        // outer finally releases it even if executeUpdateDelete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBgFrom.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, u);
        _argIndex = 2;
        // fromMs is inclusive: with fromMs 5000, a row at 5000 is deleted.
        _stmt.bindLong(_argIndex, fromMs);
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
          // Release hands the compiled statement back for reuse; without it the shared statement
          // stays marked in use, and each later acquire compiles a fresh one.
          __preparedStmtOfDeleteBgFrom.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object pruneBg(final String u, final long cutoff, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPruneBg.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, u);
        _argIndex = 2;
        // Here the bound is exclusive, the reverse of deleteBgFrom, so only rows strictly older
        // than cutoff go.
        _stmt.bindLong(_argIndex, cutoff);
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
          __preparedStmtOfPruneBg.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteCorrFrom(final String u, final long fromMs, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCorrFrom.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, u);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, fromMs);
        try {
          __db.beginTransaction();
          try {
            // The row count returned by executeUpdateDelete is discarded, so callers cannot tell
            // whether anything was removed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteCorrFrom.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object pruneCorr(final String u, final long cutoff, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPruneCorr.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, u);
        _argIndex = 2;
        // Mirrors pruneBg for corr_series_cache: rows with dateMs strictly below cutoff are
        // deleted for this URL only.
        _stmt.bindLong(_argIndex, cutoff);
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
          __preparedStmtOfPruneCorr.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object coverage(final String u, final String kind,
      final Continuation<? super SeriesCoverageEntity> $completion) {
    final String _sql = "SELECT * FROM series_coverage WHERE nsUrl = ? AND kind = ?";
    // The query object comes from Room's pool, sized for two arguments; the finally in call()
    // releases it after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, u);
    _argIndex = 2;
    _statement.bindString(_argIndex, kind);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means a plain read with no transaction; the cancellation signal lets a cancelled
    // coroutine abort the running query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SeriesCoverageEntity>() {
      @Override
      @Nullable
      public SeriesCoverageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getColumnIndexOrThrow throws if the SELECT * result lacks a column the entity needs.
          final int _cursorIndexOfNsUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "nsUrl");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfCoveredFromMs = CursorUtil.getColumnIndexOrThrow(_cursor, "coveredFromMs");
          final int _cursorIndexOfCoveredToMs = CursorUtil.getColumnIndexOrThrow(_cursor, "coveredToMs");
          final SeriesCoverageEntity _result;
          // Only the first row is read; if several matched, the rest are ignored.
          if (_cursor.moveToFirst()) {
            final String _tmpNsUrl;
            _tmpNsUrl = _cursor.getString(_cursorIndexOfNsUrl);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final long _tmpCoveredFromMs;
            _tmpCoveredFromMs = _cursor.getLong(_cursorIndexOfCoveredFromMs);
            final long _tmpCoveredToMs;
            _tmpCoveredToMs = _cursor.getLong(_cursorIndexOfCoveredToMs);
            _result = new SeriesCoverageEntity(_tmpNsUrl, _tmpKind, _tmpCoveredFromMs, _tmpCoveredToMs);
          } else {
            // A missing coverage row for this nsUrl and kind yields null, not an exception.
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
  public Object bgInRange(final String u, final long fromMs, final long toMs,
      final Continuation<? super List<BgSeriesEntity>> $completion) {
    // Both bounds are inclusive and rows come back in ascending dateMs; with fromMs greater than
    // toMs nothing matches and the list is empty.
    final String _sql = "SELECT * FROM bg_series_cache WHERE nsUrl = ? AND dateMs >= ? AND dateMs <= ? ORDER BY dateMs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, u);
    _argIndex = 2;
    _statement.bindLong(_argIndex, fromMs);
    _argIndex = 3;
    _statement.bindLong(_argIndex, toMs);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<BgSeriesEntity>>() {
      @Override
      @NonNull
      public List<BgSeriesEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfNsUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "nsUrl");
          final int _cursorIndexOfDateMs = CursorUtil.getColumnIndexOrThrow(_cursor, "dateMs");
          final int _cursorIndexOfSgv = CursorUtil.getColumnIndexOrThrow(_cursor, "sgv");
          // The capacity comes from the row count, so the list is filled without growing.
          final List<BgSeriesEntity> _result = new ArrayList<BgSeriesEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BgSeriesEntity _item;
            final String _tmpNsUrl;
            _tmpNsUrl = _cursor.getString(_cursorIndexOfNsUrl);
            final long _tmpDateMs;
            _tmpDateMs = _cursor.getLong(_cursorIndexOfDateMs);
            final double _tmpSgv;
            _tmpSgv = _cursor.getDouble(_cursorIndexOfSgv);
            _item = new BgSeriesEntity(_tmpNsUrl, _tmpDateMs, _tmpSgv);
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

  @Override
  public Object corrInRange(final String u, final long fromMs, final long toMs,
      final Continuation<? super List<Long>> $completion) {
    // Only dateMs is selected, so the loop reads column 0 and returns bare timestamps rather than
    // entities.
    final String _sql = "SELECT dateMs FROM corr_series_cache WHERE nsUrl = ? AND dateMs >= ? AND dateMs <= ? ORDER BY dateMs";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, u);
    _argIndex = 2;
    _statement.bindLong(_argIndex, fromMs);
    _argIndex = 3;
    _statement.bindLong(_argIndex, toMs);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Long>>() {
      @Override
      @NonNull
      public List<Long> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Long _item;
            // The primitive from getLong is boxed into a Long for the list.
            _item = _cursor.getLong(0);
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

  // Room asks for the type converters this DAO needs; the list is empty because each column maps
  // straight to a String, long or double.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
