/*
 * Builds the ContentValues for one location log row: the event kind, the position with its two
 * accuracy values, the measurement date, local time, timezone and a debug field.
 */
package mapper;

import android.content.ContentValues;

import entity.LocationLogEntry;

/** LocationLogEntry to a LocationLog row. */
public final class LocationLogMapper {
	public static final LocationLogMapper INSTANCE = new LocationLogMapper();

	private LocationLogMapper() {
	}

	public ContentValues toContentValues(LocationLogEntry entry) {
		ContentValues cv = new ContentValues();
		// A new entry (id 0) leaves _id out so SQLite assigns it
		if (entry.getId() != 0) {
			// A non-zero id is written as given and so addresses that row.
			cv.put("_id", entry.getId());
		}
		cv.put("event_kind", entry.getEventKind());
		cv.put("latitude", entry.getLatitude());
		cv.put("longitude", entry.getLongitude());
		cv.put("altitude", entry.getAltitude());
		cv.put("acch", entry.getAcch());
		cv.put("acca", entry.getAcca());
		cv.put("location_date", entry.getLocationDate());
		cv.put("local_time", entry.getLocalTime());
		cv.put("timezone", entry.getTimezone());
		cv.put("debug", entry.getDebug());
		return cv;
	}
}
