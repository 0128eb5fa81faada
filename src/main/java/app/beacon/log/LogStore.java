/*
 * Stores and reads three SQLite log tables, BeaconLog, ContentsLog and LocationLog, through one
 * process-wide LogStore obtained from getInstance. Every log method holds the lock from
 * AppInitializer.getLock while it opens a writable database from the helper, does its work and, on
 * normal completion, closes that database, so these calls run one at a time. Reads turn each
 * cursor row into an entry object with the private read helpers, newest first by the table's time
 * column. Writes build an entry, turn it into ContentValues with the matching mapper and insert it
 * inside a transaction. The delete and trim methods first select rows at or before a cutoff time
 * and then remove them by _id.
 */
package app.beacon.log;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import entity.LocationLogEntry;
import entity.BeaconLogEntry;
import entity.ContentsLogEntry;

import mapper.BeaconLogMapper;
import mapper.ContentsLogMapper;
import mapper.LocationLogMapper;

import model.BeaconCategory;
import model.LogCategory;
import model.TriggerEvent;

import core.AppInitializer;

/**
 * The constructor is private, so instances come only from Companion.getInstance, which keeps the
 * one it builds in the static field below.
 */
public final class LogStore {
	public static final Companion Companion = new Companion();
	
	/**
	 * Set lazily on the first getInstance call; Companion.getInstance reads it once outside the
	 * lock and once inside it.
	 */
	private static LogStore instance = null;
	
	public static final class Companion {
		private Companion() {}
		
		/**
		 * Double-checked creation: the unsynchronized read returns quickly once an instance
		 * exists, and the second read inside synchronized (this) stops two threads that both saw
		 * null from each building one. The monitor is the single Companion object, so every caller
		 * contends on the same lock.
		 */
		public LogStore getInstance() {
			LogStore store = instance;
			if (store == null) {
				synchronized (this) {
					store = instance;
					if (store == null) {
						store = new LogStore();
						instance = store;
					}
				}
			}
			return store;
		}
	}
	
	/**
	 * Delegates to the Companion, so static callers and Companion callers share one instance.
	 */
	public static LogStore getInstance() {
		return Companion.getInstance();
	}

	/**
	 * Shared AppInitializer whose lock and helper every query and write goes through; it is set
	 * once in the constructor and never reassigned.
	 */
	private AppInitializer database;

	private LogStore() {
		database = AppInitializer.Companion.getInstance();
	}

	/** The column's value, or null where it holds NULL. */
	private static Double getDoubleOrNull(Cursor c, String column) {
		int index = c.getColumnIndexOrThrow(column);
		return c.isNull(index) ? null : c.getDouble(index);
	}

	private static Float getFloatOrNull(Cursor c, String column) {
		// Same isNull-first pattern as getDoubleOrNull, so a NULL float column comes back as null
		// instead of going through getFloat.
		int index = c.getColumnIndexOrThrow(column);
		return c.isNull(index) ? null : c.getFloat(index);
	}

	private static Integer getIntegerOrNull(Cursor c, String column) {
		// Used for rssi, where a NULL column comes back as null instead of going through getInt.
		int index = c.getColumnIndexOrThrow(column);
		return c.isNull(index) ? null : c.getInt(index);
	}

