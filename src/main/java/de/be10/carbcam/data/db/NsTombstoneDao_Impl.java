/*
 * Records tombstones, each tying an nsId to an nsUrl with a deletion time, in the ns_tombstones
 * table, and lists the nsIds recorded for one URL. insert writes one row inside a write
 * transaction through a reusable insertion adapter. nsIdsForUrl runs a parameterised read and
 * returns the matching ids as plain strings. Both calls suspend through CoroutinesRoom.execute and
 * resume with their result.
 */
package de.be10.carbcam.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class NsTombstoneDao_Impl implements NsTombstoneDao {
  private final RoomDatabase __db;

  // A prepared INSERT that is compiled once, then bound and executed for each tombstone.
  private final EntityInsertionAdapter<NsTombstoneEntity> __insertionAdapterOfNsTombstoneEntity;

  public NsTombstoneDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNsTombstoneEntity = new EntityInsertionAdapter<NsTombstoneEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // There is no nullif here; all three values are bound as given. A row that clashes with a
        // key constraint on ns_tombstones is replaced rather than causing a failure.
        return "INSERT OR REPLACE INTO `ns_tombstones` (`nsUrl`,`nsId`,`deletedAtMs`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final NsTombstoneEntity entity) {
        statement.bindString(1, entity.getNsUrl());
        statement.bindString(2, entity.getNsId());
        statement.bindLong(3, entity.getDeletedAtMs());
      }
    };
  }

  @Override
  public Object insert(final NsTombstoneEntity t, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The write commits only after setTransactionSuccessful, so an exception during insert
        // rolls it back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfNsTombstoneEntity.insert(t);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Matches nsUrl exactly as a string. A URL with no tombstones yields an empty list.
  @Override
  public Object nsIdsForUrl(final String nsUrl,
      final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT nsId FROM ns_tombstones WHERE nsUrl = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, nsUrl);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, _cancellationSignal);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            // Index 0 is safe because the SELECT returns exactly one column, nsId.
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The pooled query is released in finally, so it goes back to the pool even if reading
          // the cursor fails.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Every column is a String or a long, so no type converters are required.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
