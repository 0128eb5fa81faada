/*
 * Builds the ContentValues for one monitored beacon row: its identity (uuid, major, minor,
 * address, wildcard id), position, priority, popup setting, group ids, attributes JSON and
 * detection state.
 */
package mapper;

import android.content.ContentValues;

import entity.TargetBeaconInfo;

/** TargetBeaconInfo to a TargetBeaconInfo row. */
public final class TargetBeaconInfoMapper {
	public static final TargetBeaconInfoMapper instance = new TargetBeaconInfoMapper();

	private TargetBeaconInfoMapper() {
	}

	public ContentValues toValues(TargetBeaconInfo beacon) {
		ContentValues values = new ContentValues();
		values.put("_id", beacon.getId());
		values.put("wildcard_id", beacon.getWildcardId());
		values.put("name", beacon.getName());
		values.put("uuid", beacon.getUuid());
		values.put("major", beacon.getMajor());
		values.put("minor", beacon.getMinor());
		values.put("latitude", beacon.getLatitude());
		values.put("longitude", beacon.getLongitude());
		values.put("altitude", beacon.getAltitude());
		values.put("address", beacon.getAddress());
		values.put("proximity", beacon.getProximity());
		// Epoch seconds, as GeoDao reads and compares it; never detected is NULL
		if (beacon.getLastDetected() != null) {
			// getTime() is in milliseconds, so 1234567 ms stores 1234; integer division drops the
			// remainder.
			values.put("last_detected", beacon.getLastDetected().getTime() / 1000);
		} else {
			values.putNull("last_detected");
		}
		values.put("priority", beacon.getPriority());
		values.put("target_beacon", beacon.getTargetBeacon());
		values.put("content_popup_ng", beacon.getPopupNg());
		values.put("group_ids", beacon.getGroupIds());
		// Stored as the raw string; BeaconScanner parses it into a key/value map when the beacon
		// enters.
		values.put("attributes_json", beacon.getAttributesJson());
		// True stores 1 and false stores 0.
		values.put("wildcard_detected", beacon.isWildcardDetected() ? 1 : 0);
		return values;
	}
}
