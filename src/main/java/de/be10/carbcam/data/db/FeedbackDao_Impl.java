/*
 * Room-backed history of feedback entries in feedback_history. Each entry carries carb figures,
 * food and note text, a debug log, a status with optional comment and update time, a replies
 * payload, and a read flag. Whole rows are written by upsert or update, keyed by the local id.
 * Status and replies are patched in place by serverId, and acknowledge, deleteById and
 * purgeOlderThan change or remove rows by id or send time. Reads return one row by id or serverId,
 * a newest-first page, or Flows that re-query whenever the table changes, so acknowledging an
 * entry makes observeUnreadCount emit a lower count.
 */
package de.be10.carbcam.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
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
public final class FeedbackDao_Impl implements FeedbackDao {
  private final RoomDatabase __db;

  // Writes a whole entity with INSERT OR REPLACE. upsert uses it and returns the row id.
  private final EntityInsertionAdapter<FeedbackEntity> __insertionAdapterOfFeedbackEntity;

  // Rewrites every column of the row whose id matches the entity's id. update uses it.
  private final EntityDeletionOrUpdateAdapter<FeedbackEntity> __updateAdapterOfFeedbackEntity;

  // Five single-purpose statements, each compiled once and shared. Every use acquires one, binds
  // it, runs it inside a transaction, and releases it in a finally.
  private final SharedSQLiteStatement __preparedStmtOfAcknowledge;

