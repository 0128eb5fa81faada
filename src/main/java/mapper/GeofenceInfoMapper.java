/*
 * Builds the ContentValues for one geofence row from its position, address, priority, target
 * beacon and group ids, plus two boolean flags.
 */
package mapper;

import android.content.ContentValues;

import entity.GeofenceInfo;

/** GeofenceInfo to a GeofenceInfo row; the flags are stored as 0/1. */
public final class GeofenceInfoMapper {
	public static final GeofenceInfoMapper instance = new GeofenceInfoMapper();

	private GeofenceInfoMapper() {
	}

	public ContentValues toValues(GeofenceInfo geofence) {
		ContentValues values = new ContentValues();
		// _id is always written from the geofence's id.
		values.put("_id", geofence.getId());
		values.put("name", geofence.getName());
		values.put("latitude", geofence.getLatitude());
		values.put("longitude", geofence.getLongitude());
		values.put("altitude", geofence.getAltitude());
		values.put("address", geofence.getAddress());
		values.put("proximity", geofence.isProximity() ? 1 : 0);
		// Here last_detected is only a flag, unlike the target beacon row, where the same column
		// name holds epoch seconds.
		values.put("last_detected", geofence.isLastDetected() ? 1 : 0);
		values.put("priority", geofence.getPriority());
		values.put("target_beacon", geofence.getTargetBeacon());
		values.put("group_ids", geofence.getGroupIds());
		return values;
	}
}
