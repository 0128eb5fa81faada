/*
 * Carries one notification content and the send settings attached to it, in mutable form: scalar
 * fields have setters, while the settings list is fixed per instance and changed only through the
 * list itself. The full constructor keeps the passed list object, so whoever built the list and
 * anyone calling getSettings share the same instance. The masked constructor fills defaults and
 * gives each defaulted instance its own new empty list, so such objects never share one.
 */
package entity;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** A content (notification) with its send settings. */
public final class ContentInfo {
	private long id;
	private String contentUrl;
	private String richUrl;
	private String imageUrl;
	private String title;
	private String message;
	private String thumbnailRect;
	/** 0: once, 1: daily, 2: always. */
	private Integer popupInterval;
	/** The trigger event's value (1 ENTER, 2 EXIT). */
	private int popupEvent;
	/**
	 * Publication start and end are plain strings, defaulted to empty; no format, and no ordering
	 * between pubFrom and pubTo, is checked here.
	 */
	private String pubFrom;
	private String pubTo;
	/**
	 * Final reference with no setter, so entries are replaced in place through getSettings rather
	 * than by swapping the list.
	 */
	private final List<ContentSendSetting> settings;

	public ContentInfo(long id, String contentUrl, String richUrl, String imageUrl, String title, String message, String thumbnailRect,
			Integer popupInterval, int popupEvent, String pubFrom, String pubTo, List<ContentSendSetting> settings) {
		this.id = id;
		this.contentUrl = contentUrl;
		this.richUrl = richUrl;
		this.imageUrl = imageUrl;
		this.title = title;
		this.message = message;
		this.thumbnailRect = thumbnailRect;
		this.popupInterval = popupInterval;
		this.popupEvent = popupEvent;
		this.pubFrom = pubFrom;
		this.pubTo = pubTo;
		// The list is kept as passed, not copied, and stays null if the caller gives null.
		this.settings = settings;
	}

	// Arguments whose bit is set in mask take the defaults
	public ContentInfo(long id, String contentUrl, String richUrl, String imageUrl, String title, String message, String thumbnailRect,
			Integer popupInterval, int popupEvent, String pubFrom, String pubTo, List<ContentSendSetting> settings,
			int mask, DefaultConstructorMarker marker) {
		// Bits run from 1 for id to 2048 for settings. Mask 128 | 2048 = 2176 leaves popupInterval
		// null and creates a new empty ArrayList, keeping every other argument.
		this((mask & 1) != 0 ? 0L : id,
				(mask & 2) != 0 ? "" : contentUrl,
				(mask & 4) != 0 ? "" : richUrl,
				(mask & 8) != 0 ? "" : imageUrl,
				(mask & 16) != 0 ? "" : title,
				(mask & 32) != 0 ? "" : message,
				(mask & 64) != 0 ? "" : thumbnailRect,
				(mask & 128) != 0 ? null : popupInterval,
				(mask & 256) != 0 ? 0 : popupEvent,
				(mask & 512) != 0 ? "" : pubFrom,
				(mask & 1024) != 0 ? "" : pubTo,
				(mask & 2048) != 0 ? new ArrayList<>() : settings);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public String getRichUrl() {
		return richUrl;
	}

	public void setRichUrl(String richUrl) {
		this.richUrl = richUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getThumbnailRect() {
		return thumbnailRect;
	}

	public void setThumbnailRect(String thumbnailRect) {
		this.thumbnailRect = thumbnailRect;
	}

	public Integer getPopupInterval() {
		return popupInterval;
	}

	public void setPopupInterval(Integer popupInterval) {
		this.popupInterval = popupInterval;
	}

	public int getPopupEvent() {
		return popupEvent;
	}

	public void setPopupEvent(int popupEvent) {
		this.popupEvent = popupEvent;
	}

	public String getPubFrom() {
		return pubFrom;
	}

	public void setPubFrom(String pubFrom) {
		this.pubFrom = pubFrom;
	}

	public String getPubTo() {
		return pubTo;
	}

	public void setPubTo(String pubTo) {
		this.pubTo = pubTo;
	}

	/**
	 * Returns the live list, so edits made by the caller show up in this object.
	 */
	public List<ContentSendSetting> getSettings() {
		return settings;
	}
}