	/**
	 * Columns are looked up by name, so a missing column throws IllegalArgumentException. The
	 * Double, Float and Integer values are null where the column holds NULL.
	 */
	private BeaconLogEntry readBeaconLog(Cursor c) {
		// Reads only the cursor's current row and never moves it, so callers must position the
		// cursor first, as their moveToNext loops do.
		long id = c.getLong(c.getColumnIndexOrThrow("_id"));
		int log_kind = c.getInt(c.getColumnIndexOrThrow("log_kind"));
		int event_kind = c.getInt(c.getColumnIndexOrThrow("event_kind"));
		long date_time = c.getLong(c.getColumnIndexOrThrow("date_time"));
		long beacon_id = c.getLong(c.getColumnIndexOrThrow("beacon_id"));
		int noticed = c.getInt(c.getColumnIndexOrThrow("noticed"));
		Double latitude = getDoubleOrNull(c, "latitude");
		Double longitude = getDoubleOrNull(c, "longitude");
		Float accuracy_horizontal = getFloatOrNull(c, "accuracy_horizontal");
		Float accuracy_vertical = getFloatOrNull(c, "accuracy_vertical");
		long timelag = c.getLong(c.getColumnIndexOrThrow("timelag"));
		String uuid = c.getString(c.getColumnIndexOrThrow("uuid"));
		int major = c.getInt(c.getColumnIndexOrThrow("major"));
		int minor = c.getInt(c.getColumnIndexOrThrow("minor"));
		String address = c.getString(c.getColumnIndexOrThrow("address"));
		Double altitude = getDoubleOrNull(c, "altitude");
		String timezone = c.getString(c.getColumnIndexOrThrow("timezone"));
		Integer rssi = getIntegerOrNull(c, "rssi");
		String group_ids = c.getString(c.getColumnIndexOrThrow("group_ids"));
		String debug = c.getString(c.getColumnIndexOrThrow("debug"));
		long wildcard_beacon_id = c.getLong(c.getColumnIndexOrThrow("wildcard_beacon_id"));
		float detected_distance = c.getFloat(c.getColumnIndexOrThrow("detected_distance"));

		// Arguments are passed by position, so their order must match the BeaconLogEntry
		// constructor; swapping two of the same type, such as major and minor, would still compile
		// but store each value in the other's field.
		return new BeaconLogEntry(
		id,
		log_kind,
		event_kind,
		date_time,
		beacon_id,
		noticed,
			latitude,
			longitude,
			accuracy_horizontal,
			accuracy_vertical,
		timelag,
		uuid,
		major,
		minor,
		address,
			altitude,
		timezone,
			rssi,
		group_ids,
		debug,
		wildcard_beacon_id,
		detected_distance);
	}

	/**
	 * Columns are looked up by name, so a missing column throws IllegalArgumentException. The
	 * boxed coordinate and accuracy values are null where the column holds NULL.
	 */
	private ContentsLogEntry readContentsLog(Cursor c) {
		// Like readBeaconLog, this reads the current row only and relies on the caller's
		// moveToNext loop.
		long id = c.getLong(c.getColumnIndexOrThrow("_id"));
		int log_category = c.getInt(c.getColumnIndexOrThrow("log_category"));
		long contents_id = c.getLong(c.getColumnIndexOrThrow("contents_id"));
		long beacon_id = c.getLong(c.getColumnIndexOrThrow("beacon_id"));
		long group_id = c.getLong(c.getColumnIndexOrThrow("group_id"));
		long usergroup_id = c.getLong(c.getColumnIndexOrThrow("usergroup_id"));
		long detected_time = c.getLong(c.getColumnIndexOrThrow("detected_time"));
		String timezone = c.getString(c.getColumnIndexOrThrow("timezone"));
		Double latitude = getDoubleOrNull(c, "latitude");
		Double longitude = getDoubleOrNull(c, "longitude");
		Double altitude = getDoubleOrNull(c, "altitude");
		Float accuracy_horizontal = getFloatOrNull(c, "accuracy_horizontal");
		Float accuracy_vertical = getFloatOrNull(c, "accuracy_vertical");
		long timelag = c.getLong(c.getColumnIndexOrThrow("timelag"));
		

		// Positional as in readBeaconLog; the five boxed location values sit between timezone and
		// timelag.
		return new ContentsLogEntry(
		id,
		log_category,
		contents_id,
		beacon_id,
		group_id,
		usergroup_id,
		detected_time,
		timezone,
			latitude,
			longitude,
			altitude,
			accuracy_horizontal,
			accuracy_vertical,
		timelag);
	}

