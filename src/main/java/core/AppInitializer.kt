/*
 * Creates the SDK's single SQLite database helper once per process and keeps the application
 * context in AppContext for other code. initialize must run first: it builds the instance, and
 * only the call that built it starts ProcessErrorMonitor. Database users get the helper and the
 * lock object through the static getHelper and getLock, and onCreate lays out the tables the first
 * time the file is opened.
 */
package core

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.monitor.ProcessErrorMonitor

/**
 * Owns the SDK database. GeoDao and LogStore hold [getLock] while they open, use and close the
 * database that [getHelper] gives.
 */
class AppInitializer private constructor(context: Context) {
    /**
     * Being private and reached only through getLock, this lock cannot be confused with a lock on
     * the instance itself.
     */
    private val lock = Any()

    /**
     * The helper holds the application context passed from initialize; SQLiteOpenHelper opens or
     * creates beacon.db lazily, on the first getWritableDatabase or getReadableDatabase call.
     */
    private val helper: SQLiteOpenHelper = object : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            // onCreate runs only when the file does not exist yet, and creates nine tables. The
            // three log tables use AUTOINCREMENT, so deleted row ids are never reused; the other
            // six use a plain INTEGER PRIMARY KEY, which is the rowid and can be supplied on
            // insert.
            db.execSQL(
                "CREATE TABLE BeaconLog (_id INTEGER PRIMARY KEY AUTOINCREMENT, log_kind INTEGER, event_kind INTEGER," +
                    " date_time INTEGER, beacon_id INTEGER, noticed INTEGER, latitude REAL, longitude REAL," +
                    " accuracy_horizontal REAL, accuracy_vertical REAL, timelag INTEGER, uuid TEXT, major INTEGER," +
                    " minor INTEGER, address TEXT, altitude REAL, timezone TEXT, rssi INTEGER, group_ids TEXT, debug TEXT," +
                    " wildcard_beacon_id INTEGER, detected_distance REAL)"
            )
            db.execSQL(
                "CREATE TABLE ContentsLog (_id INTEGER PRIMARY KEY AUTOINCREMENT, log_category INTEGER, contents_id INTEGER," +
                    " beacon_id INTEGER, group_id INTEGER, usergroup_id INTEGER, detected_time INTEGER, timezone TEXT," +
                    " latitude REAL, longitude REAL, altitude REAL, accuracy_horizontal REAL, accuracy_vertical REAL," +
                    " timelag INTEGER)"
            )
            db.execSQL(
                "CREATE TABLE LocationLog (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_kind INTEGER, latitude REAL," +
                    " longitude REAL, altitude REAL, acch REAL, acca REAL, location_date INTEGER, local_time INTEGER," +
                    " timezone TEXT, debug TEXT)"
            )
            db.execSQL(
                "CREATE TABLE BeaconGroup (_id INTEGER PRIMARY KEY, name TEXT, type TEXT, extra_info TEXT," +
                    " content_id_list TEXT, usergroup_id_list TEXT)"
            )
            db.execSQL(
                "CREATE TABLE UserGroup (_id INTEGER PRIMARY KEY, name TEXT, extra_info TEXT, group_id INTEGER," +
                    " content_id_list TEXT)"
            )
            db.execSQL(
                "CREATE TABLE Contents (_id INTEGER PRIMARY KEY, content_url TEXT, content_rich_url TEXT," +
                    " content_image_url TEXT, content_title TEXT, content_message TEXT, content_thumbnail_rect TEXT," +
                    " content_popup_interval INTEGER, content_popup_event INTEGER, content_pub_from TEXT, content_pub_to TEXT)"
            )
            db.execSQL(
                "CREATE TABLE ContentSendSetting (_id INTEGER PRIMARY KEY, contents_id INTEGER, popup_day TEXT," +
                    " popup_start_time TEXT, popup_end_time TEXT, is_nopop_natlholiday INTEGER, nopop_date TEXT)"
            )
            db.execSQL(
                "CREATE TABLE GeofenceInfo (_id INTEGER PRIMARY KEY, name TEXT, latitude REAL, longitude REAL, altitude REAL," +
                    " address REAL, proximity INTEGER, last_detected INTEGER, priority INTEGER, target_beacon INTEGER," +
                    " group_ids TEXT)"
            )
            db.execSQL(
                "CREATE TABLE TargetBeaconInfo (_id INTEGER PRIMARY KEY, wildcard_id INTEGER, name TEXT, uuid TEXT," +
                    " major INTEGER, minor INTEGER, latitude REAL, longitude REAL, altitude REAL, address TEXT," +
                    " proximity INTEGER, last_detected INTEGER, priority INTEGER, target_beacon INTEGER," +
                    " content_popup_ng INTEGER, group_ids TEXT, attributes_json TEXT, wildcard_detected INTEGER)"
            )
        }

        // Existing installs never rerun onCreate, so a schema change needs DB_VERSION raised and
        // migration steps written here.
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Version 1 is the only schema, so there is never an older one to migrate.
        }
    }

    companion object {
        private const val DB_NAME = "beacon.db"
        /**
         * SQLiteOpenHelper compares this with the version stored in the file to decide whether
         * onUpgrade runs.
         */
        private const val DB_VERSION = 1

        @Volatile
        private var instance: AppInitializer? = null

        /** The instance made by [initialize]; calling this before it is a programming error. */
        fun getInstance(): AppInitializer =
            instance ?: throw IllegalStateException("AppInitializer.initialize has not been called")

        /** Only the first call does anything: later calls keep the first context. */
        fun initialize(context: Context) {
            // The unlocked check lets later calls return cheaply; the second check under the lock
            // stops two racing first calls from both creating an instance.
            if (instance != null) return
            synchronized(this) {
                if (instance != null) return
                // Only the application context is kept, so neither AppContext nor the helper holds
                // on to an activity passed in.
                val appContext = context.applicationContext
                AppContext.setContext(appContext)
                instance = AppInitializer(appContext)
            }
            // Only the call that created the instance gets here, because both earlier checks
            // return, so the monitor starts once.
            ProcessErrorMonitor.start()
        }

        @JvmStatic
        fun getLock(db: AppInitializer): Any = db.lock

        @JvmStatic
        fun getHelper(db: AppInitializer): SQLiteOpenHelper = db.helper
    }
}
