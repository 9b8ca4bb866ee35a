/*
 * Implements the meal cache DAO over Room. Each query binds its arguments into a RoomSQLiteQuery
 * and maps the rows through readMeals, and each write runs inside a database transaction on a
 * compiled statement. Rows are scoped by nsUrl and carry two sync markers, dirty and
 * localDeletedAt, which the pending, Active and prune queries filter on. Two methods return Flows
 * that re-run when meals_cache changes; the rest are suspend functions run through
 * CoroutinesRoom.execute. All members share the one RoomDatabase passed to the constructor.
 */
package de.be10.carbcam.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Exception;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Object;
import java.lang.Override;
import java.lang.String;
import java.lang.StringBuilder;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

// Real table is meals_cache (the @Entity says "meals").
@SuppressWarnings({"unchecked", "deprecation"})
public final class MealDao_Impl implements MealDao {
  // Database that every query, shared statement and transaction here runs against; the adapter and
  // shared statements below are bound to it too.
  private final RoomDatabase __db;

  // Writes whole MealEntity rows with INSERT OR REPLACE; only upsertAll uses it.
  private final EntityInsertionAdapter<MealEntity> __insertionAdapterOfMealEntity;

  // Shared statements are compiled on first acquire and then reused. Each write method acquires
  // one, binds it and hands it back in a finally block, so the next caller can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfUpdateRawNotes;

  // Hard delete by nsId, unlike markDeletedSoft, which only stamps localDeletedAt.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfSetDirty;

  // Stamps localDeletedAt and raises dirty in a single statement.
  private final SharedSQLiteStatement __preparedStmtOfMarkDeletedSoft;

  // Deletes by cachedAtMs alone, across every nsUrl.
  private final SharedSQLiteStatement __preparedStmtOfPurgeOlderThanWithCount;

