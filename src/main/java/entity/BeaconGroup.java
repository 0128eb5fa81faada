/*
 * Mutable holder for one beacon group: its id, name, type and extra info, the content and user
 * group objects it holds, and the ids of both as string lists. The second constructor fills
 * defaults from a bit mask and delegates to the first.
 */
package entity;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/** A beacon group with its direct contents and its user (time) groups. */
public final class BeaconGroup {
	private long id;
	private String name;
	private String type;
	private String extraInfo;
	/**
	 * contents and userGroups are final and have no setters, so callers change them only through
	 * the list each getter returns.
	 */
	private final List<ContentInfo> contents;
	private final List<TimedContentGroup> userGroups;
	private List<String> contentIds;
	private List<String> userGroupIds;

	public BeaconGroup(long id, String name, String type, String extraInfo, List<ContentInfo> contents,
			List<TimedContentGroup> userGroups, List<String> contentIds, List<String> userGroupIds) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.extraInfo = extraInfo;
		this.contents = contents;
		this.userGroups = userGroups;
		this.contentIds = contentIds;
		this.userGroupIds = userGroupIds;
	}

	// Arguments whose bit is set in mask take the defaults
	public BeaconGroup(long id, String name, String type, String extraInfo, List<ContentInfo> contents,
			List<TimedContentGroup> userGroups, List<String> contentIds, List<String> userGroupIds,
			int mask, DefaultConstructorMarker marker) {
		// Bits 1 through 128 select, in parameter order, which of the eight arguments to replace.
		// For example, mask 6 (2 + 4) sets name and type to empty strings and keeps the rest. Each
		// defaulted list is a new ArrayList, so no two groups share one.
		this((mask & 1) != 0 ? 0L : id,
				(mask & 2) != 0 ? "" : name,
				(mask & 4) != 0 ? "" : type,
				(mask & 8) != 0 ? "" : extraInfo,
				(mask & 16) != 0 ? new ArrayList<>() : contents,
				(mask & 32) != 0 ? new ArrayList<>() : userGroups,
				(mask & 64) != 0 ? new ArrayList<>() : contentIds,
				(mask & 128) != 0 ? new ArrayList<>() : userGroupIds);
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public List<ContentInfo> getContents() {
		return contents;
	}

	public List<TimedContentGroup> getUserGroups() {
		return userGroups;
	}

	public List<String> getContentIds() {
		return contentIds;
	}

	/**
	 * Replaces the reference only; contents is left as it is.
	 */
	public void setContentIds(List<String> contentIds) {
		this.contentIds = contentIds;
	}

	public List<String> getUserGroupIds() {
		return userGroupIds;
	}

	public void setUserGroupIds(List<String> userGroupIds) {
		this.userGroupIds = userGroupIds;
	}
}
