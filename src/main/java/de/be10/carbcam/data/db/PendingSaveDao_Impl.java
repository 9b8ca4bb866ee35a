/*
 * Stores and tracks a queue of pending saves in the `pending_saves` table through Room, with each
 * row's `status` text moving it through the queue. Rows are added with `insert` and moved with
 * `markSending` and `markFailed`. `getPending` picks up 'queued' and 'failed' rows oldest first,
 * and `pendingCount` also counts 'sending' rows. Rows leave through `delete`, through
 * `deleteByEntryId` (only while 'queued' or 'failed') or through `purgeDone` (once 'done' or
 * 'error'). Every write runs inside an explicit transaction, and all reads map rows through the
 * shared `__readEntities` helper.
 */
package de.be10.carbcam.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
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
import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class PendingSaveDao_Impl implements PendingSaveDao {
  private final RoomDatabase __db;

  // Builds and binds the INSERT for whole entities, and hands back the new row id from `insert`.
  private final EntityInsertionAdapter<PendingSaveEntity> __insertionAdapterOfPendingSaveEntity;

  // Each of these five statements compiles its SQL once and is reused across calls. Every use
  // pairs `acquire()` with `release()` in a finally block so the next caller can get it again.
  private final SharedSQLiteStatement __preparedStmtOfMarkSending;

  private final SharedSQLiteStatement __preparedStmtOfMarkFailed;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByEntryId;

  private final SharedSQLiteStatement __preparedStmtOfPurgeDone;

  public PendingSaveDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPendingSaveEntity = new EntityInsertionAdapter<PendingSaveEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // `nullif(?, 0)` turns an id of 0 into NULL, so a fresh entity built with id 0 leaves the
        // id for SQLite to fill in. OR ABORT makes a constraint clash fail the insert instead of
        // overwriting a row.
        return "INSERT OR ABORT INTO `pending_saves` (`id`,`createdAtMs`,`notes`,`entryId`,`status`,`retryCount`,`lastError`,`queuedAtMs`,`photoFileNames`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PendingSaveEntity entity) {
        // Bind positions 1 to 9 must follow the column list in the query above; reordering one
        // without the other would write values into the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getCreatedAtMs());
        statement.bindString(3, entity.getNotes());
        statement.bindString(4, entity.getEntryId());
        statement.bindString(5, entity.getStatus());
        statement.bindLong(6, entity.getRetryCount());
        // Only `lastError` and `photoFileNames` may be null, so only they get an explicit NULL
        // bind; the other string columns are bound as given.
        if (entity.getLastError() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getLastError());
        }
        statement.bindLong(8, entity.getQueuedAtMs());
        if (entity.getPhotoFileNames() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPhotoFileNames());
        }
      }
    };
    this.__preparedStmtOfMarkSending = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE pending_saves SET status = 'sending' WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkFailed = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE pending_saves SET status = ?, lastError = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM pending_saves WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByEntryId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Rows that are 'sending', 'done' or 'error' survive this delete, so an entry that is
        // being sent is not pulled out from under the sender.
        final String _query = "DELETE FROM pending_saves WHERE entryId = ? AND status IN ('queued', 'failed')";
        return _query;
      }
    };
    this.__preparedStmtOfPurgeDone = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Clears both finished states at once; 'queued', 'failed' and 'sending' rows are
        // untouched.
        final String _query = "DELETE FROM pending_saves WHERE status = 'done' OR status = 'error'";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final PendingSaveEntity entity,
      final Continuation<? super Long> $completion) {
    // The `true` flag runs the block on Room's transaction path. The result is the id SQLite gave
    // the new row, for example 12 when 11 rows were inserted before.
    return CoroutinesRoom.execute(__db, true, null, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfPendingSaveEntity.insertAndReturnId(entity);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object markSending(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is bound before the try and released in the outer finally, after the
        // transaction has ended.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkSending.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // An id with no matching row updates nothing and raises no error, so marking a deleted
            // row is harmless.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkSending.release(_stmt);
        }
      }
    }, $completion);
  }

  // The caller picks the new status. For example, `markFailed(7, "failed", "timeout")` keeps row 7
  // eligible for `getPending`, while `markFailed(7, "error", "timeout")` leaves it for `purgeDone`
  // to remove.
  @Override
  public Object markFailed(final long id, final String status, final String error,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkFailed.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        _stmt.bindString(_argIndex, error);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfMarkFailed.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every queued or failed row for the entry, which may be zero, one or several rows.
  @Override
  public Object deleteByEntryId(final String entryId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByEntryId.acquire();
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
          __preparedStmtOfDeleteByEntryId.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object purgeDone(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPurgeDone.acquire();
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
          __preparedStmtOfPurgeDone.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getPending(final Continuation<? super List<PendingSaveEntity>> $completion) {
    // Oldest first by `createdAtMs`, so a caller working through the list handles saves in the
    // order they were created.
    final String _sql = "SELECT * FROM pending_saves WHERE status IN ('queued', 'failed') ORDER BY createdAtMs ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal lets a cancelled coroutine interrupt the running query; `false`
    // means no transaction is opened for this read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PendingSaveEntity>>() {
      @Override
      @NonNull
      public List<PendingSaveEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __readEntities(_cursor);
        } finally {
          // The query object belongs to this single call, so it is released together with the
          // cursor.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<PendingSaveEntity>> observePending() {
    // Unlike `getPending`, this returns rows in every status, newest first, for display.
    final String _sql = "SELECT * FROM pending_saves ORDER BY createdAtMs DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Naming `pending_saves` makes the Flow run the query again whenever that table changes, so
    // each insert, update or delete above emits a fresh list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"pending_saves"}, new Callable<List<PendingSaveEntity>>() {
      @Override
      @NonNull
      public List<PendingSaveEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          return __readEntities(_cursor);
        } finally {
          _cursor.close();
        }
      }

      // The same query object is reused on every re-run of the Flow, so it cannot be released
      // after each call; it is released only when this callable is finalized.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object pendingCount(final Continuation<? super Integer> $completion) {
    // Also counts 'sending' rows, so a save that is in flight still counts as outstanding, unlike
    // in `getPending`.
    final String _sql = "SELECT COUNT(*) FROM pending_saves WHERE status IN ('queued', 'failed', 'sending')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) returns one row even on an empty table (value 0); the else branch only
          // supplies 0 if no row comes back.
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

  // Maps a SELECT * cursor over pending_saves to entities (constructor order).
  @NonNull
  private static List<PendingSaveEntity> __readEntities(@NonNull final Cursor _cursor) {
    // Column positions are looked up by name once, before the loop, and lookup throws if the
    // cursor lacks any of the nine columns.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
    final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
    final int _cursorIndexOfEntryId = CursorUtil.getColumnIndexOrThrow(_cursor, "entryId");
    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
    final int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
    final int _cursorIndexOfLastError = CursorUtil.getColumnIndexOrThrow(_cursor, "lastError");
    final int _cursorIndexOfQueuedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "queuedAtMs");
    final int _cursorIndexOfPhotoFileNames = CursorUtil.getColumnIndexOrThrow(_cursor, "photoFileNames");
    // Sizes the list to the row count up front; an empty cursor yields an empty list, not null.
    final List<PendingSaveEntity> _result = new ArrayList<PendingSaveEntity>(_cursor.getCount());
    while (_cursor.moveToNext()) {
      final PendingSaveEntity _item;
      final long _tmpId;
      _tmpId = _cursor.getLong(_cursorIndexOfId);
      final long _tmpCreatedAtMs;
      _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
      final String _tmpNotes;
      _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
      final String _tmpEntryId;
      _tmpEntryId = _cursor.getString(_cursorIndexOfEntryId);
      final String _tmpStatus;
      _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
      final int _tmpRetryCount;
      _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
      final String _tmpLastError;
      // The nullable columns are checked with `isNull` first, so a NULL stays null instead of
      // being read as a string.
      if (_cursor.isNull(_cursorIndexOfLastError)) {
        _tmpLastError = null;
      } else {
        _tmpLastError = _cursor.getString(_cursorIndexOfLastError);
      }
      final long _tmpQueuedAtMs;
      _tmpQueuedAtMs = _cursor.getLong(_cursorIndexOfQueuedAtMs);
      final String _tmpPhotoFileNames;
      if (_cursor.isNull(_cursorIndexOfPhotoFileNames)) {
        _tmpPhotoFileNames = null;
      } else {
        _tmpPhotoFileNames = _cursor.getString(_cursorIndexOfPhotoFileNames);
      }
      _item = new PendingSaveEntity(_tmpId, _tmpCreatedAtMs, _tmpNotes, _tmpEntryId, _tmpStatus, _tmpRetryCount, _tmpLastError, _tmpQueuedAtMs, _tmpPhotoFileNames);
      _result.add(_item);
    }
    return _result;
  }

  // Every column maps to a long, int or String, so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
