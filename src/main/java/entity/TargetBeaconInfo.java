/*
 * Describes one monitored beacon as a mutable object: identity (ids, uuid, major, minor, address),
 * position, display and priority settings, detection state, attribute JSON and the resolved beacon
 * groups. Most fields carry the same names and types as BeaconInput, while lastDetected, groups
 * and wildcardDetected exist only here. Every scalar has a setter, and the groups list is fixed
 * per instance and changed in place. The masked constructor defaults selected arguments to zero,
 * empty strings, false, null for lastDetected or a new empty list for groups.
 */
package entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** A monitored beacon, with the beacon groups its group ids resolve to. */
public final class TargetBeaconInfo {
	private long id;
	/**
	 * Stored independently of id and 0 when defaulted; nothing here ties it to wildcardDetected.
	 */
	private long wildcardId;
	private String name;
	private String uuid;
	private int major;
	private int minor;
	/**
	 * Position doubles default to 0.0, which is indistinguishable from a real coordinate at zero.
	 */
	private double longitude;
	private double latitude;
	private double altitude;
	private String address;
	/**
	 * An int here, unlike GeofenceInfo's boolean proximity; stored as given.
	 */
	private int proximity;
	/** Null when the beacon was never detected. */
	private Date lastDetected;
	/**
	 * priority, targetBeacon and popupNg are plain ints with no range checks; defaulting makes
	 * each 0.
	 */
	private int priority;
	private int targetBeacon;
	private int popupNg;
	private String groupIds;
	/**
	 * Final with no setter, and returned by getGroups without copying.
	 */
	private final List<BeaconGroup> groups;
	/**
	 * Held as a raw string and never parsed in this class, so malformed JSON is kept as is.
	 */
	private String attributesJson;
	private boolean wildcardDetected;

	/**
	 * Assigns every argument directly, including the Date and list objects, so the caller's
	 * instances are shared with this object.
	 */
	public TargetBeaconInfo(long id, long wildcardId, String name, String uuid, int major, int minor, double longitude, double latitude,
			double altitude, String address, int proximity, Date lastDetected, int priority, int targetBeacon, int popupNg, String groupIds,
			List<BeaconGroup> groups, String attributesJson, boolean wildcardDetected) {
		this.id = id;
		this.wildcardId = wildcardId;
		this.name = name;
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.address = address;
		this.proximity = proximity;
		this.lastDetected = lastDetected;
		this.priority = priority;
		this.targetBeacon = targetBeacon;
		this.popupNg = popupNg;
		this.groupIds = groupIds;
		this.groups = groups;
		this.attributesJson = attributesJson;
		this.wildcardDetected = wildcardDetected;
	}

	// Arguments whose bit is set in mask take the defaults
	public TargetBeaconInfo(long id, long wildcardId, String name, String uuid, int major, int minor, double longitude, double latitude,
			double altitude, String address, int proximity, Date lastDetected, int priority, int targetBeacon, int popupNg, String groupIds,
			List<BeaconGroup> groups, String attributesJson, boolean wildcardDetected, int mask, DefaultConstructorMarker marker) {
		// Bits run from 1 for id to 262144 for wildcardDetected. Mask 2048 | 65536 = 67584 sets
		// lastDetected to null, meaning never detected, and groups to a fresh empty ArrayList.
		this((mask & 1) != 0 ? 0L : id,
				(mask & 2) != 0 ? 0L : wildcardId,
				(mask & 4) != 0 ? "" : name,
				(mask & 8) != 0 ? "" : uuid,
				(mask & 16) != 0 ? 0 : major,
				(mask & 32) != 0 ? 0 : minor,
				(mask & 64) != 0 ? 0.0 : longitude,
				(mask & 128) != 0 ? 0.0 : latitude,
				(mask & 256) != 0 ? 0.0 : altitude,
				(mask & 512) != 0 ? "" : address,
				(mask & 1024) != 0 ? 0 : proximity,
				(mask & 2048) != 0 ? null : lastDetected,
				(mask & 4096) != 0 ? 0 : priority,
				(mask & 8192) != 0 ? 0 : targetBeacon,
				(mask & 16384) != 0 ? 0 : popupNg,
				(mask & 32768) != 0 ? "" : groupIds,
				(mask & 65536) != 0 ? new ArrayList<>() : groups,
				(mask & 131072) != 0 ? "" : attributesJson,
				(mask & 262144) != 0 ? false : wildcardDetected);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getWildcardId() {
		return wildcardId;
	}

	public void setWildcardId(long wildcardId) {
		this.wildcardId = wildcardId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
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

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getProximity() {
		return proximity;
	}

	public void setProximity(int proximity) {
		this.proximity = proximity;
	}

	/**
	 * Returns the stored Date itself, so calling setTime on it changes this object's value too.
	 */
	public Date getLastDetected() {
		return lastDetected;
	}

	public void setLastDetected(Date lastDetected) {
		this.lastDetected = lastDetected;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getTargetBeacon() {
		return targetBeacon;
	}

	public void setTargetBeacon(int targetBeacon) {
		this.targetBeacon = targetBeacon;
	}

	public int getPopupNg() {
		return popupNg;
	}

	public void setPopupNg(int popupNg) {
		this.popupNg = popupNg;
	}

	public String getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(String groupIds) {
		this.groupIds = groupIds;
	}

	/**
	 * Callers add or remove groups through this live list.
	 */
	public List<BeaconGroup> getGroups() {
		return groups;
	}

	public String getAttributesJson() {
		return attributesJson;
	}

	public void setAttributesJson(String attributesJson) {
		this.attributesJson = attributesJson;
	}

	public boolean isWildcardDetected() {
		return wildcardDetected;
	}

	public void setWildcardDetected(boolean wildcardDetected) {
		this.wildcardDetected = wildcardDetected;
	}
}
