/*
 * Models one geofence as a mutable object: position, name, proximity and last-detected flags,
 * priority, target beacon, a raw group-id string and the list of beacon groups. The group-id
 * string and the beaconGroups list are stored independently, so changing one through setGroupIds
 * leaves the other untouched. The masked constructor fills zeros, false, empty strings and a new
 * empty list for selected arguments.
 */
package entity;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** A geofence with its trigger flags and the beacon groups its group ids resolve to. */
public final class GeofenceInfo {
	private long id;
	private String name;
	/**
	 * The constructor takes longitude before latitude, the reverse of GeofenceInput's field order,
	 * so argument positions must be matched by name.
	 */
	private double longitude;
	private double latitude;
	private double altitude;
	/**
	 * Numeric, matching GeofenceInput.address; defaults to 0.0.
	 */
	private double address;
	private boolean proximity;
	private boolean lastDetected;
	private long priority;
	private long targetBeacon;
	/**
	 * Kept as one unsplit string; nothing here parses it into ids.
	 */
	private String groupIds;
	/**
	 * Final and returned by reference without copying, so callers fill or edit it in place.
	 */
	private final List<BeaconGroup> beaconGroups;

	public GeofenceInfo(long id, String name, double longitude, double latitude, double altitude, double address, boolean proximity,
			boolean lastDetected, long priority, long targetBeacon, String groupIds, List<BeaconGroup> beaconGroups) {
		this.id = id;
		this.name = name;
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.address = address;
		this.proximity = proximity;
		this.lastDetected = lastDetected;
		this.priority = priority;
		this.targetBeacon = targetBeacon;
		this.groupIds = groupIds;
		// Stores the list object itself, so a null list stays null and getBeaconGroups then
		// returns null.
		this.beaconGroups = beaconGroups;
	}

	// Arguments whose bit is set in mask take the defaults
	public GeofenceInfo(long id, String name, double longitude, double latitude, double altitude, double address, boolean proximity,
			boolean lastDetected, long priority, long targetBeacon, String groupIds, List<BeaconGroup> beaconGroups,
			int mask, DefaultConstructorMarker marker) {
		// Bits run from 1 for id to 2048 for beaconGroups. Mask 64 | 128 = 192 forces proximity
		// and lastDetected to false, whatever was passed.
		this((mask & 1) != 0 ? 0L : id,
				(mask & 2) != 0 ? "" : name,
				(mask & 4) != 0 ? 0.0 : longitude,
				(mask & 8) != 0 ? 0.0 : latitude,
				(mask & 16) != 0 ? 0.0 : altitude,
				(mask & 32) != 0 ? 0.0 : address,
				(mask & 64) != 0 ? false : proximity,
				(mask & 128) != 0 ? false : lastDetected,
				(mask & 256) != 0 ? 0L : priority,
				(mask & 512) != 0 ? 0L : targetBeacon,
				(mask & 1024) != 0 ? "" : groupIds,
				(mask & 2048) != 0 ? new ArrayList<>() : beaconGroups);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public double getAddress() {
		return address;
	}

	public void setAddress(double address) {
		this.address = address;
	}

	public boolean isProximity() {
		return proximity;
	}

	public void setProximity(boolean proximity) {
		this.proximity = proximity;
	}

	public boolean isLastDetected() {
		return lastDetected;
	}

	public void setLastDetected(boolean lastDetected) {
		this.lastDetected = lastDetected;
	}

	public long getPriority() {
		return priority;
	}

	public void setPriority(long priority) {
		this.priority = priority;
	}

	public long getTargetBeacon() {
		return targetBeacon;
	}

	public void setTargetBeacon(long targetBeacon) {
		this.targetBeacon = targetBeacon;
	}

	public String getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(String groupIds) {
		this.groupIds = groupIds;
	}

	public List<BeaconGroup> getBeaconGroups() {
		return beaconGroups;
	}
}
