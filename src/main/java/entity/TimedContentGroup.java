/*
 * Groups contents under a user group of a beacon group, as a mutable object holding both resolved
 * ContentInfo objects and a separate list of content id strings. The two lists are not kept in
 * step by this class, so filling one leaves the other as it was.
 */
package entity;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** A user group (time group) inside a beacon group, with its contents. */
public final class TimedContentGroup {
	private long id;
	private String name;
	private String extraInfo;
	/**
	 * Stored as given; 0 when defaulted.
	 */
	private long groupId;
	/**
	 * Final with no setter, unlike contentIds, which can be replaced wholesale through
	 * setContentIds.
	 */
	private final List<ContentInfo> contents;
	private List<String> contentIds;

	public TimedContentGroup(long id, String name, String extraInfo, long groupId, List<ContentInfo> contents, List<String> contentIds) {
		this.id = id;
		this.name = name;
		this.extraInfo = extraInfo;
		this.groupId = groupId;
		this.contents = contents;
		this.contentIds = contentIds;
	}

	// Arguments whose bit is set in mask take the defaults
	public TimedContentGroup(long id, String name, String extraInfo, long groupId, List<ContentInfo> contents, List<String> contentIds,
			int mask, DefaultConstructorMarker marker) {
		// Mask 16 | 32 = 48 gives each list its own new empty ArrayList.
		this((mask & 1) != 0 ? 0L : id,
				(mask & 2) != 0 ? "" : name,
				(mask & 4) != 0 ? "" : extraInfo,
				(mask & 8) != 0 ? 0L : groupId,
				(mask & 16) != 0 ? new ArrayList<>() : contents,
				(mask & 32) != 0 ? new ArrayList<>() : contentIds);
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

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public List<ContentInfo> getContents() {
		return contents;
	}

	public List<String> getContentIds() {
		return contentIds;
	}

	public void setContentIds(List<String> contentIds) {
		this.contentIds = contentIds;
	}
}
