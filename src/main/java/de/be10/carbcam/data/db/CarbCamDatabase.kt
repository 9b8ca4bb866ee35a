/*
 * Builds the app's single Room database over eleven entity tables at schema version 13, and holds
 * the hand-written SQL that upgrades older on-disk schemas. Callers reach it only through get,
 * which lazily creates one shared instance under a lock and registers the migrations. When a
 * stored database is opened, Room runs the matching migrations in ascending order until it reaches
 * 13. Each step only adds tables, columns or indexes, so existing rows keep their data.
 */
package de.be10.carbcam.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must rise whenever an entity's columns, keys or indexes change; with exportSchema =
 * false no schema JSON is written, and the empty autoMigrations list leaves every upgrade to the
 * Migration objects below.
 */
@Database(
    entities = [PhotoEntity::class, FeedbackEntity::class, AnalysisCacheEntity::class,
                BgAnalysisEntity::class, BgSeriesEntity::class, CorrSeriesEntity::class,
                SeriesCoverageEntity::class,
                MealEntity::class, MealTemplateEntity::class, PendingSaveEntity::class,
                NsTombstoneEntity::class],
    version = 13,
    autoMigrations = [],
    exportSchema = false,
)
abstract class CarbCamDatabase : RoomDatabase() {
    abstract fun photoDao(): PhotoDao
    abstract fun feedbackDao(): FeedbackDao
    abstract fun analysisCacheDao(): AnalysisCacheDao
    abstract fun bgAnalysisDao(): BgAnalysisDao
    abstract fun mealDao(): MealDao
    abstract fun mealQualityDao(): MealQualityDao
    abstract fun seriesCacheDao(): SeriesCacheDao
    abstract fun mealTemplateDao(): MealTemplateDao
    abstract fun pendingSaveDao(): PendingSaveDao
    abstract fun nsTombstoneDao(): NsTombstoneDao

    companion object {
        @Volatile private var INSTANCE: CarbCamDatabase? = null

        /**
         * v3 → v4: add `entryId` column + index to photos.
         * Existing rows get NULL.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            // After migrating, Room compares the tables with the entity classes, so the SQL in
            // each migration must match those entities' columns, types, nullability and indexes
            // exactly, or opening the database fails.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE photos ADD COLUMN entryId TEXT DEFAULT NULL",
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_photos_entryId ON photos(entryId)",
                )
            }
        }

        /**
         * v4 → v5: add the bg_analysis_cache table. New table, no data
         * change to photos.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS bg_analysis_cache (
                        |    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        |    tsKey INTEGER NOT NULL,
                        |    text TEXT NOT NULL,
                        |    cachedAtMs INTEGER NOT NULL
                        |)""".trimMargin(),
                )
                // The unique index allows at most one cached text per tsKey, so a second insert
                // with the same tsKey conflicts.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_bg_analysis_cache_tsKey ON bg_analysis_cache(tsKey)",
                )
            }
        }

        /**
         * v5 → v6: add the meal_templates table.
         * New table, no data change to photos or bg_analysis_cache.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS meal_templates (
                        |    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        |    name TEXT NOT NULL,
                        |    foodsJson TEXT NOT NULL,
                        |    totalCarbsG INTEGER NOT NULL,
                        |    createdAtMs INTEGER NOT NULL
                        |)""".trimMargin(),
                )
            }
        }

        /**
         * v6 → v7: add the pending_saves table with an index on status.
         * New table, no data change to existing tables.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // status defaults to 'pending' and retryCount to 0 in SQL, so a row inserted
                // without them starts with zero retries; lastError is the only nullable column
                // here.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS pending_saves (
                        |    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        |    createdAtMs INTEGER NOT NULL,
                        |    notes TEXT NOT NULL,
                        |    entryId TEXT NOT NULL,
                        |    status TEXT NOT NULL DEFAULT 'pending',
                        |    retryCount INTEGER NOT NULL DEFAULT 0,
                        |    lastError TEXT,
                        |    queuedAtMs INTEGER NOT NULL
                        |)""".trimMargin(),
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_pending_saves_status ON pending_saves(status)",
                )
            }
        }

        /**
         * v7 → v8: add `repliesJson` column to feedback_history.
         * Nullable TEXT; existing rows get NULL.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // ADD COLUMN without a default leaves the column NULL in every existing row, which
                // fits FeedbackEntity.repliesJson defaulting to null.
                db.execSQL(
                    "ALTER TABLE feedback_history ADD COLUMN repliesJson TEXT",
                )
            }
        }

        /**
         * v8 → v9: add `photoFileNames` column to pending_saves.
         * Nullable TEXT; existing rows get NULL.
         */
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE pending_saves ADD COLUMN photoFileNames TEXT",
                )
            }
        }

        /**
         * v10 → v11: add the ns_tombstones table. New table, additive.
         */
        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The composite key allows one tombstone per (nsUrl, nsId) pair; the same nsId
                // under two URLs gives two rows.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS ns_tombstones (
                        |    nsUrl TEXT NOT NULL,
                        |    nsId TEXT NOT NULL,
                        |    deletedAtMs INTEGER NOT NULL,
                        |    PRIMARY KEY(nsUrl, nsId)
                        |)""".trimMargin(),
                )
            }
        }

        /**
         * v11 → v12: add the meals_cache columns dirty and localDeletedAt.
         * Both additive and NULL by default.
         */
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite adds only one column per ALTER TABLE statement, hence two calls; both
                // columns are nullable, so existing meals get NULL for dirty and localDeletedAt.
                db.execSQL(
                    "ALTER TABLE meals_cache ADD COLUMN dirty INTEGER DEFAULT NULL",
                )
                db.execSQL(
                    "ALTER TABLE meals_cache ADD COLUMN localDeletedAt INTEGER DEFAULT NULL",
                )
            }
        }

        /**
         * v12 → v13: add the bg_series_cache, corr_series_cache and
         * series_coverage tables. Additive.
         */
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each table is keyed by nsUrl plus a second column, so data cached from different
                // server URLs never collides; the same dateMs under two nsUrl values gives two
                // rows.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS bg_series_cache (
                        |    nsUrl TEXT NOT NULL,
                        |    dateMs INTEGER NOT NULL,
                        |    sgv REAL NOT NULL,
                        |    PRIMARY KEY(nsUrl, dateMs)
                        |)""".trimMargin(),
                )
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS corr_series_cache (
                        |    nsUrl TEXT NOT NULL,
                        |    dateMs INTEGER NOT NULL,
                        |    PRIMARY KEY(nsUrl, dateMs)
                        |)""".trimMargin(),
                )
                // Keyed by (nsUrl, kind), so each URL and kind holds exactly one covered range
                // from coveredFromMs to coveredToMs.
                db.execSQL(
                    """CREATE TABLE IF NOT EXISTS series_coverage (
                        |    nsUrl TEXT NOT NULL,
                        |    kind TEXT NOT NULL,
                        |    coveredFromMs INTEGER NOT NULL,
                        |    coveredToMs INTEGER NOT NULL,
                        |    PRIMARY KEY(nsUrl, kind)
                        |)""".trimMargin(),
                )
            }
        }

        /**
         * Double-checked locking: the unsynchronized read returns an existing instance without
         * locking, and the second read inside synchronized stops two threads that both saw null
         * from building two databases. applicationContext keeps the singleton from holding a
         * short-lived context.
         */
        fun get(context: Context): CarbCamDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    CarbCamDatabase::class.java,
                    "carbcam.db",
                )
                    .addMigrations(MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13)
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
