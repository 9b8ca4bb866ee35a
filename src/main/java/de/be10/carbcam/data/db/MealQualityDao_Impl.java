/*
 * Keeps cached meal-quality rows in the meal_quality_cache table and reads them back, using Room's
 * coroutine bridge so both calls suspend instead of blocking. The constructor builds a single
 * insertion adapter bound to the database. upsert runs that adapter inside a write transaction,
 * and getAll maps each cursor row into a MealQualityEntity. CoroutinesRoom.execute runs each
 * callable on Room's executor and resumes the continuation with the callable's result.
 */
package de.be10.carbcam.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.lang.Class;
import java.lang.Exception;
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

// Real table is meal_quality_cache (the @Entity says "meal_quality").
@SuppressWarnings({"unchecked", "deprecation"})
public final class MealQualityDao_Impl implements MealQualityDao {
  // Every statement, cursor and transaction in this class runs against this one database.
  private final RoomDatabase __db;

  // Compiles its INSERT once and reuses it; each insert call binds one entity and executes the
  // statement.
  private final EntityInsertionAdapter<MealQualityEntity> __insertionAdapterOfMealQualityEntity;

  public MealQualityDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMealQualityEntity = new EntityInsertionAdapter<MealQualityEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // id 0 becomes NULL so SQLite assigns a new rowid.
        return "INSERT OR REPLACE INTO `meal_quality_cache` (`id`,`tsKey`,`quality`,`cachedAtMs`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MealQualityEntity entity) {
        // Positions 1 to 4 follow the column list in createQuery. Because of OR REPLACE, an entity
        // with id 7 overwrites row 7 instead of adding a row.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getTsKey());
        statement.bindString(3, entity.getQuality());
        statement.bindLong(4, entity.getCachedAtMs());
      }
    };
  }

  // Suspends until the row is written. The true flag makes Room run the callable as a write
  // transaction.
  @Override
  public Object upsert(final MealQualityEntity entry,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // endTransaction commits only if setTransactionSuccessful ran first, so an exception from
        // insert rolls the write back and leaves the table unchanged.
        __db.beginTransaction();
        try {
          __insertionAdapterOfMealQualityEntity.insert(entry);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<MealQualityEntity>> $completion) {
    // The query has no ORDER BY, so callers get rows in whatever order SQLite returns them. An
    // empty table gives an empty list.
    final String _sql = "SELECT * FROM meal_quality_cache";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The same signal goes to execute and to query, so cancelling the coroutine can abort a query
    // that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MealQualityEntity>>() {
      @Override
      @NonNull
      public List<MealQualityEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          // Looking the columns up by name fails with an exception if the schema lacks a column,
          // instead of silently reading the wrong one.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTsKey = CursorUtil.getColumnIndexOrThrow(_cursor, "tsKey");
          final int _cursorIndexOfQuality = CursorUtil.getColumnIndexOrThrow(_cursor, "quality");
          final int _cursorIndexOfCachedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "cachedAtMs");
          final List<MealQualityEntity> _result = new ArrayList<MealQualityEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MealQualityEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpTsKey;
            _tmpTsKey = _cursor.getLong(_cursorIndexOfTsKey);
            final String _tmpQuality;
            _tmpQuality = _cursor.getString(_cursorIndexOfQuality);
            final long _tmpCachedAtMs;
            _tmpCachedAtMs = _cursor.getLong(_cursorIndexOfCachedAtMs);
            _item = new MealQualityEntity(_tmpId,_tmpTsKey,_tmpQuality,_tmpCachedAtMs);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and returning the pooled query happen in finally, so both run even
          // when mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Empty because every column maps to a long or a String, so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
