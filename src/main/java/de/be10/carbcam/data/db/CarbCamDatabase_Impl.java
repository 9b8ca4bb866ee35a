/*
 * Builds the SQLite schema for the app's local store, checks an already existing database file
 * against that schema, and hands out one lazily created DAO for each kind of data.
 * createOpenHelper wraps a RoomOpenHelper delegate whose createAllTables, dropAllTables and
 * onValidateSchema must agree on the same twelve tables, columns and indices. The same twelve
 * table names are repeated in createInvalidationTracker and clearAllTables, so a schema change has
 * to touch all of these lists together. The identity hash written into room_master_table at
 * creation equals the first hash passed to RoomOpenHelper. Each DAO accessor caches its instance
 * in a volatile field shared across threads and creates it under a lock on this database object.
 */
package de.be10.carbcam.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database for the abstract CarbCamDatabase; the suppressed warnings cover the raw
 * callback and migration types used against the Room and SQLite support APIs.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CarbCamDatabase_Impl extends CarbCamDatabase {
  // Each DAO field starts null and is set at most once by its accessor below; volatile makes a
  // fully constructed DAO visible to other threads on the unlocked fast path.
  private volatile MealDao _mealDao;

  private volatile PhotoDao _photoDao;

  private volatile AnalysisCacheDao _analysisCacheDao;

  private volatile BgAnalysisDao _bgAnalysisDao;

  private volatile MealTemplateDao _mealTemplateDao;

  private volatile FeedbackDao _feedbackDao;

  private volatile PendingSaveDao _pendingSaveDao;

  private volatile MealQualityDao _mealQualityDao;

  private volatile NsTombstoneDao _nsTombstoneDao;

  private volatile SeriesCacheDao _seriesCacheDao;

  // Returns the SupportSQLiteOpenHelper that Room opens the file through; nothing touches the disk
  // here, because the helper opens the database only when a readable or writable database is first
  // requested.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The Delegate carries schema version 13; RoomOpenHelper compares it with the file's version
    // to decide between creating, migrating and validating, and calls back into the methods of
    // this anonymous class.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(13) {
      // Runs only for a brand new database file; IF NOT EXISTS keeps each statement harmless if a
      // table or index is already there.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // nsId alone is the primary key, so a second row with the same nsId conflicts with the
        // first even when its nsUrl differs; enteredBy, dirty and localDeletedAt are the only
        // nullable columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS `meals_cache` (`nsId` TEXT NOT NULL, `nsUrl` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `rawNotes` TEXT NOT NULL, `enteredBy` TEXT, `cachedAtMs` INTEGER NOT NULL, `dirty` INTEGER, `localDeletedAt` INTEGER, PRIMARY KEY(`nsId`))");
        // Composite index ordered nsUrl first, then createdAtMs, so it serves lookups filtered by
        // nsUrl and ranged or sorted by createdAtMs, but not lookups on createdAtMs alone.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_meals_cache_nsUrl_createdAtMs` ON `meals_cache` (`nsUrl`, `createdAtMs`)");
        // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after the highest
        // row is deleted; entryId is the one nullable column.
        db.execSQL("CREATE TABLE IF NOT EXISTS `photos` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tsKey` INTEGER NOT NULL, `entryId` TEXT, `slot` INTEGER NOT NULL, `dataUrl` TEXT NOT NULL, `cachedAtMs` INTEGER NOT NULL)");
        // Photos are indexed two ways, by tsKey and by entryId, so either key can find a row
        // without a full table scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photos_tsKey` ON `photos` (`tsKey`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_photos_entryId` ON `photos` (`entryId`)");
        // Holds a json text per tsKey; the unique index on the next line allows at most one row
        // for each tsKey.
        db.execSQL("CREATE TABLE IF NOT EXISTS `analysis_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tsKey` INTEGER NOT NULL, `json` TEXT NOT NULL, `cachedAtMs` INTEGER NOT NULL)");
        // A second insert with a tsKey already present violates this unique index, so writers must
        // update or replace instead of adding a duplicate.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_analysis_cache_tsKey` ON `analysis_cache` (`tsKey`)");
        // Same shape as analysis_cache, with a text column in place of json and its own unique
        // index on tsKey.
        db.execSQL("CREATE TABLE IF NOT EXISTS `bg_analysis_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tsKey` INTEGER NOT NULL, `text` TEXT NOT NULL, `cachedAtMs` INTEGER NOT NULL)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_bg_analysis_cache_tsKey` ON `bg_analysis_cache` (`tsKey`)");
        // Has no index besides the primary key, so any lookup by name or createdAtMs scans the
        // whole table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `meal_templates` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `foodsJson` TEXT NOT NULL, `totalCarbsG` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL)");
        // Sixteen columns; serverId, mealTimeMs, userCarbs, statusComment, statusUpdatedAtMs and
        // repliesJson may be null, and acknowledged is a NOT NULL INTEGER column.
        db.execSQL("CREATE TABLE IF NOT EXISTS `feedback_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverId` INTEGER, `sentAtMs` INTEGER NOT NULL, `mealTimeMs` INTEGER, `aiCarbs` INTEGER NOT NULL, `userCarbs` INTEGER, `foodsCount` INTEGER NOT NULL, `notePreview` TEXT NOT NULL, `foodsJson` TEXT NOT NULL, `note` TEXT NOT NULL, `debugLogJson` TEXT NOT NULL, `status` TEXT NOT NULL, `statusComment` TEXT, `statusUpdatedAtMs` INTEGER, `acknowledged` INTEGER NOT NULL, `repliesJson` TEXT)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_feedback_history_serverId` ON `feedback_history` (`serverId`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_feedback_history_sentAtMs` ON `feedback_history` (`sentAtMs`)");
        // entryId is NOT NULL here, unlike in photos; photoFileNames and lastError are the
        // nullable columns.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_saves` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createdAtMs` INTEGER NOT NULL, `notes` TEXT NOT NULL, `entryId` TEXT NOT NULL, `status` TEXT NOT NULL, `retryCount` INTEGER NOT NULL, `lastError` TEXT, `queuedAtMs` INTEGER NOT NULL, `photoFileNames` TEXT)");
        // Non-unique index on status, so many queued rows can share one status value.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_saves_status` ON `pending_saves` (`status`)");
        // Same layout as analysis_cache, holding a quality text with one row per tsKey.
        db.execSQL("CREATE TABLE IF NOT EXISTS `meal_quality_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `tsKey` INTEGER NOT NULL, `quality` TEXT NOT NULL, `cachedAtMs` INTEGER NOT NULL)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_meal_quality_cache_tsKey` ON `meal_quality_cache` (`tsKey`)");
        // The primary key is the pair (nsUrl, nsId), so the same nsId may appear once for each
        // nsUrl.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ns_tombstones` (`nsUrl` TEXT NOT NULL, `nsId` TEXT NOT NULL, `deletedAtMs` INTEGER NOT NULL, PRIMARY KEY(`nsUrl`, `nsId`))");
        // Keyed by (nsUrl, dateMs), so each nsUrl keeps at most one sgv value per millisecond
        // timestamp; sgv is stored as REAL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `bg_series_cache` (`nsUrl` TEXT NOT NULL, `dateMs` INTEGER NOT NULL, `sgv` REAL NOT NULL, PRIMARY KEY(`nsUrl`, `dateMs`))");
        // Holds only its two key columns, so a row records nothing more than that a dateMs exists
        // for an nsUrl.
        db.execSQL("CREATE TABLE IF NOT EXISTS `corr_series_cache` (`nsUrl` TEXT NOT NULL, `dateMs` INTEGER NOT NULL, PRIMARY KEY(`nsUrl`, `dateMs`))");
        // One row per (nsUrl, kind) pair, storing a single covered range from coveredFromMs to
        // coveredToMs.
        db.execSQL("CREATE TABLE IF NOT EXISTS `series_coverage` (`nsUrl` TEXT NOT NULL, `kind` TEXT NOT NULL, `coveredFromMs` INTEGER NOT NULL, `coveredToMs` INTEGER NOT NULL, PRIMARY KEY(`nsUrl`, `kind`))");
        // room_master_table holds the schema identity hash that RoomOpenHelper reads when a file
        // is opened again.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // A fixed id together with INSERT OR REPLACE keeps a single row; this hash must equal the
        // first string passed to RoomOpenHelper after the delegate, or validation of an existing
        // file takes the mismatch path.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b0e4fdec54992d611d8c8b80f5bf5ffa')");
      }

      // Called for destructive migration, when no migration path reaches version 13; every data
      // table is dropped and its rows are lost, while room_master_table is kept.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // These twelve DROP statements must mirror the twelve CREATE TABLE statements in
        // createAllTables, or a table would survive and then be skipped by CREATE TABLE IF NOT
        // EXISTS with its old layout.
        db.execSQL("DROP TABLE IF EXISTS `meals_cache`");
        db.execSQL("DROP TABLE IF EXISTS `photos`");
        db.execSQL("DROP TABLE IF EXISTS `analysis_cache`");
        db.execSQL("DROP TABLE IF EXISTS `bg_analysis_cache`");
        db.execSQL("DROP TABLE IF EXISTS `meal_templates`");
        db.execSQL("DROP TABLE IF EXISTS `feedback_history`");
        db.execSQL("DROP TABLE IF EXISTS `pending_saves`");
        db.execSQL("DROP TABLE IF EXISTS `meal_quality_cache`");
        db.execSQL("DROP TABLE IF EXISTS `ns_tombstones`");
        db.execSQL("DROP TABLE IF EXISTS `bg_series_cache`");
        db.execSQL("DROP TABLE IF EXISTS `corr_series_cache`");
        db.execSQL("DROP TABLE IF EXISTS `series_coverage`");
        // mCallbacks is read once into a local, so the null check and the loop both see the same
        // list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            // Each registered RoomDatabase.Callback is told that data was discarded, after all the
            // tables have been dropped.
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables for a new file and only forwards to registered callbacks; the
      // schema itself is already in place at this point.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open, after any creation or migration.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Publishes the open database in the inherited mDatabase field before any callback runs,
        // so code in a callback can already reach it through this database object.
        mDatabase = db;
        // Sets up change tracking on this connection before callbacks can write, so writes they
        // make are seen by observers of the tables.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Runs before migrations. The FTS sync triggers are removed first; with an empty shadow
      // table map in createInvalidationTracker, this schema declares no FTS tables.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Left empty; nothing has to be rebuilt after migrations run.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Checks the file against the expected schema one table at a time and returns at the first
      // table that differs, so a result lists only one mismatch even when several tables are off.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // TableInfo.Column takes name, SQL type, not-null flag, primary key position, default
        // value and origin; a position of 0 means the column is not part of the key, and here nsId
        // alone has position 1.
        final HashMap<String, TableInfo.Column> _columnsMealsCache = new HashMap<String, TableInfo.Column>(8);
        _columnsMealsCache.put("nsId", new TableInfo.Column("nsId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMealsCache.put("nsUrl", new TableInfo.Column("nsUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMealsCache.put("createdAtMs", new TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMealsCache.put("rawNotes", new TableInfo.Column("rawNotes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMealsCache.put("enteredBy", new TableInfo.Column("enteredBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMealsCache.put("cachedAtMs", new TableInfo.Column("cachedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMealsCache.put("dirty", new TableInfo.Column("dirty", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMealsCache.put("localDeletedAt", new TableInfo.Column("localDeletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // An empty foreign key set is still compared, so a foreign key found on the disk table
        // would make validation fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMealsCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMealsCache = new HashSet<TableInfo.Index>(1);
        // Arguments are index name, unique flag, columns in order and their sort orders; the false
        // here must match the plain CREATE INDEX in createAllTables.
        _indicesMealsCache.add(new TableInfo.Index("index_meals_cache_nsUrl_createdAtMs", false, Arrays.asList("nsUrl", "createdAtMs"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMealsCache = new TableInfo("meals_cache", _columnsMealsCache, _foreignKeysMealsCache, _indicesMealsCache);
        // TableInfo.read reads the actual columns, foreign keys and indices of the named table
        // from the open database, to compare with the expected TableInfo.
        final TableInfo _existingMealsCache = TableInfo.read(db, "meals_cache");
        // Any difference in a column's type, nullability or key position, or in the set of
        // indices, makes equals false and stops validation.
        if (!_infoMealsCache.equals(_existingMealsCache)) {
          // The message names the table and its entity class and prints the expected and the found
          // schema one after the other, which is how a mismatch is diagnosed.
          return new RoomOpenHelper.ValidationResult(false, "meals_cache(de.be10.carbcam.data.db.MealEntity).\n"
                  + " Expected:\n" + _infoMealsCache + "\n"
                  + " Found:\n" + _existingMealsCache);
        }
        // photos has six columns, and id at primary key position 1 is the only key column.
        final HashMap<String, TableInfo.Column> _columnsPhotos = new HashMap<String, TableInfo.Column>(6);
        _columnsPhotos.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("tsKey", new TableInfo.Column("tsKey", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("entryId", new TableInfo.Column("entryId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("slot", new TableInfo.Column("slot", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("dataUrl", new TableInfo.Column("dataUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("cachedAtMs", new TableInfo.Column("cachedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhotos = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPhotos = new HashSet<TableInfo.Index>(2);
        _indicesPhotos.add(new TableInfo.Index("index_photos_tsKey", false, Arrays.asList("tsKey"), Arrays.asList("ASC")));
        // Both photo indices are non-unique, matching the two plain CREATE INDEX statements.
        _indicesPhotos.add(new TableInfo.Index("index_photos_entryId", false, Arrays.asList("entryId"), Arrays.asList("ASC")));
        final TableInfo _infoPhotos = new TableInfo("photos", _columnsPhotos, _foreignKeysPhotos, _indicesPhotos);
        final TableInfo _existingPhotos = TableInfo.read(db, "photos");
        if (!_infoPhotos.equals(_existingPhotos)) {
          return new RoomOpenHelper.ValidationResult(false, "photos(de.be10.carbcam.data.db.PhotoEntity).\n"
                  + " Expected:\n" + _infoPhotos + "\n"
                  + " Found:\n" + _existingPhotos);
        }
        // The analysis_cache check starts here with four columns and one key column, id.
        final HashMap<String, TableInfo.Column> _columnsAnalysisCache = new HashMap<String, TableInfo.Column>(4);
        _columnsAnalysisCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysisCache.put("tsKey", new TableInfo.Column("tsKey", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysisCache.put("json", new TableInfo.Column("json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnalysisCache.put("cachedAtMs", new TableInfo.Column("cachedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAnalysisCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAnalysisCache = new HashSet<TableInfo.Index>(1);
        // The unique flag true has to match the CREATE UNIQUE INDEX on analysis_cache; a plain
        // index on disk would fail this check.
        _indicesAnalysisCache.add(new TableInfo.Index("index_analysis_cache_tsKey", true, Arrays.asList("tsKey"), Arrays.asList("ASC")));
        final TableInfo _infoAnalysisCache = new TableInfo("analysis_cache", _columnsAnalysisCache, _foreignKeysAnalysisCache, _indicesAnalysisCache);
        final TableInfo _existingAnalysisCache = TableInfo.read(db, "analysis_cache");
        if (!_infoAnalysisCache.equals(_existingAnalysisCache)) {
          return new RoomOpenHelper.ValidationResult(false, "analysis_cache(de.be10.carbcam.data.db.AnalysisCacheEntity).\n"
                  + " Expected:\n" + _infoAnalysisCache + "\n"
                  + " Found:\n" + _existingAnalysisCache);
        }
        // Same checks as analysis_cache, applied to bg_analysis_cache with its text column.
        final HashMap<String, TableInfo.Column> _columnsBgAnalysisCache = new HashMap<String, TableInfo.Column>(4);
        _columnsBgAnalysisCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBgAnalysisCache.put("tsKey", new TableInfo.Column("tsKey", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBgAnalysisCache.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBgAnalysisCache.put("cachedAtMs", new TableInfo.Column("cachedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBgAnalysisCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBgAnalysisCache = new HashSet<TableInfo.Index>(1);
        // Also unique, mirroring index_bg_analysis_cache_tsKey in createAllTables.
        _indicesBgAnalysisCache.add(new TableInfo.Index("index_bg_analysis_cache_tsKey", true, Arrays.asList("tsKey"), Arrays.asList("ASC")));
        final TableInfo _infoBgAnalysisCache = new TableInfo("bg_analysis_cache", _columnsBgAnalysisCache, _foreignKeysBgAnalysisCache, _indicesBgAnalysisCache);
        final TableInfo _existingBgAnalysisCache = TableInfo.read(db, "bg_analysis_cache");
        if (!_infoBgAnalysisCache.equals(_existingBgAnalysisCache)) {
          return new RoomOpenHelper.ValidationResult(false, "bg_analysis_cache(de.be10.carbcam.data.db.BgAnalysisEntity).\n"
                  + " Expected:\n" + _infoBgAnalysisCache + "\n"
                  + " Found:\n" + _existingBgAnalysisCache);
        }
        // meal_templates declares no indices, so the expected index set stays empty.
        final HashMap<String, TableInfo.Column> _columnsMealTemplates = new HashMap<String, TableInfo.Column>(5);
        _columnsMealTemplates.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMealTemplates.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMealTemplates.put("foodsJson", new TableInfo.Column("foodsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMealTemplates.put("totalCarbsG", new TableInfo.Column("totalCarbsG", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMealTemplates.put("createdAtMs", new TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMealTemplates = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMealTemplates = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMealTemplates = new TableInfo("meal_templates", _columnsMealTemplates, _foreignKeysMealTemplates, _indicesMealTemplates);
        final TableInfo _existingMealTemplates = TableInfo.read(db, "meal_templates");
        if (!_infoMealTemplates.equals(_existingMealTemplates)) {
          return new RoomOpenHelper.ValidationResult(false, "meal_templates(de.be10.carbcam.data.db.MealTemplateEntity).\n"
                  + " Expected:\n" + _infoMealTemplates + "\n"
                  + " Found:\n" + _existingMealTemplates);
        }
        // Sixteen columns are put into this map; each not-null flag must agree with the NOT NULL
        // clauses in the feedback_history CREATE TABLE.
        final HashMap<String, TableInfo.Column> _columnsFeedbackHistory = new HashMap<String, TableInfo.Column>(16);
        _columnsFeedbackHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackHistory.put("serverId", new TableInfo.Column("serverId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackHistory.put("sentAtMs", new TableInfo.Column("sentAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackHistory.put("mealTimeMs", new TableInfo.Column("mealTimeMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackHistory.put("aiCarbs", new TableInfo.Column("aiCarbs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackHistory.put("userCarbs", new TableInfo.Column("userCarbs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackHistory.put("foodsCount", new TableInfo.Column("foodsCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackHistory.put("notePreview", new TableInfo.Column("notePreview", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackHistory.put("foodsJson", new TableInfo.Column("foodsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackHistory.put("note", new TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackHistory.put("debugLogJson", new TableInfo.Column("debugLogJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackHistory.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackHistory.put("statusComment", new TableInfo.Column("statusComment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackHistory.put("statusUpdatedAtMs", new TableInfo.Column("statusUpdatedAtMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // acknowledged is NOT NULL INTEGER on disk, so every row must hold a value for it.
        _columnsFeedbackHistory.put("acknowledged", new TableInfo.Column("acknowledged", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackHistory.put("repliesJson", new TableInfo.Column("repliesJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFeedbackHistory = new HashSet<TableInfo.ForeignKey>(0);
        // Two non-unique indices, one on serverId and one on sentAtMs.
        final HashSet<TableInfo.Index> _indicesFeedbackHistory = new HashSet<TableInfo.Index>(2);
        _indicesFeedbackHistory.add(new TableInfo.Index("index_feedback_history_serverId", false, Arrays.asList("serverId"), Arrays.asList("ASC")));
        _indicesFeedbackHistory.add(new TableInfo.Index("index_feedback_history_sentAtMs", false, Arrays.asList("sentAtMs"), Arrays.asList("ASC")));
        final TableInfo _infoFeedbackHistory = new TableInfo("feedback_history", _columnsFeedbackHistory, _foreignKeysFeedbackHistory, _indicesFeedbackHistory);
        final TableInfo _existingFeedbackHistory = TableInfo.read(db, "feedback_history");
        if (!_infoFeedbackHistory.equals(_existingFeedbackHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "feedback_history(de.be10.carbcam.data.db.FeedbackEntity).\n"
                  + " Expected:\n" + _infoFeedbackHistory + "\n"
                  + " Found:\n" + _existingFeedbackHistory);
        }
        // pending_saves check: nine columns, with id as the only key column.
        final HashMap<String, TableInfo.Column> _columnsPendingSaves = new HashMap<String, TableInfo.Column>(9);
        _columnsPendingSaves.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingSaves.put("createdAtMs", new TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingSaves.put("notes", new TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // entryId is required here, matching the NOT NULL on pending_saves.entryId.
        _columnsPendingSaves.put("entryId", new TableInfo.Column("entryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingSaves.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingSaves.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingSaves.put("lastError", new TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingSaves.put("queuedAtMs", new TableInfo.Column("queuedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingSaves.put("photoFileNames", new TableInfo.Column("photoFileNames", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingSaves = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingSaves = new HashSet<TableInfo.Index>(1);
        // Non-unique index on status.
        _indicesPendingSaves.add(new TableInfo.Index("index_pending_saves_status", false, Arrays.asList("status"), Arrays.asList("ASC")));
        final TableInfo _infoPendingSaves = new TableInfo("pending_saves", _columnsPendingSaves, _foreignKeysPendingSaves, _indicesPendingSaves);
        final TableInfo _existingPendingSaves = TableInfo.read(db, "pending_saves");
        if (!_infoPendingSaves.equals(_existingPendingSaves)) {
          return new RoomOpenHelper.ValidationResult(false, "pending_saves(de.be10.carbcam.data.db.PendingSaveEntity).\n"
                  + " Expected:\n" + _infoPendingSaves + "\n"
                  + " Found:\n" + _existingPendingSaves);
        }
        // meal_quality_cache follows the tsKey cache layout and has its own unique index.
        final HashMap<String, TableInfo.Column> _columnsMealQualityCache = new HashMap<String, TableInfo.Column>(4);
        _columnsMealQualityCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMealQualityCache.put("tsKey", new TableInfo.Column("tsKey", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMealQualityCache.put("quality", new TableInfo.Column("quality", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMealQualityCache.put("cachedAtMs", new TableInfo.Column("cachedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMealQualityCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMealQualityCache = new HashSet<TableInfo.Index>(1);
        // Unique on tsKey, so at most one quality row exists per tsKey.
        _indicesMealQualityCache.add(new TableInfo.Index("index_meal_quality_cache_tsKey", true, Arrays.asList("tsKey"), Arrays.asList("ASC")));
        final TableInfo _infoMealQualityCache = new TableInfo("meal_quality_cache", _columnsMealQualityCache, _foreignKeysMealQualityCache, _indicesMealQualityCache);
        final TableInfo _existingMealQualityCache = TableInfo.read(db, "meal_quality_cache");
        if (!_infoMealQualityCache.equals(_existingMealQualityCache)) {
          return new RoomOpenHelper.ValidationResult(false, "meal_quality_cache(de.be10.carbcam.data.db.MealQualityEntity).\n"
                  + " Expected:\n" + _infoMealQualityCache + "\n"
                  + " Found:\n" + _existingMealQualityCache);
        }
        // Composite key: nsUrl has position 1 and nsId position 2, matching PRIMARY KEY(nsUrl,
        // nsId); swapping these positions would make validation fail.
        final HashMap<String, TableInfo.Column> _columnsNsTombstones = new HashMap<String, TableInfo.Column>(3);
        _columnsNsTombstones.put("nsUrl", new TableInfo.Column("nsUrl", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNsTombstones.put("nsId", new TableInfo.Column("nsId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNsTombstones.put("deletedAtMs", new TableInfo.Column("deletedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNsTombstones = new HashSet<TableInfo.ForeignKey>(0);
        // The composite primary key is not listed among the indices; only the indices from
        // createAllTables belong in this set, and ns_tombstones has none.
        final HashSet<TableInfo.Index> _indicesNsTombstones = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNsTombstones = new TableInfo("ns_tombstones", _columnsNsTombstones, _foreignKeysNsTombstones, _indicesNsTombstones);
        final TableInfo _existingNsTombstones = TableInfo.read(db, "ns_tombstones");
        if (!_infoNsTombstones.equals(_existingNsTombstones)) {
          return new RoomOpenHelper.ValidationResult(false, "ns_tombstones(de.be10.carbcam.data.db.NsTombstoneEntity).\n"
                  + " Expected:\n" + _infoNsTombstones + "\n"
                  + " Found:\n" + _existingNsTombstones);
        }
        // Key positions 1 and 2 follow the order of PRIMARY KEY(nsUrl, dateMs) in the CREATE
        // TABLE.
        final HashMap<String, TableInfo.Column> _columnsBgSeriesCache = new HashMap<String, TableInfo.Column>(3);
        _columnsBgSeriesCache.put("nsUrl", new TableInfo.Column("nsUrl", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBgSeriesCache.put("dateMs", new TableInfo.Column("dateMs", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // sgv is the only non-key column and must be REAL on disk.
        _columnsBgSeriesCache.put("sgv", new TableInfo.Column("sgv", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBgSeriesCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBgSeriesCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBgSeriesCache = new TableInfo("bg_series_cache", _columnsBgSeriesCache, _foreignKeysBgSeriesCache, _indicesBgSeriesCache);
        final TableInfo _existingBgSeriesCache = TableInfo.read(db, "bg_series_cache");
        if (!_infoBgSeriesCache.equals(_existingBgSeriesCache)) {
          return new RoomOpenHelper.ValidationResult(false, "bg_series_cache(de.be10.carbcam.data.db.BgSeriesEntity).\n"
                  + " Expected:\n" + _infoBgSeriesCache + "\n"
                  + " Found:\n" + _existingBgSeriesCache);
        }
        // Only two columns, both of them part of the key.
        final HashMap<String, TableInfo.Column> _columnsCorrSeriesCache = new HashMap<String, TableInfo.Column>(2);
        _columnsCorrSeriesCache.put("nsUrl", new TableInfo.Column("nsUrl", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCorrSeriesCache.put("dateMs", new TableInfo.Column("dateMs", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCorrSeriesCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCorrSeriesCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCorrSeriesCache = new TableInfo("corr_series_cache", _columnsCorrSeriesCache, _foreignKeysCorrSeriesCache, _indicesCorrSeriesCache);
        final TableInfo _existingCorrSeriesCache = TableInfo.read(db, "corr_series_cache");
        if (!_infoCorrSeriesCache.equals(_existingCorrSeriesCache)) {
          return new RoomOpenHelper.ValidationResult(false, "corr_series_cache(de.be10.carbcam.data.db.CorrSeriesEntity).\n"
                  + " Expected:\n" + _infoCorrSeriesCache + "\n"
                  + " Found:\n" + _existingCorrSeriesCache);
        }
        // series_coverage is keyed by nsUrl at position 1 and kind at position 2.
        final HashMap<String, TableInfo.Column> _columnsSeriesCoverage = new HashMap<String, TableInfo.Column>(4);
        _columnsSeriesCoverage.put("nsUrl", new TableInfo.Column("nsUrl", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesCoverage.put("kind", new TableInfo.Column("kind", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // coveredFromMs and coveredToMs are both NOT NULL, so every coverage row stores both ends
        // of its range.
        _columnsSeriesCoverage.put("coveredFromMs", new TableInfo.Column("coveredFromMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeriesCoverage.put("coveredToMs", new TableInfo.Column("coveredToMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSeriesCoverage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSeriesCoverage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSeriesCoverage = new TableInfo("series_coverage", _columnsSeriesCoverage, _foreignKeysSeriesCoverage, _indicesSeriesCoverage);
        final TableInfo _existingSeriesCoverage = TableInfo.read(db, "series_coverage");
        if (!_infoSeriesCoverage.equals(_existingSeriesCoverage)) {
          return new RoomOpenHelper.ValidationResult(false, "series_coverage(de.be10.carbcam.data.db.SeriesCoverageEntity).\n"
                  + " Expected:\n" + _infoSeriesCoverage + "\n"
                  + " Found:\n" + _existingSeriesCoverage);
        }
        // Reached only when all twelve tables matched, which lets the open go ahead.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b0e4fdec54992d611d8c8b80f5bf5ffa", "bd32dc390b2204b9feed136aa34c4a60");
    // The helper configuration uses the context and name from Room's DatabaseConfiguration and
    // installs the RoomOpenHelper built above as its callback.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the configuration, so a builder may swap in another
    // SupportSQLiteOpenHelper implementation without changes here.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Builds the tracker that tells observers when tables change.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists the twelve tables the tracker watches; a table missing from this list would not notify
    // its observers when its rows change.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "meals_cache","photos","analysis_cache","bg_analysis_cache","meal_templates","feedback_history","pending_saves","meal_quality_cache","ns_tombstones","bg_series_cache","corr_series_cache","series_coverage");
  }

  // Deletes every row of all twelve tables in one transaction, but keeps the tables and
  // room_master_table.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the deletes and the VACUUM block on disk input
    // and output.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The deletes share one transaction, so either every table is emptied or, if one statement
      // throws, none of them is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `meals_cache`");
      _db.execSQL("DELETE FROM `photos`");
      _db.execSQL("DELETE FROM `analysis_cache`");
      _db.execSQL("DELETE FROM `bg_analysis_cache`");
      _db.execSQL("DELETE FROM `meal_templates`");
      _db.execSQL("DELETE FROM `feedback_history`");
      _db.execSQL("DELETE FROM `pending_saves`");
      _db.execSQL("DELETE FROM `meal_quality_cache`");
      _db.execSQL("DELETE FROM `ns_tombstones`");
      _db.execSQL("DELETE FROM `bg_series_cache`");
      _db.execSQL("DELETE FROM `corr_series_cache`");
      _db.execSQL("DELETE FROM `series_coverage`");
      // Marks success only after all twelve deletes; without it endTransaction rolls the deletes
      // back.
      super.setTransactionSuccessful();
    } finally {
      // Runs even when a delete throws, so the transaction is never left open.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction in SQLite, so it is skipped when this connection is
      // still inside an outer transaction, such as one opened by the caller.
      if (!_db.inTransaction()) {
        // Rebuilds the file so the space freed by the deletes is returned.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each of the ten DAO interfaces to the type converter classes its implementation needs, so
  // Room can check that converters are supplied before the DAO is used.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MealDao.class, MealDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PhotoDao.class, PhotoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AnalysisCacheDao.class, AnalysisCacheDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BgAnalysisDao.class, BgAnalysisDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MealTemplateDao.class, MealTemplateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FeedbackDao.class, FeedbackDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PendingSaveDao.class, PendingSaveDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MealQualityDao.class, MealQualityDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(NsTombstoneDao.class, NsTombstoneDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SeriesCacheDao.class, SeriesCacheDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are needed, so the set is returned empty.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns an empty list, so every version upgrade must come from migrations added to the builder
  // or fall back to dropAllTables when destructive migration is allowed.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking: the first read skips the lock once the DAO exists, and the second
  // check inside the lock keeps two racing threads from each building their own MealDao_Impl.
  @Override
  public MealDao mealDao() {
    if (_mealDao != null) {
      return _mealDao;
    } else {
      synchronized(this) {
        if(_mealDao == null) {
          _mealDao = new MealDao_Impl(this);
        }
        // Returned inside the lock, so the caller gets the instance stored in the field, whether
        // this thread or another one created it.
        return _mealDao;
      }
    }
  }

  // Same double-checked lazy creation as mealDao, for the photos DAO.
  @Override
  public PhotoDao photoDao() {
    if (_photoDao != null) {
      return _photoDao;
    } else {
      synchronized(this) {
        if(_photoDao == null) {
          _photoDao = new PhotoDao_Impl(this);
        }
        return _photoDao;
      }
    }
  }

  // Lazy, once-only creation of the analysis cache DAO, guarded by the same lock on this.
  @Override
  public AnalysisCacheDao analysisCacheDao() {
    if (_analysisCacheDao != null) {
      return _analysisCacheDao;
    } else {
      synchronized(this) {
        if(_analysisCacheDao == null) {
          _analysisCacheDao = new AnalysisCacheDao_Impl(this);
        }
        return _analysisCacheDao;
      }
    }
  }

  // Same lazy pattern; every accessor locks on the database object, so creating one DAO briefly
  // blocks creating another.
  @Override
  public BgAnalysisDao bgAnalysisDao() {
    if (_bgAnalysisDao != null) {
      return _bgAnalysisDao;
    } else {
      synchronized(this) {
        if(_bgAnalysisDao == null) {
          _bgAnalysisDao = new BgAnalysisDao_Impl(this);
        }
        return _bgAnalysisDao;
      }
    }
  }

  // Creates MealTemplateDao_Impl on first use and returns the cached instance after that.
  @Override
  public MealTemplateDao mealTemplateDao() {
    if (_mealTemplateDao != null) {
      return _mealTemplateDao;
    } else {
      synchronized(this) {
        if(_mealTemplateDao == null) {
          _mealTemplateDao = new MealTemplateDao_Impl(this);
        }
        return _mealTemplateDao;
      }
    }
  }

  // Same double-checked creation for the feedback DAO.
  @Override
  public FeedbackDao feedbackDao() {
    if (_feedbackDao != null) {
      return _feedbackDao;
    } else {
      synchronized(this) {
        if(_feedbackDao == null) {
          _feedbackDao = new FeedbackDao_Impl(this);
        }
        return _feedbackDao;
      }
    }
  }

  // Same double-checked creation for the pending save DAO.
  @Override
  public PendingSaveDao pendingSaveDao() {
    if (_pendingSaveDao != null) {
      return _pendingSaveDao;
    } else {
      synchronized(this) {
        if(_pendingSaveDao == null) {
          _pendingSaveDao = new PendingSaveDao_Impl(this);
        }
        return _pendingSaveDao;
      }
    }
  }

  // Same double-checked creation for the meal quality DAO.
  @Override
  public MealQualityDao mealQualityDao() {
    if (_mealQualityDao != null) {
      return _mealQualityDao;
    } else {
      synchronized(this) {
        if(_mealQualityDao == null) {
          _mealQualityDao = new MealQualityDao_Impl(this);
        }
        return _mealQualityDao;
      }
    }
  }

  // Same double-checked creation for the tombstone DAO.
  @Override
  public NsTombstoneDao nsTombstoneDao() {
    if (_nsTombstoneDao != null) {
      return _nsTombstoneDao;
    } else {
      synchronized(this) {
        if(_nsTombstoneDao == null) {
          _nsTombstoneDao = new NsTombstoneDao_Impl(this);
        }
        return _nsTombstoneDao;
      }
    }
  }

  // Same double-checked creation for the series cache DAO, the last of the ten accessors.
  @Override
  public SeriesCacheDao seriesCacheDao() {
    if (_seriesCacheDao != null) {
      return _seriesCacheDao;
    } else {
      synchronized(this) {
        if(_seriesCacheDao == null) {
          _seriesCacheDao = new SeriesCacheDao_Impl(this);
        }
        return _seriesCacheDao;
      }
    }
  }
}
