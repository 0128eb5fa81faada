/*
 * Holds one beacon-log record as an immutable value: the full constructor stores each of its 22
 * arguments unchanged, and the masked constructor swaps chosen arguments for defaults before
 * delegating to it. Position, accuracy, altitude and rssi are boxed so an absent reading can stay
 * null, whereas strings fall back to empty and numbers to zero. Nothing is validated, so nulls,
 * negative ids and out-of-range coordinates are kept as passed and read back only through the
 * getters.
 */
package entity;

import java.util.TimeZone;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** A BeaconLog row. */
public final class BeaconLogEntry {
	private final long id;
	private final int logKind;
	private final int eventKind;
	private final long dateTime;
	private final long beaconId;
	private final int noticed;
	/**
	 * Null when no latitude was supplied, and the masked constructor also yields null here rather
	 * than 0.0, so callers must null-check before unboxing.
	 */
	private final Double latitude;
	private final Double longitude;
	private final Float accuracyHorizontal;
	private final Float accuracyVertical;
	private final long timelag;
	private final String uuid;
	private final int major;
	private final int minor;
	private final String address;
	private final Double altitude;
	/**
	 * A zone ID string; when defaulted it is read from TimeZone.getDefault() during construction,
	 * so entries built before and after a device zone change carry different IDs.
	 */
	private final String timezone;
	/**
	 * Boxed so a missing signal reading is null rather than a zero that could pass for a real
	 * value.
	 */
	private final Integer rssi;
	private final String groupIds;
	private final String debug;
	private final long wildcardBeaconId;
	/**
	 * Primitive, so an absent distance and a measured 0.0 look the same.
	 */
	private final float detectedDistance;

	/**
	 * Assigns every argument directly with no defaulting, so a null string passed here stays null.
	 */
	public BeaconLogEntry(long id, int logKind, int eventKind, long dateTime, long beaconId, int noticed, Double latitude, Double longitude,
			Float accuracyHorizontal, Float accuracyVertical, long timelag, String uuid, int major, int minor, String address, Double altitude,
			String timezone, Integer rssi, String groupIds, String debug, long wildcardBeaconId, float detectedDistance) {
		this.id = id;
		this.logKind = logKind;
		this.eventKind = eventKind;
		this.dateTime = dateTime;
		this.beaconId = beaconId;
		this.noticed = noticed;
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracyHorizontal = accuracyHorizontal;
		this.accuracyVertical = accuracyVertical;
		this.timelag = timelag;
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.address = address;
		this.altitude = altitude;
		this.timezone = timezone;
		this.rssi = rssi;
		this.groupIds = groupIds;
		this.debug = debug;
		this.wildcardBeaconId = wildcardBeaconId;
		this.detectedDistance = detectedDistance;
	}

	// Arguments whose bit is set in mask take the defaults; timezone defaults to the device's
	public BeaconLogEntry(long id, int logKind, int eventKind, long dateTime, long beaconId, int noticed, Double latitude, Double longitude,
			Float accuracyHorizontal, Float accuracyVertical, long timelag, String uuid, int major, int minor, String address, Double altitude,
			String timezone, Integer rssi, String groupIds, String debug, long wildcardBeaconId, float detectedDistance,
			int mask, DefaultConstructorMarker marker) {
		// Each parameter is tested against its own bit, from 1 for id up to 2097152 for
		// detectedDistance. With mask 65536 | 2048 = 67584, uuid becomes "" and timezone becomes
		// the device zone ID, while every other argument passes through.
		this((mask & 1) != 0 ? 0L : id,
				(mask & 2) != 0 ? 0 : logKind,
				(mask & 4) != 0 ? 0 : eventKind,
				(mask & 8) != 0 ? 0L : dateTime,
				(mask & 16) != 0 ? 0L : beaconId,
				(mask & 32) != 0 ? 0 : noticed,
				(mask & 64) != 0 ? null : latitude,
				(mask & 128) != 0 ? null : longitude,
				(mask & 256) != 0 ? null : accuracyHorizontal,
				(mask & 512) != 0 ? null : accuracyVertical,
				(mask & 1024) != 0 ? 0L : timelag,
				(mask & 2048) != 0 ? "" : uuid,
				(mask & 4096) != 0 ? 0 : major,
				(mask & 8192) != 0 ? 0 : minor,
				(mask & 16384) != 0 ? "" : address,
				(mask & 32768) != 0 ? null : altitude,
				(mask & 65536) != 0 ? TimeZone.getDefault().getID() : timezone,
				(mask & 131072) != 0 ? null : rssi,
				(mask & 262144) != 0 ? "" : groupIds,
				(mask & 524288) != 0 ? "" : debug,
				(mask & 1048576) != 0 ? 0L : wildcardBeaconId,
				(mask & 2097152) != 0 ? 0.0F : detectedDistance);
	}

	public long getId() {
		return id;
	}

	public int getLogKind() {
		return logKind;
	}

	public int getEventKind() {
		return eventKind;
	}

	public long getDateTime() {
		return dateTime;
	}

	public long getBeaconId() {
		return beaconId;
	}

	public int getNoticed() {
		return noticed;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Float getAccuracyHorizontal() {
		return accuracyHorizontal;
	}

	public Float getAccuracyVertical() {
		return accuracyVertical;
	}

	public long getTimelag() {
		return timelag;
	}

	public String getUuid() {
		return uuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public String getAddress() {
		return address;
	}

	public Double getAltitude() {
		return altitude;
	}

	public String getTimezone() {
		return timezone;
	}

	public Integer getRssi() {
		return rssi;
	}

	public String getGroupIds() {
		return groupIds;
	}

	public String getDebug() {
		return debug;
	}

	public long getWildcardBeaconId() {
		return wildcardBeaconId;
	}

	public float getDetectedDistance() {
		return detectedDistance;
	}
}