  public MealDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // With INSERT OR REPLACE, a row that conflicts on a key is replaced rather than rejected, so
    // upsertAll both adds new meals and refreshes cached ones.
    this.__insertionAdapterOfMealEntity = new EntityInsertionAdapter<MealEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `meals_cache` (`nsId`,`nsUrl`,`createdAtMs`,`rawNotes`,`enteredBy`,`cachedAtMs`,`dirty`,`localDeletedAt`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MealEntity entity) {
        // Placeholder positions follow the column list in createQuery, from nsId at 1 to
        // localDeletedAt at 8. nsId, nsUrl, createdAtMs, rawNotes and cachedAtMs are bound without
        // a null check.
        statement.bindString(1, entity.getNsId());
        statement.bindString(2, entity.getNsUrl());
        statement.bindLong(3, entity.getCreatedAtMs());
        statement.bindString(4, entity.getRawNotes());
        // enteredBy may be null, so NULL is bound explicitly instead of passing null to
        // bindString.
        if (entity.getEnteredBy() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getEnteredBy());
        }
        statement.bindLong(6, entity.getCachedAtMs());
        // The nullable Boolean dirty becomes an Integer: true is stored as 1, false as 0 and null
        // as SQL NULL. The dirty = 1 and dirty = 0 filters in the queries compare against this 1/0
        // form.
        final Integer _tmp = entity.getDirty() == null ? null : (entity.getDirty() ? 1 : 0);
        if (_tmp == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp);
        }
        // localDeletedAt stays NULL until a soft delete stamps it, and the Active queries rely on
        // that NULL.
        if (entity.getLocalDeletedAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getLocalDeletedAt());
        }
      }
    };
    // Takes rawNotes at position 1 and nsId at position 2; dirty is left untouched.
    this.__preparedStmtOfUpdateRawNotes = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE meals_cache SET rawNotes = ? WHERE nsId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM meals_cache WHERE nsId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetDirty = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE meals_cache SET dirty = ? WHERE nsId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkDeletedSoft = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Setting both columns in one UPDATE means a soft-deleted row at once drops out of the
        // Active queries and shows up in pendingSoftDeletes and pendingDirtyPosts.
        final String _query = "UPDATE meals_cache SET localDeletedAt = ?, dirty = 1 WHERE nsId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfPurgeOlderThanWithCount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The comparison is strictly less-than, so a row whose cachedAtMs equals the cutoff is
        // kept.
        final String _query = "DELETE FROM meals_cache WHERE cachedAtMs < ?";
        return _query;
      }
    };
  }

  // Emits up to limit rows for nsUrl, newest createdAtMs first, soft-deleted rows included. The
  // flow re-queries whenever meals_cache is invalidated.
  @Override
  public Flow<List<MealEntity>> observeRecent(final String nsUrl, final int limit) {
    final String _sql = "SELECT * FROM meals_cache WHERE nsUrl = ? ORDER BY createdAtMs DESC LIMIT ?";
    // The second argument is the placeholder count, 2 here for nsUrl and limit.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, nsUrl);
    _argIndex = 2;
    // limit is bound as a long. In SQLite a negative LIMIT removes the cap, so -1 returns every
    // matching row.
    _statement.bindLong(_argIndex, limit);
    // The query object lives as long as the Callable, and each re-run reuses the same bound
    // statement. That is why call() only closes the cursor, and release waits for finalize.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"meals_cache"}, new Callable<List<MealEntity>>() {
      @Override
      @NonNull
      public List<MealEntity> call() throws Exception {
        // false means no transaction is opened for the read, and null means this read has no
        // cancellation signal, unlike the one-shot queries.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return readMeals(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Same as observeRecent but skips rows with a localDeletedAt stamp, so after markDeletedSoft the
  // row is missing from the next emission.
  @Override
  public Flow<List<MealEntity>> observeRecentActive(final String nsUrl, final int limit) {
    final String _sql = "SELECT * FROM meals_cache WHERE nsUrl = ? AND localDeletedAt IS NULL ORDER BY createdAtMs DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, nsUrl);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"meals_cache"}, new Callable<List<MealEntity>>() {
      @Override
      @NonNull
      public List<MealEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return readMeals(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot form of observeRecent: the query runs once and the caller suspends until the list is
  // ready.
  @Override
  public Object recent(final String nsUrl, final int limit,
      final Continuation<? super List<MealEntity>> $completion) {
    final String _sql = "SELECT * FROM meals_cache WHERE nsUrl = ? ORDER BY createdAtMs DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, nsUrl);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    // The signal lets Room abort the running query if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MealEntity>>() {
      @Override
      @NonNull
      public List<MealEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          return readMeals(_cursor);
        } finally {
          _cursor.close();
          // Released after the cursor closes, whether the read succeeded or threw, so the pooled
          // query is returned as soon as this single read ends.
          _statement.release();
        }
      }
    }, $completion);
  }

  // One-shot form of observeRecentActive, with the same localDeletedAt IS NULL filter.
  @Override
  public Object recentActive(final String nsUrl, final int limit,
      final Continuation<? super List<MealEntity>> $completion) {
    final String _sql = "SELECT * FROM meals_cache WHERE nsUrl = ? AND localDeletedAt IS NULL ORDER BY createdAtMs DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, nsUrl);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MealEntity>>() {
      @Override
      @NonNull
      public List<MealEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          return readMeals(_cursor);
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every dirty row for nsUrl, with no ORDER BY. Soft-deleted rows are included because
  // markDeletedSoft also sets dirty = 1. Rows whose dirty is NULL are not matched, since NULL = 1
  // is not true in SQL.
  @Override
  public Object pendingDirtyPosts(final String nsUrl,
      final Continuation<? super List<MealEntity>> $completion) {
    final String _sql = "SELECT * FROM meals_cache WHERE dirty = 1 AND nsUrl = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, nsUrl);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MealEntity>>() {
      @Override
      @NonNull
      public List<MealEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          return readMeals(_cursor);
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Both markers must be set. After setDirty(id, false) the row no longer appears here, even
  // though its localDeletedAt stays.
  @Override
  public Object pendingSoftDeletes(final String nsUrl,
      final Continuation<? super List<MealEntity>> $completion) {
    final String _sql = "SELECT * FROM meals_cache WHERE localDeletedAt IS NOT NULL AND dirty = 1 AND nsUrl = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, nsUrl);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MealEntity>>() {
      @Override
      @NonNull
      public List<MealEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          return readMeals(_cursor);
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts the rows for nsUrl that carry no soft-delete stamp.
  @Override
  public Object countActive(final String nsUrl, final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM meals_cache WHERE nsUrl = ? AND localDeletedAt IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, nsUrl);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final Integer _result;
          // COUNT(*) returns a single row even on an empty table, where it reads 0. The else
          // branch keeps the result 0 if no row comes back.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every row for every nsUrl, dirty and soft-deleted ones included. There is no ORDER BY,
  // so row order is whatever SQLite returns.
  @Override
  public Object allForBackup(final Continuation<? super List<MealEntity>> $completion) {
    final String _sql = "SELECT * FROM meals_cache";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MealEntity>>() {
      @Override
      @NonNull
      public List<MealEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          return readMeals(_cursor);
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Builds one placeholder per id. For ids a, b, c the SQL ends in IN (?,?,?), the argument count
  // is 3 and the ids bind to positions 1 to 3. An empty list gives IN (), which SQLite treats as
  // matching nothing, so the result is empty. Ids with no row are skipped, and a duplicate id does
  // not repeat its row.
  @Override
  public Object getByIds(final List<String> nsIds,
      final Continuation<? super List<MealEntity>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM meals_cache WHERE nsId IN (");
    final int _inputSize = nsIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : nsIds) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MealEntity>>() {
      @Override
      @NonNull
      public List<MealEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          return readMeals(_cursor);
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Inserts the whole list in one transaction, so if any row fails, the earlier rows in the batch
  // roll back too. The true flag tells Room the callable runs as a transaction.
  @Override
  public Object upsertAll(final List<MealEntity> meals,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter binds and executes its compiled statement once per entity, in list order.
          // With INSERT OR REPLACE, a later entity with the same key overwrites an earlier one.
          __insertionAdapterOfMealEntity.insert(meals);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Maps the rows through readMeals and returns the first, or null when nsId matches nothing.
  @Override
  public Object getById(final String nsId, final Continuation<? super MealEntity> $completion) {
    final String _sql = "SELECT * FROM meals_cache WHERE nsId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, nsId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MealEntity>() {
      @Override
      @Nullable
      public MealEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final List<MealEntity> _rows = readMeals(_cursor);
          return _rows.isEmpty() ? null : _rows.get(0);
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Replaces rawNotes for one nsId. An nsId with no row changes nothing and raises no error. dirty
  // is not touched, so the edit does not by itself make the row appear in pendingDirtyPosts.
  @Override
  public Object updateRawNotes(final String nsId, final String rawNotes,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is bound before the transaction opens. The outer finally releases it even
        // if beginTransaction or the update throws, so the shared statement is not left held.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRawNotes.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, rawNotes);
        _argIndex = 2;
        _stmt.bindString(_argIndex, nsId);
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
          __preparedStmtOfUpdateRawNotes.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes the row outright, so no sync marker remains for pendingSoftDeletes to find.
  @Override
  public Object deleteById(final String nsId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, nsId);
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
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes 1 or 0 into dirty for nsId. setDirty(id, true) puts the row in pendingDirtyPosts and
  // keeps it out of both prune methods. false makes it eligible for pruning again, provided their
  // other conditions hold.
  @Override
  public Object setDirty(final String nsId, final boolean dirty,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetDirty.acquire();
        int _argIndex = 1;
        final int _tmp = dirty ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, nsId);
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
          __preparedStmtOfSetDirty.release(_stmt);
        }
      }
    }, $completion);
  }

  // deletedAtMs becomes localDeletedAt, which pruneCrossDeviceDeleted later compares with
  // raceCutoff.
  @Override
  public Object markDeletedSoft(final String nsId, final long deletedAtMs,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDeletedSoft.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, deletedAtMs);
        _argIndex = 2;
        _stmt.bindString(_argIndex, nsId);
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
          __preparedStmtOfMarkDeletedSoft.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the number of deleted rows reported by executeUpdateDelete. Example: with a cutoff of
  // 1000 and rows cached at 999 and 1000, only the first is removed and the result is 1. Dirty and
  // soft-deleted rows are removed too.
  @Override
  public Object purgeOlderThanWithCount(final long olderThanMs,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPurgeOlderThanWithCount.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, olderThanMs);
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
          __preparedStmtOfPurgeOlderThanWithCount.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes rows for nsUrl that are clean, not soft-deleted, cached before olderThanCachedMs and
  // absent from keepIds. Rows with a NULL dirty are kept, since NULL = 0 is not true.
  @Override
  public Object pruneStaleNotIn(final String nsUrl, final List<String> keepIds,
      final long olderThanCachedMs, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM meals_cache WHERE nsUrl = ? AND dirty = 0 AND localDeletedAt IS NULL AND cachedAtMs < ? AND nsId NOT IN (");
        final int _inputSize = keepIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The SQL depends on how many ids there are, so it is compiled on each call instead of
        // using a shared statement.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindString(_argIndex, nsUrl);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, olderThanCachedMs);
        // keepIds start at position 3, after nsUrl and the cutoff. With keepIds [x, y] the list
        // reads (?,?), and x and y bind to positions 3 and 4. An empty keepIds gives NOT IN (),
        // which SQLite treats as true for every row, so no row is spared by id.
        _argIndex = 3;
        for (String _item : keepIds) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Clears rows for nsUrl that were soft-deleted before raceCutoff, are no longer dirty, were
  // cached before oldestServerMs and are not in keepIds.
  @Override
  public Object pruneCrossDeviceDeleted(final String nsUrl, final List<String> keepIds,
      final long oldestServerMs, final long raceCutoff,
      final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM meals_cache WHERE nsUrl = ? AND localDeletedAt IS NOT NULL AND dirty = 0 AND localDeletedAt < ? AND cachedAtMs < ? AND nsId NOT IN (");
        final int _inputSize = keepIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindString(_argIndex, nsUrl);
        _argIndex = 2;
        // Binding order differs from parameter order: raceCutoff fills position 2 for the
        // localDeletedAt test, oldestServerMs fills position 3 for cachedAtMs, and keepIds start
        // at 4. Example: with raceCutoff 600, a localDeletedAt of 500 passes and 600 does not.
        _stmt.bindLong(_argIndex, raceCutoff);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, oldestServerMs);
        _argIndex = 4;
        for (String _item : keepIds) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          final Integer _result = _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs MealDao's default rotatePrimaryKey body inside withTransaction, passing this instance so
  // its DAO calls land on these methods. Whatever writes it makes commit or roll back together.
  @Override
  public Object rotatePrimaryKey(final String oldNsId, final MealEntity newEntity,
      final Continuation<? super Unit> $completion) {
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> MealDao.DefaultImpls.rotatePrimaryKey(MealDao_Impl.this, oldNsId, newEntity, __cont), $completion);
  }

  // No type converters are needed, because every column maps directly to a String, a long, an
  // integer-coded Boolean or a nullable Long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /** Reads every row of a meals_cache cursor into entities. */
  private static List<MealEntity> readMeals(final Cursor _cursor) {
    // Column positions are looked up by name once per cursor, so column order in SELECT * does not
    // matter. A missing column throws.
    final int _cursorIndexOfNsId = CursorUtil.getColumnIndexOrThrow(_cursor, "nsId");
    final int _cursorIndexOfNsUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "nsUrl");
    final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
    final int _cursorIndexOfRawNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "rawNotes");
    final int _cursorIndexOfEnteredBy = CursorUtil.getColumnIndexOrThrow(_cursor, "enteredBy");
    final int _cursorIndexOfCachedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedAtMs");
    final int _cursorIndexOfDirty = CursorUtil.getColumnIndexOrThrow(_cursor, "dirty");
    final int _cursorIndexOfLocalDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "localDeletedAt");
    // getCount sizes the list up front. The cursor starts before the first row, so moveToNext
    // visits each row exactly once.
    final List<MealEntity> _result = new ArrayList<MealEntity>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final String _tmpEnteredBy = _cursor.isNull(_cursorIndexOfEnteredBy) ? null : _cursor.getString(_cursorIndexOfEnteredBy);
      // dirty reads back the way bind stored it: NULL stays null, 0 gives false and any other
      // integer gives true.
      final Boolean _tmpDirty = _cursor.isNull(_cursorIndexOfDirty) ? null : _cursor.getInt(_cursorIndexOfDirty) != 0;
      final Long _tmpLocalDeletedAt = _cursor.isNull(_cursorIndexOfLocalDeletedAt) ? null : _cursor.getLong(_cursorIndexOfLocalDeletedAt);
      // nsId, nsUrl, rawNotes and the two long timestamps are read without null checks. The
      // constructor arguments follow the same column order as the insert.
      _result.add(new MealEntity(_cursor.getString(_cursorIndexOfNsId), _cursor.getString(_cursorIndexOfNsUrl),
          _cursor.getLong(_cursorIndexOfCreatedAtMs), _cursor.getString(_cursorIndexOfRawNotes), _tmpEnteredBy,
          _cursor.getLong(_cursorIndexOfCachedAtMs), _tmpDirty, _tmpLocalDeletedAt));
    }
    return _result;
  }
}
