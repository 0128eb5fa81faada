/*
 * Builds the ContentValues for one contents log row: the content, beacon, group and user group it
 * concerns, when it was detected, and the location, accuracy and time lag at that moment. It is a
 * stateless instance shared through INSTANCE.
 */
package mapper;

import android.content.ContentValues;

import entity.ContentsLogEntry;

/** ContentsLogEntry to a ContentsLog row. */
public final class ContentsLogMapper {
	public static final ContentsLogMapper INSTANCE = new ContentsLogMapper();

	private ContentsLogMapper() {
	}

	public ContentValues toContentValues(ContentsLogEntry entry) {
		ContentValues cv = new ContentValues();
		// A new entry (id 0) leaves _id out so SQLite assigns it
		if (entry.getId() != 0) {
			// Any non-zero id is written as given and addresses that row.
			cv.put("_id", entry.getId());
		}
		cv.put("log_category", entry.getLogCategory());
		cv.put("contents_id", entry.getContentsId());
		cv.put("beacon_id", entry.getBeaconId());
		cv.put("group_id", entry.getGroupId());
		cv.put("usergroup_id", entry.getUsergroupId());
		cv.put("detected_time", entry.getDetectedTime());
		cv.put("timezone", entry.getTimezone());
		cv.put("latitude", entry.getLatitude());
		cv.put("longitude", entry.getLongitude());
		cv.put("altitude", entry.getAltitude());
		cv.put("accuracy_horizontal", entry.getAccuracyHorizontal());
		cv.put("accuracy_vertical", entry.getAccuracyVertical());
		cv.put("timelag", entry.getTimelag());
		return cv;
	}
}