	/**
	 * Unlike the other two readers, every coordinate and accuracy here is read with a primitive
	 * getter, so no field of the returned entry is null for these columns.
	 */
	private LocationLogEntry readLocationLog(Cursor c) {
		long id = c.getLong(c.getColumnIndexOrThrow("_id"));
		int event_kind = c.getInt(c.getColumnIndexOrThrow("event_kind"));
		double latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
		double longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
		double altitude = c.getDouble(c.getColumnIndexOrThrow("altitude"));
		float acch = c.getFloat(c.getColumnIndexOrThrow("acch"));
		float acca = c.getFloat(c.getColumnIndexOrThrow("acca"));
		long location_date = c.getLong(c.getColumnIndexOrThrow("location_date"));
		long local_time = c.getLong(c.getColumnIndexOrThrow("local_time"));
		String timezone = c.getString(c.getColumnIndexOrThrow("timezone"));
		String debug = c.getString(c.getColumnIndexOrThrow("debug"));

		return new LocationLogEntry(
		id,
		event_kind,
			latitude,
			longitude,
			altitude,
			acch,
			acca,
		location_date,
		local_time,
		timezone,
		debug);
	}

	
	public void deleteBeaconLogs(long limit_time) {
		// The rows to remove are chosen by getBeaconLogs under its own hold of the lock, newest
		// first and capped at 100000. When more rows than that are at or before limit_time, the
		// oldest stay until a later call; for example, 100005 matching rows leave the 5 oldest.
		List<BeaconLogEntry> list = getBeaconLogs(limit_time, 100000L);
		
		synchronized (AppInitializer.getLock(database)) {

			SQLiteDatabase db = AppInitializer.getHelper(database).getWritableDatabase();
				
			// All deletes share one transaction, so if one throws, endTransaction runs without
			// setTransactionSuccessful and every deletion made by this call is rolled back.
			db.beginTransaction();
			try {
				for (BeaconLogEntry entry : list) {
					// Deleting by _id touches only the rows read above; a row inserted with an
					// older date_time between the two lock holds is kept.
					db.delete("BeaconLog", "_id = ?", new String[]{String.valueOf(entry.getId())});
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			// The close happens inside the synchronized block, so no other call on this lock opens
			// the database while it is being closed.
			db.close();
		}
	}
	
	public void deleteContentsLogs(long limit_time) {
		// Same two-step removal as deleteBeaconLogs, with rows chosen by detected_time through
		// getContentsLogs and the same 100000 cap.
		List<ContentsLogEntry> list = getContentsLogs(limit_time, 100000L);

		synchronized (AppInitializer.getLock(database)) {

			SQLiteDatabase db = AppInitializer.getHelper(database).getWritableDatabase();
				
			db.beginTransaction();
			try {
				for (ContentsLogEntry entry : list) {
					db.delete("ContentsLog", "_id = ?", new String[]{String.valueOf(entry.getId())});
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}
	
	public void deleteLocationLogs(long limit_time) {
		// Same two-step removal as deleteBeaconLogs, with rows chosen by location_date through
		// getLocationLogs.
		List<LocationLogEntry> list = getLocationLogs(limit_time, 100000L);

		synchronized (AppInitializer.getLock(database)) {

			SQLiteDatabase db = AppInitializer.getHelper(database).getWritableDatabase();
				
			db.beginTransaction();
			try {
				for (LocationLogEntry entry : list) {
					db.delete("LocationLog", "_id = ?", new String[]{String.valueOf(entry.getId())});
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}
	
	
	public List<BeaconLogEntry> getBeaconLogs(long limit_time, long size) {
		// A zero or negative size returns an empty list without opening the database; without this
		// guard a negative LIMIT would reach SQLite, which treats it as no limit.
		if (size <= 0) return new ArrayList<BeaconLogEntry>();
		List<BeaconLogEntry> list = new ArrayList<BeaconLogEntry>();

		synchronized (AppInitializer.getLock(database)) {
		
		// The writable database is opened even for this read, under the same lock as the writes.
		SQLiteDatabase db = AppInitializer.getHelper(database).getWritableDatabase();

		// limit_time is bound as a parameter, while size, already checked as positive, is appended
		// as a number. Example: rows with date_time 10, 20, 30 and 40, limit_time 35 and size 2
		// give the entries for 30 and 20, in that order.
		Cursor c = db.rawQuery("SELECT * FROM BeaconLog WHERE date_time <= ? ORDER BY date_time DESC LIMIT "+size, new String[]{String.valueOf(limit_time)});
		
		while (c.moveToNext()) {
			list.add(readBeaconLog(c));
		}
		c.close();

		db.close();
		}
		return list;
	}
	
	// Returns the newest `size` logs up to limit_time and deletes the older ones
	public List<BeaconLogEntry> trimBeaconLogs(long limit_time, long size) {
		List<BeaconLogEntry> list = new ArrayList<BeaconLogEntry>();
		synchronized (AppInitializer.getLock(database)) {

			SQLiteDatabase db = AppInitializer.getHelper(database).getWritableDatabase();

			// There is no LIMIT here: every row at or before limit_time is read so that the ones
			// past the first size can be deleted, and rows newer than limit_time are neither
			// returned nor deleted.
			Cursor c = db.rawQuery("SELECT * FROM BeaconLog WHERE date_time <= ? ORDER BY date_time DESC", new String[]{String.valueOf(limit_time)});
			
			// p counts rows in newest-first order, and positions 0 to size-1 are kept. Example:
			// rows at 40, 30 and 20 with size 2 return 40 and 30 and delete 20; with size 0 or
			// less every matching row is deleted and an empty list comes back.
			for (int p = 0; c.moveToNext(); p++) {
				BeaconLogEntry e = readBeaconLog(c);
				if (p < size) {
					list.add(e);
				}else{
					// Unlike deleteBeaconLogs, these deletes are not wrapped in a transaction, so
					// each takes effect as it runs.
					db.delete("BeaconLog", "_id = ?", new String[]{String.valueOf(e.getId())});
				}
			}
			c.close();

			db.close();
		}
		return list;
	}
	
	
	
	public List<ContentsLogEntry> getContentsLogs(long limit_time, long size) {
		if (size <= 0) return new ArrayList<ContentsLogEntry>();
		List<ContentsLogEntry> list = new ArrayList<ContentsLogEntry>();
		synchronized (AppInitializer.getLock(database)) {

			SQLiteDatabase db = AppInitializer.getHelper(database).getWritableDatabase();

			// Same as getBeaconLogs, but the cutoff and the newest-first order use detected_time.
			Cursor c = db.rawQuery("SELECT * FROM ContentsLog WHERE detected_time <= ? ORDER BY detected_time DESC LIMIT "+size, new String[]{String.valueOf(limit_time)});
			
			while (c.moveToNext()) {
				list.add(readContentsLog(c));
			}
			c.close();

			db.close();
		}
		return list;
	}
	
	// Returns the newest `size` logs up to limit_time and deletes the older ones
	public List<ContentsLogEntry> trimContentsLogs(long limit_time, long size) {
		List<ContentsLogEntry> list = new ArrayList<ContentsLogEntry>();
		synchronized (AppInitializer.getLock(database)) {

			SQLiteDatabase db = AppInitializer.getHelper(database).getWritableDatabase();

			// Same trim as trimBeaconLogs on detected_time; a size of 0 or less deletes every row
			// at or before limit_time.
			Cursor c = db.rawQuery("SELECT * FROM ContentsLog WHERE detected_time <= ? ORDER BY detected_time DESC", new String[]{String.valueOf(limit_time)});
			
			for (int p = 0; c.moveToNext(); p++) {
				ContentsLogEntry e = readContentsLog(c);
				if (p < size) {
					list.add(e);
				}else{
					db.delete("ContentsLog", "_id = ?", new String[]{String.valueOf(e.getId())});
				}
			}
			c.close();

			db.close();
		}
		return list;
	}
	
	
	
	public List<LocationLogEntry> getLocationLogs(long limit_time, long size) {
		if (size <= 0) return new ArrayList<LocationLogEntry>();
		List<LocationLogEntry> list = new ArrayList<LocationLogEntry>();
		synchronized (AppInitializer.getLock(database)) {

			SQLiteDatabase db = AppInitializer.getHelper(database).getWritableDatabase();

			// Same as getBeaconLogs, but the cutoff and the newest-first order use location_date.
			Cursor c = db.rawQuery("SELECT * FROM LocationLog WHERE location_date <= ? ORDER BY location_date DESC LIMIT "+size, new String[]{String.valueOf(limit_time)});
			
			while (c.moveToNext()) {
				list.add(readLocationLog(c));
			}
			c.close();

			db.close();
		}
		return list;
	}
	
	// Returns the newest `size` logs up to limit_time and deletes the older ones
	public List<LocationLogEntry> trimLocationLogs(long limit_time, long size) {
		List<LocationLogEntry> list = new ArrayList<LocationLogEntry>();
		synchronized (AppInitializer.getLock(database)) {

			SQLiteDatabase db = AppInitializer.getHelper(database).getWritableDatabase();

			// Same trim as trimBeaconLogs on location_date; rows beyond the first size are deleted
			// one by one while the cursor is read.
			Cursor c = db.rawQuery("SELECT * FROM LocationLog WHERE location_date <= ? ORDER BY location_date DESC", new String[]{String.valueOf(limit_time)});
			
			for (int p = 0; c.moveToNext(); p++) {
				LocationLogEntry e = readLocationLog(c);
				if (p < size) {
					list.add(e);
				}else{
					db.delete("LocationLog", "_id = ?", new String[]{String.valueOf(e.getId())});
				}
			}
			c.close();

			db.close();
		}
		return list;
	}
	
	/**
	 * ビーコンイベント受信時のログ保管
	 */
	public void insertBeaconEvent(BeaconCategory category, TriggerEvent beaconEvent, long dateTime, long beaconId, String address, int noticed,
									  Double latitude, Double longitude, Double altitude, Float accuhorizontal, Float accuvertical, long timelag,
									  Integer rssi, String nearest_group_ids, long wildcard_beacon_id, float detected_distance) {
		synchronized (AppInitializer.getLock(database)) {

			SQLiteDatabase db = AppInitializer.getHelper(database).getWritableDatabase();
			// If building the entry, mapping it or insertOrThrow throws, setTransactionSuccessful
			// is skipped, endTransaction rolls the insert back and the exception reaches the
			// caller.
			db.beginTransaction();
			try {
				// mask 604161: id, uuid, major, minor, timezone and debug take the entry's defaults
				BeaconLogEntry entry = new BeaconLogEntry(0L, category.getValue(), beaconEvent.getValue(), dateTime, beaconId, noticed,
																   latitude, longitude, accuhorizontal, accuvertical, timelag,
																   null, 0, 0, address, altitude,
																   null, rssi, nearest_group_ids, null, wildcard_beacon_id, detected_distance,
																   604161, null);
				// category and beaconEvent are stored by their getValue codes, in the log_kind and
				// event_kind positions.
				ContentValues cv = BeaconLogMapper.INSTANCE.toContentValues(entry);
				db.insertOrThrow("BeaconLog", null, cv);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();

		}
	}
	
	/**
	 * コンテンツ受信時のログ保管
	 */
	public void insertContentsLog(LogCategory logCategory, long contentsId, long beaconId, long groupId,
									  long usergroupId, long detectedTime,
									  Double latitude, Double longitude, Double altitude, Float accuhorizontal, Float accuvertical, long timelag){



		// 同じコンテンツ重複取得検査
		// コンテンツ＋ビーコン＋グループ＋ユーザーグループ＋１分間は同じコンテンツが取得された状態を取りたくない
		Calendar calendar = Calendar.getInstance();
		// The duplicate window reaches one minute back from the current clock, not from
		// detectedTime.
		calendar.add(Calendar.MINUTE, -1);
		// Dividing by 1000 makes the cutoff seconds, so detected_time is compared as seconds.
		// Example: a clock of 1,000,060,000 ms becomes 1,000,000,000 ms after the minute is
		// removed, giving a cutoff of 1,000,000.
		long timestamp_beforeMinute = calendar.getTimeInMillis() / 1000;

		// 重複してるかチェック
		synchronized (AppInitializer.getLock(database)) {
			SQLiteDatabase db = AppInitializer.getHelper(database).getWritableDatabase();

			// A row counts as a duplicate only when contents, beacon, group, usergroup and log
			// category all match and its detected_time is at or after the cutoff; a different
			// value in any one of them lets the insert go ahead.
			Cursor c = db.query(
				"ContentsLog", null,
				"contents_id = ?" +
					" AND beacon_id = ?" +
					" AND group_id = ?" +
					" AND usergroup_id = ?" +
					" AND log_category = ?" +
					" AND detected_time >= ?",
				new String[]{String.valueOf(contentsId), String.valueOf(beaconId), String.valueOf(groupId),
								String.valueOf(usergroupId), String.valueOf(logCategory.getValue()),
								String.valueOf(timestamp_beforeMinute)
				},
				null, null, null);

			// Only the number of matches is used; the selected columns are never read.
			int count = c.getCount();
			c.close();
			// If a matching row from the last minute exists, the call closes the database and
			// returns here, and nothing is inserted.
			if (count > 0) {
				db.close();
				return;
			}

				db.beginTransaction();
				try {
					// mask 129: id and timezone take the entry's defaults
					ContentsLogEntry entry = new ContentsLogEntry(0L, logCategory.getValue(), contentsId, beaconId, groupId, usergroupId,
																		  detectedTime, null, latitude, longitude, altitude, accuhorizontal, accuvertical, timelag,
																		  129, null);
					ContentValues cv = ContentsLogMapper.INSTANCE.toContentValues(entry);
					// This insert runs under the same lock hold as the duplicate check above it,
					// so no other insert comes between them.
					db.insertOrThrow("ContentsLog", null, cv);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				db.close();

			}
	}

	
	
	/**
	 * ビーコンイベント受信時のログ保管（UUID方式）
	 */
	public void insertBeaconLogWithUuid(BeaconCategory category, TriggerEvent beaconEvent, long dateTime, String uuid,
													int major, int minor, String address, Double latitude, Double longitude, Double altitude,
													Float accuhorizontal, Float accuvertical, long timelag,
													Integer rssi, float detected_distance) {
		synchronized (AppInitializer.getLock(database)) {

			SQLiteDatabase db = AppInitializer.getHelper(database).getWritableDatabase();
			db.beginTransaction();
			try {
				// mask 1900593: id, beacon_id, noticed, timezone, group_ids, debug and wildcard_beacon_id take the entry's defaults
				BeaconLogEntry entry = new BeaconLogEntry(0L, category.getValue(), beaconEvent.getValue(), dateTime, 0L, 0,
																   latitude, longitude, accuhorizontal, accuvertical, timelag,
																   uuid, major, minor, address, altitude,
																   null, rssi, null, null, 0L, detected_distance,
																   1900593, null);
				// Here the beacon is identified by uuid, major and minor instead of a beacon_id,
				// and the group ids are passed as null, unlike insertBeaconEvent.
				ContentValues cv = BeaconLogMapper.INSTANCE.toContentValues(entry);
				db.insertOrThrow("BeaconLog", null, cv);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();

		}
	}
	

	/**
	 * ビーコン内アプリ毎グループ範囲ログ
	 */
	public void insertBeaconLogInGroup(BeaconCategory category, TriggerEvent beaconEvent, long dateTime, long beaconId, int noticed,
										   double latitude, double longitude, double altitude, float acch, float acca, long timelag,
										   String nearest_group_ids) {
		synchronized (AppInitializer.getLock(database)) {

			SQLiteDatabase db = AppInitializer.getHelper(database).getWritableDatabase();
			db.beginTransaction();
			try {
				// mask 3897345: id, uuid, major, minor, address, timezone, rssi, debug, wildcard_beacon_id and detected_distance take the entry's defaults
				BeaconLogEntry entry = new BeaconLogEntry(0L, category.getValue(), beaconEvent.getValue(), dateTime, beaconId, noticed,
																   latitude, longitude, acch, acca, timelag,
																   null, 0, 0, null, altitude,
																   null, null, nearest_group_ids, null, 0L, 0.0F,
																   3897345, null);
				// Coordinates, altitude and accuracies arrive as primitives, so unlike
				// insertBeaconEvent this path cannot pass null for them.
				ContentValues cv = BeaconLogMapper.INSTANCE.toContentValues(entry);
				db.insertOrThrow("BeaconLog", null, cv);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();

		}
	}
	
	/**
	 * ロケーションログ
	 */
	public void insertLocationLog(double latitude, double longitude, double altitude, float accuhorizontal, float accuvertical, long location_date, long local_time, String debug) {
		synchronized (AppInitializer.getLock(database)) {

			SQLiteDatabase db = AppInitializer.getHelper(database).getWritableDatabase();
			db.beginTransaction();
			try {
				// mask 513: id and timezone take the entry's defaults
				LocationLogEntry entry = new LocationLogEntry(0L, 0, latitude, longitude, altitude, accuhorizontal, accuvertical, location_date, local_time, null, debug, 513, null);
				// This method always passes 0 for event_kind, and location_date and local_time are
				// stored as given, with no conversion.
				ContentValues cv = LocationLogMapper.INSTANCE.toContentValues(entry);
				db.insertOrThrow("LocationLog", null, cv);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();

		}
	}
	

	public void insertErrorBeaconLog(BeaconCategory category, TriggerEvent beaconEvent, long dateTime, String errorMessage) {

		synchronized (AppInitializer.getLock(database)) {

			SQLiteDatabase db = AppInitializer.getHelper(database).getWritableDatabase();
			db.beginTransaction();
			try {
				// mask 3670001: every column except log_kind, event_kind, date_time and debug takes the entry's defaults
				BeaconLogEntry entry = new BeaconLogEntry(0L, category.getValue(), beaconEvent.getValue(), dateTime, 0L, 0,
																   null, null, null, null, 0L,
																   null, 0, 0, null, null,
																   null, null, null, errorMessage, 0L, 0.0F,
																   3670001, null);
				// Only the category, event, time and errorMessage come from the caller; the
				// message takes the debug position, and the coordinates, altitude and accuracies
				// are passed as null.
				ContentValues cv = BeaconLogMapper.INSTANCE.toContentValues(entry);
				db.insertOrThrow("BeaconLog", null, cv);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();

		}
	}

}