  private final SharedSQLiteStatement __preparedStmtOfUpdateRepliesJson;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  private final SharedSQLiteStatement __preparedStmtOfPurgeOlderThan;

  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public FeedbackDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // serverId's index is not unique in the real schema, so REPLACE only clashes on id.
    this.__insertionAdapterOfFeedbackEntity = new EntityInsertionAdapter<FeedbackEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sixteen placeholders in column order. nullif binds an id of 0 as NULL, which for an
        // integer primary key lets SQLite choose a fresh id instead of writing 0.
        return "INSERT OR REPLACE INTO `feedback_history` (`id`,`serverId`,`sentAtMs`,`mealTimeMs`,`aiCarbs`,`userCarbs`,`foodsCount`,`notePreview`,`foodsJson`,`note`,`debugLogJson`,`status`,`statusComment`,`statusUpdatedAtMs`,`acknowledged`,`repliesJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FeedbackEntity entity) {
        statement.bindLong(1, entity.getId());
        // Nullable columns (serverId, mealTimeMs, userCarbs, statusComment, statusUpdatedAtMs,
        // repliesJson) are bound as SQL NULL when absent. The other columns are bound directly.
        if (entity.getServerId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getServerId());
        }
        statement.bindLong(3, entity.getSentAtMs());
        if (entity.getMealTimeMs() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getMealTimeMs());
        }
        statement.bindLong(5, entity.getAiCarbs());
        if (entity.getUserCarbs() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getUserCarbs());
        }
        statement.bindLong(7, entity.getFoodsCount());
        // notePreview, foodsJson, note, debugLogJson and status go through bindString, which
        // rejects null, so these must always be present.
        statement.bindString(8, entity.getNotePreview());
        statement.bindString(9, entity.getFoodsJson());
        statement.bindString(10, entity.getNote());
        statement.bindString(11, entity.getDebugLogJson());
        statement.bindString(12, entity.getStatus());
        if (entity.getStatusComment() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getStatusComment());
        }
        if (entity.getStatusUpdatedAtMs() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getStatusUpdatedAtMs());
        }
        // The boolean is stored as 1 or 0. The readers below treat any non-zero value as true.
        final int _tmp = entity.getAcknowledged() ? 1 : 0;
        statement.bindLong(15, _tmp);
        if (entity.getRepliesJson() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getRepliesJson());
        }
      }
    };
    this.__updateAdapterOfFeedbackEntity = new EntityDeletionOrUpdateAdapter<FeedbackEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The first sixteen placeholders take the new values, including id itself. The seventeenth
        // selects the row, so the id stays the same. OR ABORT makes a constraint violation undo
        // this statement and throw.
        return "UPDATE OR ABORT `feedback_history` SET `id` = ?,`serverId` = ?,`sentAtMs` = ?,`mealTimeMs` = ?,`aiCarbs` = ?,`userCarbs` = ?,`foodsCount` = ?,`notePreview` = ?,`foodsJson` = ?,`note` = ?,`debugLogJson` = ?,`status` = ?,`statusComment` = ?,`statusUpdatedAtMs` = ?,`acknowledged` = ?,`repliesJson` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FeedbackEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getServerId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getServerId());
        }
        statement.bindLong(3, entity.getSentAtMs());
        if (entity.getMealTimeMs() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getMealTimeMs());
        }
        statement.bindLong(5, entity.getAiCarbs());
        if (entity.getUserCarbs() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getUserCarbs());
        }
        statement.bindLong(7, entity.getFoodsCount());
        statement.bindString(8, entity.getNotePreview());
        statement.bindString(9, entity.getFoodsJson());
        statement.bindString(10, entity.getNote());
        statement.bindString(11, entity.getDebugLogJson());
        statement.bindString(12, entity.getStatus());
        if (entity.getStatusComment() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getStatusComment());
        }
        if (entity.getStatusUpdatedAtMs() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getStatusUpdatedAtMs());
        }
        final int _tmp = entity.getAcknowledged() ? 1 : 0;
        statement.bindLong(15, _tmp);
        if (entity.getRepliesJson() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getRepliesJson());
        }
        // The WHERE id. An entity whose id matches no row updates nothing and raises no error.
        statement.bindLong(17, entity.getId());
      }
    };
    this.__preparedStmtOfAcknowledge = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Setting the flag twice leaves it at 1, so repeated calls are harmless. An unknown id
        // changes nothing.
        final String _query = "UPDATE feedback_history SET acknowledged = 1 WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateRepliesJson = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Matches by serverId, not id, so every row carrying that serverId gets the new replies.
        // Rows with a NULL serverId never match.
        final String _query = "UPDATE feedback_history SET repliesJson = ? WHERE serverId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Replaces all three status columns at once. A null comment or time clears the stored
        // value rather than keeping the old one.
        final String _query = "UPDATE feedback_history SET status = ?, statusComment = ?, statusUpdatedAtMs = ? WHERE serverId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfPurgeOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Strict cutoff on sentAtMs: with olderThanMs 2000, a row sent at 1999 is removed and one
        // sent at 2000 is kept.
        final String _query = "DELETE FROM feedback_history WHERE sentAtMs < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes at most the row with this id. An unknown id deletes nothing.
        final String _query = "DELETE FROM feedback_history WHERE id = ?";
        return _query;
      }
    };
  }

  // Returns the id of the written row, so callers can learn the id chosen for a new entity.
  @Override
  public Object upsert(final FeedbackEntity entry, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // insertAndReturnId gives the row id of the inserted row. For a fresh entity with id 0,
          // that is the newly assigned id. For an entity whose id already exists, REPLACE removes
          // the old row first and the new one keeps that id.
          final Long _result = __insertionAdapterOfFeedbackEntity.insertAndReturnId(entry);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object update(final FeedbackEntity entry, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle reports how many rows changed, but the count is discarded here, so a missing
          // row is silent.
          __updateAdapterOfFeedbackEntity.handle(entry);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object acknowledge(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The id is bound before the transaction opens. The statement is released in the outer
        // finally even if the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfAcknowledge.acquire();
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
          __preparedStmtOfAcknowledge.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateRepliesJson(final long serverId, final String repliesJson, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRepliesJson.acquire();
        int _argIndex = 1;
        // repliesJson uses bindString and cannot be null here. The column can only be cleared
        // through upsert or update.
        _stmt.bindString(_argIndex, repliesJson);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, serverId);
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
          __preparedStmtOfUpdateRepliesJson.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateStatus(final long serverId, final String status, final String comment, final Long updatedAt, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
        int _argIndex = 1;
        // status is bound without a null check and must be present. comment and updatedAt fall
        // back to NULL when absent.
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        if (comment == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, comment);
        }
        _argIndex = 3;
        if (updatedAt == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, updatedAt);
        }
        _argIndex = 4;
        // serverId fills the WHERE clause, so one call patches every row sharing it.
        _stmt.bindLong(_argIndex, serverId);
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
          __preparedStmtOfUpdateStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object purgeOlderThan(final long olderThanMs, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfPurgeOlderThan.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, olderThanMs);
        try {
          __db.beginTransaction();
          try {
            // Unlike the analysis caches, the number of deleted rows is not returned.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfPurgeOlderThan.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteById(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The transaction commits only if the delete returns without throwing.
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

  @Override
  public Object byServerId(final long serverId,
      final Continuation<? super FeedbackEntity> $completion) {
    // Without an ORDER BY, if several rows share this serverId, which one LIMIT 1 picks is
    // unspecified.
    final String _sql = "SELECT * FROM feedback_history WHERE serverId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, serverId);
    // Lets the query be abandoned when the awaiting coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FeedbackEntity>() {
      @Override
      @Nullable
      public FeedbackEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // All sixteen columns are found by name, so reads stay correct whatever the table's
          // column order. A missing column throws.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfSentAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAtMs");
          final int _cursorIndexOfMealTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "mealTimeMs");
          final int _cursorIndexOfAiCarbs = CursorUtil.getColumnIndexOrThrow(_cursor, "aiCarbs");
          final int _cursorIndexOfUserCarbs = CursorUtil.getColumnIndexOrThrow(_cursor, "userCarbs");
          final int _cursorIndexOfFoodsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "foodsCount");
          final int _cursorIndexOfNotePreview = CursorUtil.getColumnIndexOrThrow(_cursor, "notePreview");
          final int _cursorIndexOfFoodsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "foodsJson");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfDebugLogJson = CursorUtil.getColumnIndexOrThrow(_cursor, "debugLogJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfStatusComment = CursorUtil.getColumnIndexOrThrow(_cursor, "statusComment");
          final int _cursorIndexOfStatusUpdatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "statusUpdatedAtMs");
          final int _cursorIndexOfAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged");
          final int _cursorIndexOfRepliesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "repliesJson");
          final FeedbackEntity _result;
          // Only the first row is mapped. No match returns null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final Long _tmpServerId;
            // Nullable columns are tested with isNull first, because getLong on a NULL column does
            // not give null, so serverId and the others would read as a number instead of null.
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
            }
            final long _tmpSentAtMs;
            _tmpSentAtMs = _cursor.getLong(_cursorIndexOfSentAtMs);
            final Long _tmpMealTimeMs;
            if (_cursor.isNull(_cursorIndexOfMealTimeMs)) {
              _tmpMealTimeMs = null;
            } else {
              _tmpMealTimeMs = _cursor.getLong(_cursorIndexOfMealTimeMs);
            }
            final int _tmpAiCarbs;
            // aiCarbs, sentAtMs and foodsCount are read without null checks, since the entity
            // holds them as non-null primitives.
            _tmpAiCarbs = _cursor.getInt(_cursorIndexOfAiCarbs);
            final Integer _tmpUserCarbs;
            if (_cursor.isNull(_cursorIndexOfUserCarbs)) {
              _tmpUserCarbs = null;
            } else {
              _tmpUserCarbs = _cursor.getInt(_cursorIndexOfUserCarbs);
            }
            final int _tmpFoodsCount;
            _tmpFoodsCount = _cursor.getInt(_cursorIndexOfFoodsCount);
            final String _tmpNotePreview;
            _tmpNotePreview = _cursor.getString(_cursorIndexOfNotePreview);
            final String _tmpFoodsJson;
            _tmpFoodsJson = _cursor.getString(_cursorIndexOfFoodsJson);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final String _tmpDebugLogJson;
            _tmpDebugLogJson = _cursor.getString(_cursorIndexOfDebugLogJson);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpStatusComment;
            if (_cursor.isNull(_cursorIndexOfStatusComment)) {
              _tmpStatusComment = null;
            } else {
              _tmpStatusComment = _cursor.getString(_cursorIndexOfStatusComment);
            }
            final Long _tmpStatusUpdatedAtMs;
            if (_cursor.isNull(_cursorIndexOfStatusUpdatedAtMs)) {
              _tmpStatusUpdatedAtMs = null;
            } else {
              _tmpStatusUpdatedAtMs = _cursor.getLong(_cursorIndexOfStatusUpdatedAtMs);
            }
            final boolean _tmpAcknowledged;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAcknowledged);
            // Any non-zero stored value counts as acknowledged. For example, 1 maps to true and 0
            // to false.
            _tmpAcknowledged = _tmp != 0;
            final String _tmpRepliesJson;
            if (_cursor.isNull(_cursorIndexOfRepliesJson)) {
              _tmpRepliesJson = null;
            } else {
              _tmpRepliesJson = _cursor.getString(_cursorIndexOfRepliesJson);
            }
            // Arguments follow the entity constructor's parameter order, which differs from
            // nothing here only by position. Swapping two same-typed columns would compile but mix
            // up the values.
            _result = new FeedbackEntity(_tmpId,_tmpServerId,_tmpSentAtMs,_tmpMealTimeMs,_tmpAiCarbs,_tmpUserCarbs,_tmpFoodsCount,_tmpNotePreview,_tmpFoodsJson,_tmpNote,_tmpDebugLogJson,_tmpStatus,_tmpStatusComment,_tmpStatusUpdatedAtMs,_tmpAcknowledged,_tmpRepliesJson);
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
  public Object byId(final long id,
      final Continuation<? super FeedbackEntity> $completion) {
    // Same mapping as byServerId, but id selects at most one row.
    final String _sql = "SELECT * FROM feedback_history WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FeedbackEntity>() {
      @Override
      @Nullable
      public FeedbackEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfSentAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAtMs");
          final int _cursorIndexOfMealTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "mealTimeMs");
          final int _cursorIndexOfAiCarbs = CursorUtil.getColumnIndexOrThrow(_cursor, "aiCarbs");
          final int _cursorIndexOfUserCarbs = CursorUtil.getColumnIndexOrThrow(_cursor, "userCarbs");
          final int _cursorIndexOfFoodsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "foodsCount");
          final int _cursorIndexOfNotePreview = CursorUtil.getColumnIndexOrThrow(_cursor, "notePreview");
          final int _cursorIndexOfFoodsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "foodsJson");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfDebugLogJson = CursorUtil.getColumnIndexOrThrow(_cursor, "debugLogJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfStatusComment = CursorUtil.getColumnIndexOrThrow(_cursor, "statusComment");
          final int _cursorIndexOfStatusUpdatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "statusUpdatedAtMs");
          final int _cursorIndexOfAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged");
          final int _cursorIndexOfRepliesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "repliesJson");
          final FeedbackEntity _result;
          // A missing id yields null rather than throwing.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final Long _tmpServerId;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
            }
            final long _tmpSentAtMs;
            _tmpSentAtMs = _cursor.getLong(_cursorIndexOfSentAtMs);
            final Long _tmpMealTimeMs;
            if (_cursor.isNull(_cursorIndexOfMealTimeMs)) {
              _tmpMealTimeMs = null;
            } else {
              _tmpMealTimeMs = _cursor.getLong(_cursorIndexOfMealTimeMs);
            }
            final int _tmpAiCarbs;
            _tmpAiCarbs = _cursor.getInt(_cursorIndexOfAiCarbs);
            final Integer _tmpUserCarbs;
            if (_cursor.isNull(_cursorIndexOfUserCarbs)) {
              _tmpUserCarbs = null;
            } else {
              _tmpUserCarbs = _cursor.getInt(_cursorIndexOfUserCarbs);
            }
            final int _tmpFoodsCount;
            _tmpFoodsCount = _cursor.getInt(_cursorIndexOfFoodsCount);
            final String _tmpNotePreview;
            _tmpNotePreview = _cursor.getString(_cursorIndexOfNotePreview);
            final String _tmpFoodsJson;
            _tmpFoodsJson = _cursor.getString(_cursorIndexOfFoodsJson);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final String _tmpDebugLogJson;
            _tmpDebugLogJson = _cursor.getString(_cursorIndexOfDebugLogJson);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpStatusComment;
            if (_cursor.isNull(_cursorIndexOfStatusComment)) {
              _tmpStatusComment = null;
            } else {
              _tmpStatusComment = _cursor.getString(_cursorIndexOfStatusComment);
            }
            final Long _tmpStatusUpdatedAtMs;
            if (_cursor.isNull(_cursorIndexOfStatusUpdatedAtMs)) {
              _tmpStatusUpdatedAtMs = null;
            } else {
              _tmpStatusUpdatedAtMs = _cursor.getLong(_cursorIndexOfStatusUpdatedAtMs);
            }
            final boolean _tmpAcknowledged;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAcknowledged);
            _tmpAcknowledged = _tmp != 0;
            final String _tmpRepliesJson;
            if (_cursor.isNull(_cursorIndexOfRepliesJson)) {
              _tmpRepliesJson = null;
            } else {
              _tmpRepliesJson = _cursor.getString(_cursorIndexOfRepliesJson);
            }
            _result = new FeedbackEntity(_tmpId,_tmpServerId,_tmpSentAtMs,_tmpMealTimeMs,_tmpAiCarbs,_tmpUserCarbs,_tmpFoodsCount,_tmpNotePreview,_tmpFoodsJson,_tmpNote,_tmpDebugLogJson,_tmpStatus,_tmpStatusComment,_tmpStatusUpdatedAtMs,_tmpAcknowledged,_tmpRepliesJson);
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
  public Object recent(final int limit,
      final Continuation<? super List<FeedbackEntity>> $completion) {
    // Newest first by sentAtMs. A limit of 0 returns an empty list, and a negative limit means no
    // bound in SQLite. Rows with equal sentAtMs come back in no defined order.
    final String _sql = "SELECT * FROM feedback_history ORDER BY sentAtMs DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FeedbackEntity>>() {
      @Override
      @NonNull
      public List<FeedbackEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfSentAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAtMs");
          final int _cursorIndexOfMealTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "mealTimeMs");
          final int _cursorIndexOfAiCarbs = CursorUtil.getColumnIndexOrThrow(_cursor, "aiCarbs");
          final int _cursorIndexOfUserCarbs = CursorUtil.getColumnIndexOrThrow(_cursor, "userCarbs");
          final int _cursorIndexOfFoodsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "foodsCount");
          final int _cursorIndexOfNotePreview = CursorUtil.getColumnIndexOrThrow(_cursor, "notePreview");
          final int _cursorIndexOfFoodsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "foodsJson");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfDebugLogJson = CursorUtil.getColumnIndexOrThrow(_cursor, "debugLogJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfStatusComment = CursorUtil.getColumnIndexOrThrow(_cursor, "statusComment");
          final int _cursorIndexOfStatusUpdatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "statusUpdatedAtMs");
          final int _cursorIndexOfAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged");
          final int _cursorIndexOfRepliesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "repliesJson");
          // Pre-sized to the row count so the list does not grow while filling.
          final List<FeedbackEntity> _result = new ArrayList<FeedbackEntity>(_cursor.getCount());
          // Each row is mapped exactly like byId, and list order follows the query's sentAtMs
          // order.
          while (_cursor.moveToNext()) {
            final FeedbackEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final Long _tmpServerId;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
            }
            final long _tmpSentAtMs;
            _tmpSentAtMs = _cursor.getLong(_cursorIndexOfSentAtMs);
            final Long _tmpMealTimeMs;
            if (_cursor.isNull(_cursorIndexOfMealTimeMs)) {
              _tmpMealTimeMs = null;
            } else {
              _tmpMealTimeMs = _cursor.getLong(_cursorIndexOfMealTimeMs);
            }
            final int _tmpAiCarbs;
            _tmpAiCarbs = _cursor.getInt(_cursorIndexOfAiCarbs);
            final Integer _tmpUserCarbs;
            if (_cursor.isNull(_cursorIndexOfUserCarbs)) {
              _tmpUserCarbs = null;
            } else {
              _tmpUserCarbs = _cursor.getInt(_cursorIndexOfUserCarbs);
            }
            final int _tmpFoodsCount;
            _tmpFoodsCount = _cursor.getInt(_cursorIndexOfFoodsCount);
            final String _tmpNotePreview;
            _tmpNotePreview = _cursor.getString(_cursorIndexOfNotePreview);
            final String _tmpFoodsJson;
            _tmpFoodsJson = _cursor.getString(_cursorIndexOfFoodsJson);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final String _tmpDebugLogJson;
            _tmpDebugLogJson = _cursor.getString(_cursorIndexOfDebugLogJson);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpStatusComment;
            if (_cursor.isNull(_cursorIndexOfStatusComment)) {
              _tmpStatusComment = null;
            } else {
              _tmpStatusComment = _cursor.getString(_cursorIndexOfStatusComment);
            }
            final Long _tmpStatusUpdatedAtMs;
            if (_cursor.isNull(_cursorIndexOfStatusUpdatedAtMs)) {
              _tmpStatusUpdatedAtMs = null;
            } else {
              _tmpStatusUpdatedAtMs = _cursor.getLong(_cursorIndexOfStatusUpdatedAtMs);
            }
            final boolean _tmpAcknowledged;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAcknowledged);
            _tmpAcknowledged = _tmp != 0;
            final String _tmpRepliesJson;
            if (_cursor.isNull(_cursorIndexOfRepliesJson)) {
              _tmpRepliesJson = null;
            } else {
              _tmpRepliesJson = _cursor.getString(_cursorIndexOfRepliesJson);
            }
            _item = new FeedbackEntity(_tmpId,_tmpServerId,_tmpSentAtMs,_tmpMealTimeMs,_tmpAiCarbs,_tmpUserCarbs,_tmpFoodsCount,_tmpNotePreview,_tmpFoodsJson,_tmpNote,_tmpDebugLogJson,_tmpStatus,_tmpStatusComment,_tmpStatusUpdatedAtMs,_tmpAcknowledged,_tmpRepliesJson);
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
  public Flow<List<FeedbackEntity>> observeRecent(final int limit) {
    // Same query as recent, but bound once and reused for every re-run of the Flow.
    final String _sql = "SELECT * FROM feedback_history ORDER BY sentAtMs DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // Room re-runs the Callable each time feedback_history is written and emits the new list. Any
    // upsert, update, acknowledge, patch or delete therefore produces a fresh page for collectors.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"feedback_history"}, new Callable<List<FeedbackEntity>>() {
      @Override
      @NonNull
      public List<FeedbackEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverId");
          final int _cursorIndexOfSentAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "sentAtMs");
          final int _cursorIndexOfMealTimeMs = CursorUtil.getColumnIndexOrThrow(_cursor, "mealTimeMs");
          final int _cursorIndexOfAiCarbs = CursorUtil.getColumnIndexOrThrow(_cursor, "aiCarbs");
          final int _cursorIndexOfUserCarbs = CursorUtil.getColumnIndexOrThrow(_cursor, "userCarbs");
          final int _cursorIndexOfFoodsCount = CursorUtil.getColumnIndexOrThrow(_cursor, "foodsCount");
          final int _cursorIndexOfNotePreview = CursorUtil.getColumnIndexOrThrow(_cursor, "notePreview");
          final int _cursorIndexOfFoodsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "foodsJson");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
          final int _cursorIndexOfDebugLogJson = CursorUtil.getColumnIndexOrThrow(_cursor, "debugLogJson");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfStatusComment = CursorUtil.getColumnIndexOrThrow(_cursor, "statusComment");
          final int _cursorIndexOfStatusUpdatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "statusUpdatedAtMs");
          final int _cursorIndexOfAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "acknowledged");
          final int _cursorIndexOfRepliesJson = CursorUtil.getColumnIndexOrThrow(_cursor, "repliesJson");
          final List<FeedbackEntity> _result = new ArrayList<FeedbackEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FeedbackEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final Long _tmpServerId;
            if (_cursor.isNull(_cursorIndexOfServerId)) {
              _tmpServerId = null;
            } else {
              _tmpServerId = _cursor.getLong(_cursorIndexOfServerId);
            }
            final long _tmpSentAtMs;
            _tmpSentAtMs = _cursor.getLong(_cursorIndexOfSentAtMs);
            final Long _tmpMealTimeMs;
            if (_cursor.isNull(_cursorIndexOfMealTimeMs)) {
              _tmpMealTimeMs = null;
            } else {
              _tmpMealTimeMs = _cursor.getLong(_cursorIndexOfMealTimeMs);
            }
            final int _tmpAiCarbs;
            _tmpAiCarbs = _cursor.getInt(_cursorIndexOfAiCarbs);
            final Integer _tmpUserCarbs;
            if (_cursor.isNull(_cursorIndexOfUserCarbs)) {
              _tmpUserCarbs = null;
            } else {
              _tmpUserCarbs = _cursor.getInt(_cursorIndexOfUserCarbs);
            }
            final int _tmpFoodsCount;
            _tmpFoodsCount = _cursor.getInt(_cursorIndexOfFoodsCount);
            final String _tmpNotePreview;
            _tmpNotePreview = _cursor.getString(_cursorIndexOfNotePreview);
            final String _tmpFoodsJson;
            _tmpFoodsJson = _cursor.getString(_cursorIndexOfFoodsJson);
            final String _tmpNote;
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
            final String _tmpDebugLogJson;
            _tmpDebugLogJson = _cursor.getString(_cursorIndexOfDebugLogJson);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpStatusComment;
            if (_cursor.isNull(_cursorIndexOfStatusComment)) {
              _tmpStatusComment = null;
            } else {
              _tmpStatusComment = _cursor.getString(_cursorIndexOfStatusComment);
            }
            final Long _tmpStatusUpdatedAtMs;
            if (_cursor.isNull(_cursorIndexOfStatusUpdatedAtMs)) {
              _tmpStatusUpdatedAtMs = null;
            } else {
              _tmpStatusUpdatedAtMs = _cursor.getLong(_cursorIndexOfStatusUpdatedAtMs);
            }
            final boolean _tmpAcknowledged;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAcknowledged);
            _tmpAcknowledged = _tmp != 0;
            final String _tmpRepliesJson;
            if (_cursor.isNull(_cursorIndexOfRepliesJson)) {
              _tmpRepliesJson = null;
            } else {
              _tmpRepliesJson = _cursor.getString(_cursorIndexOfRepliesJson);
            }
            _item = new FeedbackEntity(_tmpId,_tmpServerId,_tmpSentAtMs,_tmpMealTimeMs,_tmpAiCarbs,_tmpUserCarbs,_tmpFoodsCount,_tmpNotePreview,_tmpFoodsJson,_tmpNote,_tmpDebugLogJson,_tmpStatus,_tmpStatusComment,_tmpStatusUpdatedAtMs,_tmpAcknowledged,_tmpRepliesJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run. The statement must survive for the next re-run.
          _cursor.close();
        }
      }

      // The pooled statement is released when the Callable is garbage-collected, not after each
      // query, because every re-run binds against it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<Integer> observeUnreadCount() {
    // Counts rows whose flag is still 0. Example: three unread entries, then acknowledge on one of
    // them, and the Flow emits 2 after the table change.
    final String _sql = "SELECT COUNT(*) FROM feedback_history WHERE acknowledged = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Observes the same table as observeRecent, so both Flows re-emit on the same writes.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"feedback_history"}, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row with a non-null number, even for an empty table, so
          // this branch gives 0 rather than null there.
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
        }
      }

      // As with observeRecent, the parameterless statement is kept for re-runs and released only
      // on finalization.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Empty: every column is a string, a number or a boolean stored as an integer.
    return Collections.emptyList();
  }
}
