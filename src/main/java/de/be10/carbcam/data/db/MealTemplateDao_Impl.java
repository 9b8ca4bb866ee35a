/*
 * Stores, deletes and looks up saved meal templates in the meal_templates table, with every
 * operation exposed as a suspending call through CoroutinesRoom.execute. The constructor prepares
 * two reusable statements on the shared database: an insertion adapter for inserts and a
 * single-argument delete. insert and deleteById each run in their own write transaction. getAll
 * and getById run read queries and rebuild MealTemplateEntity objects column by column, so their
 * mappings must stay in line with the insert's column list.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class MealTemplateDao_Impl implements MealTemplateDao {
  private final RoomDatabase __db;

  // Binds one template per call into the prepared INSERT and reports the rowid it wrote.
  private final EntityInsertionAdapter<MealTemplateEntity> __insertionAdapterOfMealTemplateEntity;

  // A pooled DELETE statement that is compiled once and reused. Callers must acquire it and hand
  // it back with release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public MealTemplateDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMealTemplateEntity = new EntityInsertionAdapter<MealTemplateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A template with id 0 receives a fresh rowid. A nonzero id replaces the existing row with
        // that id, so saving the same template again updates it instead of duplicating it.
        return "INSERT OR REPLACE INTO `meal_templates` (`id`,`name`,`foodsJson`,`totalCarbsG`,`createdAtMs`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MealTemplateEntity entity) {
        // The bind positions must match the column order in createQuery exactly.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getFoodsJson());
        // totalCarbsG is an int that widens to long here; getAll and getById read it back with
        // getInt.
        statement.bindLong(4, entity.getTotalCarbsG());
        statement.bindLong(5, entity.getCreatedAtMs());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM meal_templates WHERE id = ?";
        return _query;
      }
    };
  }

  // Resolves to the rowid that was written. For an id of 0 this is the id SQLite assigned; for a
  // nonzero id it is that same id.
  @Override
  public Object insert(final MealTemplateEntity template,
      final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // Nothing commits unless setTransactionSuccessful is reached, so a failed insert is rolled
        // back.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfMealTemplateEntity.insertAndReturnId(template);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the template with the given id. An id that matches no row deletes nothing and raises
  // no error.
  @Override
  public Object deleteById(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, null, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction opens. The outer finally
        // returns it to the pool even if the delete or the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count this call returns is discarded, so callers cannot tell
            // whether a row was removed.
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
  public Object getAll(final Continuation<? super List<MealTemplateEntity>> $completion) {
    // Returns templates newest first by createdAtMs. Templates with equal timestamps come back in
    // no defined order.
    final String _sql = "SELECT * FROM meal_templates ORDER BY createdAtMs DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MealTemplateEntity>>() {
      @Override
      @NonNull
      public List<MealTemplateEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfFoodsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "foodsJson");
          final int _cursorIndexOfTotalCarbsG = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCarbsG");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          // The list is presized to the row count so it does not grow while rows are added.
          final List<MealTemplateEntity> _result = new ArrayList<MealTemplateEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MealTemplateEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpFoodsJson;
            _tmpFoodsJson = _cursor.getString(_cursorIndexOfFoodsJson);
            final int _tmpTotalCarbsG;
            // The value is read back as an int, matching the int field it was written from.
            _tmpTotalCarbsG = _cursor.getInt(_cursorIndexOfTotalCarbsG);
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            _item = new MealTemplateEntity(_tmpId, _tmpName, _tmpFoodsJson, _tmpTotalCarbsG, _tmpCreatedAtMs);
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
  public Object getById(final long id, final Continuation<? super MealTemplateEntity> $completion) {
    // Matches on id, so at most one row is expected.
    final String _sql = "SELECT * FROM meal_templates WHERE id = ?";
    // The 1 reserves a single bind slot for the id bound just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MealTemplateEntity>() {
      @Override
      @Nullable
      public MealTemplateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfFoodsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "foodsJson");
          final int _cursorIndexOfTotalCarbsG = CursorUtil.getColumnIndexOrThrow(_cursor, "totalCarbsG");
          final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
          final MealTemplateEntity _result;
          // Only the first row is read. When no template has this id, the cursor is empty and the
          // call resolves to null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpFoodsJson;
            _tmpFoodsJson = _cursor.getString(_cursorIndexOfFoodsJson);
            final int _tmpTotalCarbsG;
            _tmpTotalCarbsG = _cursor.getInt(_cursorIndexOfTotalCarbsG);
            final long _tmpCreatedAtMs;
            _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
            _result = new MealTemplateEntity(_tmpId, _tmpName, _tmpFoodsJson, _tmpTotalCarbsG, _tmpCreatedAtMs);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query released in finally, whether or not the
          // mapping above succeeds.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // No type converters are needed because every column is a long, an int or a String.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
