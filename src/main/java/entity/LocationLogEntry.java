/*
 * Holds one location-log record as an immutable value whose eleven fields are all primitives or
 * strings, so no numeric field can be null. The masked constructor replaces selected arguments
 * with zeros, an empty debug string or the device's zone ID, then delegates to the full
 * constructor.
 */
package entity;

import java.util.TimeZone;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** A LocationLog row. */
public final class LocationLogEntry {
	private final long id;
	private final int eventKind;
	private final double latitude;
	private final double longitude;
	private final double altitude;
	/**
	 * Both accuracy values are primitive floats that default to 0.0F, so a missing accuracy reads
	 * as zero.
	 */
	private final float acch;
	private final float acca;
	private final long locationDate;
	private final long localTime;
	/**
	 * Defaults to TimeZone.getDefault().getID(), evaluated when the entry is constructed.
	 */
	private final String timezone;
	private final String debug;

	public LocationLogEntry(long id, int eventKind, double latitude, double longitude, double altitude, float acch, float acca,
			long locationDate, long localTime, String timezone, String debug) {
		this.id = id;
		this.eventKind = eventKind;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.acch = acch;
		this.acca = acca;
		this.locationDate = locationDate;
		this.localTime = localTime;
		this.timezone = timezone;
		this.debug = debug;
	}

	// Arguments whose bit is set in mask take the defaults; timezone defaults to the device's
	public LocationLogEntry(long id, int eventKind, double latitude, double longitude, double altitude, float acch, float acca,
			long locationDate, long localTime, String timezone, String debug, int mask, DefaultConstructorMarker marker) {
		// Bits run from 1 for id to 1024 for debug. Mask 512 | 1024 = 1536 sets timezone to the
		// device zone ID and debug to empty, keeping the rest.
		this((mask & 1) != 0 ? 0L : id,
				(mask & 2) != 0 ? 0 : eventKind,
				(mask & 4) != 0 ? 0.0 : latitude,
				(mask & 8) != 0 ? 0.0 : longitude,
				(mask & 16) != 0 ? 0.0 : altitude,
				(mask & 32) != 0 ? 0.0F : acch,
				(mask & 64) != 0 ? 0.0F : acca,
				(mask & 128) != 0 ? 0L : locationDate,
				(mask & 256) != 0 ? 0L : localTime,
				(mask & 512) != 0 ? TimeZone.getDefault().getID() : timezone,
				(mask & 1024) != 0 ? "" : debug);
	}

	public long getId() {
		return id;
	}

	public int getEventKind() {
		return eventKind;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public float getAcch() {
		return acch;
	}

	public float getAcca() {
		return acca;
	}

	public long getLocationDate() {
		return locationDate;
	}

	public long getLocalTime() {
		return localTime;
	}

	public String getTimezone() {
		return timezone;
	}

	public String getDebug() {
		return debug;
	}
}
