/*
 * Holds one content-log record as an immutable value of fourteen fields, read back only through
 * getters. The full constructor stores arguments unchanged, while the masked constructor replaces
 * chosen ones with zero, null or the device's current zone ID and then delegates. Coordinates and
 * accuracies are boxed so missing location data stays null, while ids and times are primitives
 * that default to 0.
 */
package entity;

import java.util.TimeZone;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** A ContentsLog row. */
public final class ContentsLogEntry {
	private final long id;
	private final int logCategory;
	private final long contentsId;
	private final long beaconId;
	private final long groupId;
	private final long usergroupId;
	private final long detectedTime;
	/**
	 * When defaulted, filled from TimeZone.getDefault().getID(), evaluated once during
	 * construction.
	 */
	private final String timezone;
	/**
	 * Null when no position was given; unboxing it without a check throws NullPointerException.
	 */
	private final Double latitude;
	private final Double longitude;
	private final Double altitude;
	private final Float accuracyHorizontal;
	private final Float accuracyVertical;
	/**
	 * Primitive long, so defaulting gives 0, which cannot be told apart from a real zero lag.
	 */
	private final long timelag;

	/**
	 * Assigns each argument as passed; nothing is validated.
	 */
	public ContentsLogEntry(long id, int logCategory, long contentsId, long beaconId, long groupId, long usergroupId, long detectedTime,
			String timezone, Double latitude, Double longitude, Double altitude, Float accuracyHorizontal, Float accuracyVertical, long timelag) {
		this.id = id;
		this.logCategory = logCategory;
		this.contentsId = contentsId;
		this.beaconId = beaconId;
		this.groupId = groupId;
		this.usergroupId = usergroupId;
		this.detectedTime = detectedTime;
		this.timezone = timezone;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.accuracyHorizontal = accuracyHorizontal;
		this.accuracyVertical = accuracyVertical;
		this.timelag = timelag;
	}

	// Arguments whose bit is set in mask take the defaults; timezone defaults to the device's
	public ContentsLogEntry(long id, int logCategory, long contentsId, long beaconId, long groupId, long usergroupId, long detectedTime,
			String timezone, Double latitude, Double longitude, Double altitude, Float accuracyHorizontal, Float accuracyVertical, long timelag,
			int mask, DefaultConstructorMarker marker) {
		// Bits go from 1 for id to 8192 for timelag. Mask 128 | 256 | 512 = 896 sets timezone to
		// the device zone ID and both latitude and longitude to null.
		this((mask & 1) != 0 ? 0L : id,
				(mask & 2) != 0 ? 0 : logCategory,
				(mask & 4) != 0 ? 0L : contentsId,
				(mask & 8) != 0 ? 0L : beaconId,
				(mask & 16) != 0 ? 0L : groupId,
				(mask & 32) != 0 ? 0L : usergroupId,
				(mask & 64) != 0 ? 0L : detectedTime,
				(mask & 128) != 0 ? TimeZone.getDefault().getID() : timezone,
				(mask & 256) != 0 ? null : latitude,
				(mask & 512) != 0 ? null : longitude,
				(mask & 1024) != 0 ? null : altitude,
				(mask & 2048) != 0 ? null : accuracyHorizontal,
				(mask & 4096) != 0 ? null : accuracyVertical,
				(mask & 8192) != 0 ? 0L : timelag);
	}

	public long getId() {
		return id;
	}

	public int getLogCategory() {
		return logCategory;
	}

	public long getContentsId() {
		return contentsId;
	}

	public long getBeaconId() {
		return beaconId;
	}

	public long getGroupId() {
		return groupId;
	}

	public long getUsergroupId() {
		return usergroupId;
	}

	public long getDetectedTime() {
		return detectedTime;
	}

	public String getTimezone() {
		return timezone;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getAltitude() {
		return altitude;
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
}
