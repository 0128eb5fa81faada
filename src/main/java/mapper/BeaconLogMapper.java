/*
 * Builds the ContentValues for one beacon log row from a log entry, through a stateless instance
 * that callers share as INSTANCE. Every column except _id is copied unconditionally under its own
 * name, so the entry alone decides the row's contents, including location, signal, group and
 * wildcard fields.
 */
package mapper;

import android.content.ContentValues;

import entity.BeaconLogEntry;

/** BeaconLogEntry to a BeaconLog row. */
public final class BeaconLogMapper {
	public static final BeaconLogMapper INSTANCE = new BeaconLogMapper();

	private BeaconLogMapper() {
	}

	public ContentValues toContentValues(BeaconLogEntry entry) {
		ContentValues cv = new ContentValues();
		// A new entry (id 0) leaves _id out so SQLite assigns it
		if (entry.getId() != 0) {
			// Any non-zero id, negative ones included, is written and so addresses that exact row.
			cv.put("_id", entry.getId());
		}
		cv.put("log_kind", entry.getLogKind());
		cv.put("event_kind", entry.getEventKind());
		cv.put("date_time", entry.getDateTime());
		cv.put("beacon_id", entry.getBeaconId());
		cv.put("noticed", entry.getNoticed());
		cv.put("latitude", entry.getLatitude());
		cv.put("longitude", entry.getLongitude());
		cv.put("accuracy_horizontal", entry.getAccuracyHorizontal());
		cv.put("accuracy_vertical", entry.getAccuracyVertical());
		cv.put("timelag", entry.getTimelag());
		cv.put("uuid", entry.getUuid());
		cv.put("major", entry.getMajor());
		cv.put("minor", entry.getMinor());
		cv.put("address", entry.getAddress());
		cv.put("altitude", entry.getAltitude());
		cv.put("timezone", entry.getTimezone());
		cv.put("rssi", entry.getRssi());
		cv.put("group_ids", entry.getGroupIds());
		cv.put("debug", entry.getDebug());
		cv.put("wildcard_beacon_id", entry.getWildcardBeaconId());
		cv.put("detected_distance", entry.getDetectedDistance());
		return cv;
	}
}
