/*
 * Describes one mutable send-window rule for a content: popup days, a start and end time, a
 * national-holiday flag and excluded dates, all kept as raw strings or ints with setters. The
 * masked constructor substitutes empty strings and zeros for selected arguments, and no parsing or
 * range checking of days or times happens here.
 */
package entity;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** When a content may pop up: days, time window, holidays and dates it must not. */
public final class ContentSendSetting {
	private long id;
	/**
	 * A plain id value; nothing here checks that it matches a ContentInfo id.
	 */
	private long contentsId;
	private String popupDay;
	private String popupStartTime;
	private String popupEndTime;
	/**
	 * Int flag stored as given; defaulting makes it 0.
	 */
	private int nopopNatlholiday;
	private String nopopDate;

	/**
	 * Copies arguments straight into fields without checks.
	 */
	public ContentSendSetting(long id, long contentsId, String popupDay, String popupStartTime, String popupEndTime, int nopopNatlholiday, String nopopDate) {
		this.id = id;
		this.contentsId = contentsId;
		this.popupDay = popupDay;
		this.popupStartTime = popupStartTime;
		this.popupEndTime = popupEndTime;
		this.nopopNatlholiday = nopopNatlholiday;
		this.nopopDate = nopopDate;
	}

	// Arguments whose bit is set in mask take the defaults
	public ContentSendSetting(long id, long contentsId, String popupDay, String popupStartTime, String popupEndTime, int nopopNatlholiday, String nopopDate,
			int mask, DefaultConstructorMarker marker) {
		// Bits 1 to 64 follow argument order, so mask 8 | 16 = 24 empties both popupStartTime and
		// popupEndTime.
		this((mask & 1) != 0 ? 0L : id,
				(mask & 2) != 0 ? 0L : contentsId,
				(mask & 4) != 0 ? "" : popupDay,
				(mask & 8) != 0 ? "" : popupStartTime,
				(mask & 16) != 0 ? "" : popupEndTime,
				(mask & 32) != 0 ? 0 : nopopNatlholiday,
				(mask & 64) != 0 ? "" : nopopDate);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getContentsId() {
		return contentsId;
	}

	public void setContentsId(long contentsId) {
		this.contentsId = contentsId;
	}

	public String getPopupDay() {
		return popupDay;
	}

	public void setPopupDay(String popupDay) {
		this.popupDay = popupDay;
	}

	public String getPopupStartTime() {
		return popupStartTime;
	}

	public void setPopupStartTime(String popupStartTime) {
		this.popupStartTime = popupStartTime;
	}

	public String getPopupEndTime() {
		return popupEndTime;
	}

	public void setPopupEndTime(String popupEndTime) {
		this.popupEndTime = popupEndTime;
	}

	public int getNopopNatlholiday() {
		return nopopNatlholiday;
	}

	public void setNopopNatlholiday(int nopopNatlholiday) {
		this.nopopNatlholiday = nopopNatlholiday;
	}

	public String getNopopDate() {
		return nopopDate;
	}

	public void setNopopDate(String nopopDate) {
		this.nopopDate = nopopDate;
	}
}
