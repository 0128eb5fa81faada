/*
 * Stores and looks up beacon, geofence, group and content records in a local SQLite database that
 * drives location-triggered content. The save methods upsert lists from input objects: each entry
 * first reads any stored row with the same id, copies the input's fields onto it and writes it
 * back with replaceOrThrow, so stored fields the input does not set are kept. The read helpers
 * rebuild object graphs from comma-separated id columns, running one query per level: geofence or
 * beacon, then beacon groups, then user groups and contents, then each content's send settings.
 * Each public method that touches the database holds the lock from AppInitializer.getLock, opens a
 * writable database and closes it before returning. One shared instance is created on first use
 * through provider.
 */
package app.beacon.log;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.geo.config.BeaconConfig;

import core.AppInitializer;

import entity.BeaconGroup;
import entity.ContentInfo;
import entity.ContentSendSetting;
import entity.GeofenceInfo;
import entity.TargetBeaconInfo;
import entity.TimedContentGroup;

import model.TriggerEvent;

import input.BeaconInput;
import input.GeofenceInput;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import mapper.BeaconGroupMapper;
import mapper.ContentSendSettingMapper;
import mapper.ContentsMapper;
import mapper.GeofenceInfoMapper;
import mapper.TargetBeaconInfoMapper;
import mapper.UserGroupMapper;

import response.ContentInput;
import response.ContentSendSettingInput;
import response.GroupInput;
import response.UserGroupInput;

import scan.BeaconScanResult;

import util.DeviceInfoProvider;
import util.Logger;

/** Beacongeoデータアクセス系 */
public final class GeoDao {
	/**
	 * Holds the shared instance. It is null until provider.getInstance or setInstance stores one.
	 */
	private static GeoDao instance = null;
	/**
	 * Entry point for getting the shared instance; its getInstance builds the object on first use.
	 */
	public static final GeoDaoProvider provider = new GeoDaoProvider(null);
	/**
	 * Supplies both the lock object and the SQLite helper used by the public methods. It is taken
	 * from AppInitializer's companion when the object is built, so that instance must already be
	 * available when the first GeoDao is created.
	 */
	private final AppInitializer dbHelper;

	/**
	 * Private, so instances come only through the marker constructor, which delegates here.
	 */
	private GeoDao() {
		dbHelper = AppInitializer.Companion.getInstance();
	}

	// region Reads
	private TimedContentGroup readUserGroup(SQLiteDatabase db, Cursor c) {
		ArrayList<String> contentIds = new ArrayList<String>();
		String ids = c.getString(c.getColumnIndexOrThrow("content_id_list"));
		// Kotlin's split gives one empty string for an empty column, and a doubled comma gives an
		// empty entry. readContentById skips these through its length check, so "3,,5" triggers
		// two queries.
		for (String s : StringsKt.split(ids, new String[] {","}, false, 0)) {
			contentIds.add(s);
		}

		List<ContentInfo> contents = new ArrayList<>();
		for (String contentId : contentIds) {
			ContentInfo content = readContentById(db, contentId);
			if (content != null) {
				contents.add(content);
			}
		}
		long id = c.getLong(c.getColumnIndexOrThrow("_id"));
		String name = c.getString(c.getColumnIndexOrThrow("name"));
		String extraInfo = c.getString(c.getColumnIndexOrThrow("extra_info"));
		long groupId = c.getLong(c.getColumnIndexOrThrow("group_id"));
		return new TimedContentGroup(id, name, extraInfo, groupId, contents, contentIds);
	}

	/**
	 * Returns null for an empty id or when no row matches. Only the first matching row is read.
	 */
	private TimedContentGroup readUserGroupById(SQLiteDatabase db, String id) {
		TimedContentGroup userGroup = null;
		if (id.length() > 0) {
			Cursor c = db.rawQuery("SELECT * from UserGroup WHERE _id = ?", new String[]{id});
			if (c.getCount() > 0) {
				c.moveToFirst();
				userGroup = readUserGroup(db, c);
			}
			c.close();
		}
		return userGroup;
	}

	/**
	 * Follows the same pattern as readUserGroup, but with a second id list. Contents and user
	 * groups are each resolved by id, and unresolved ids are dropped from the object lists while
	 * both raw id lists are kept as stored. Each user group in turn loads its own contents, so one
	 * call can run many queries.
	 */
	private BeaconGroup readBeaconGroup(SQLiteDatabase db, Cursor c) {
		ArrayList<String> contentIds = new ArrayList<String>();
		String ids = c.getString(c.getColumnIndexOrThrow("content_id_list"));
		for (String s : StringsKt.split(ids, new String[] {","}, false, 0)) {
			contentIds.add(s);
		}

		ArrayList<String> userGroupIds = new ArrayList<String>();
		String userGroupIdList = c.getString(c.getColumnIndexOrThrow("usergroup_id_list"));
		for (String s : StringsKt.split(userGroupIdList, new String[] {","}, false, 0)) {
			userGroupIds.add(s);
		}

		List<ContentInfo> contents = new ArrayList<>();
		for (String contentId : contentIds) {
			ContentInfo content = readContentById(db, contentId);
			if (content != null) {
				contents.add(content);
			}
		}

		List<TimedContentGroup> userGroups = new ArrayList<>();
		for (String userGroupId : userGroupIds) {
			TimedContentGroup userGroup = readUserGroupById(db, userGroupId);
			if (userGroup != null) {
				userGroups.add(userGroup);
			}
		}

		long id = c.getLong(c.getColumnIndexOrThrow("_id"));
		String name = c.getString(c.getColumnIndexOrThrow("name"));
		String type = c.getString(c.getColumnIndexOrThrow("type"));
		String extraInfo = c.getString(c.getColumnIndexOrThrow("extra_info"));
		return new BeaconGroup(id, name, type, extraInfo, contents, userGroups, contentIds, userGroupIds);
	}

	/**
	 * An empty id, such as one produced by splitting an empty list or a list with a trailing
	 * comma, returns null without querying.
	 */
	private BeaconGroup readBeaconGroupById(SQLiteDatabase db, String id) {
		BeaconGroup beaconGroup = null;
		if (id.length() > 0) {
			Cursor c = db.rawQuery("SELECT * from BeaconGroup WHERE _id = ?", new String[]{id});
			if (c.getCount() > 0) {
				c.moveToFirst();
				beaconGroup = readBeaconGroup(db, c);
			}
			c.close();
		}
		return beaconGroup;
	}

	/**
	 * Maps one ContentSendSetting row column by column. The cursor must be positioned by the
	 * caller.
	 */
	private ContentSendSetting readContentSendSetting(SQLiteDatabase db, Cursor c) {
		long id = c.getLong(c.getColumnIndexOrThrow("_id"));
		long contentsId = c.getLong(c.getColumnIndexOrThrow("contents_id"));
		String popupDay = c.getString(c.getColumnIndexOrThrow("popup_day"));
		String popupStartTime = c.getString(c.getColumnIndexOrThrow("popup_start_time"));
		String popupEndTime = c.getString(c.getColumnIndexOrThrow("popup_end_time"));
		int isNopopNatlholiday = c.getInt(c.getColumnIndexOrThrow("is_nopop_natlholiday"));
		String nopopDate = c.getString(c.getColumnIndexOrThrow("nopop_date"));
		return new ContentSendSetting(id, contentsId, popupDay, popupStartTime, popupEndTime, isNopopNatlholiday, nopopDate);
	}

	/**
	 * Loads every ContentSendSetting whose contents_id equals this row's _id, in the order the
	 * query returns them, together with the content columns. The settings cursor is closed before
	 * the method returns, and the caller's cursor is left on its row.
	 */
	private ContentInfo readContents(SQLiteDatabase db, Cursor c) {
		long contentsId = c.getLong(c.getColumnIndexOrThrow("_id"));
		Cursor cursorSettings = db.rawQuery("SELECT * from ContentSendSetting WHERE contents_id = ?", new String[]{String.valueOf(contentsId)});
		List<ContentSendSetting> settings = new ArrayList<>();
		while (cursorSettings.moveToNext()) {
			settings.add(readContentSendSetting(db, cursorSettings));
		}
		cursorSettings.close();
		String contentUrl = c.getString(c.getColumnIndexOrThrow("content_url"));
		String richUrl = c.getString(c.getColumnIndexOrThrow("content_rich_url"));
		String imageUrl = c.getString(c.getColumnIndexOrThrow("content_image_url"));
		String title = c.getString(c.getColumnIndexOrThrow("content_title"));
		String message = c.getString(c.getColumnIndexOrThrow("content_message"));
		String thumbnailRect = c.getString(c.getColumnIndexOrThrow("content_thumbnail_rect"));
		Integer popupInterval = c.getInt(c.getColumnIndexOrThrow("content_popup_interval"));
		int popupEvent = c.getInt(c.getColumnIndexOrThrow("content_popup_event"));
		String pubFrom = c.getString(c.getColumnIndexOrThrow("content_pub_from"));
		String pubTo = c.getString(c.getColumnIndexOrThrow("content_pub_to"));
		return new ContentInfo(contentsId, contentUrl, richUrl, imageUrl, title, message, thumbnailRect, popupInterval, popupEvent, pubFrom, pubTo, settings);
	}

	/**
	 * Returns null for an empty id or a missing row. This lets callers drop ids that point at
	 * deleted contents.
	 */
	private ContentInfo readContentById(SQLiteDatabase db, String id) {
		ContentInfo contentInfo = null;
		if (id.length() > 0) {
			Cursor c = db.rawQuery("SELECT * from Contents WHERE _id = ?", new String[]{id});
			if (c.getCount() > 0) {
				c.moveToFirst();
				contentInfo = readContents(db, c);
			}
			c.close();
		}
		return contentInfo;
	}

	/**
	 * Builds a geofence and resolves the beacon groups listed in group_ids. The raw group_ids text
	 * is kept alongside the list, so a group id with no stored row still appears in the text but
	 * not in the resolved list.
	 */
	private GeofenceInfo readGeofence(SQLiteDatabase db, Cursor c) {
		final String beaconGroupIdText = c.getString(c.getColumnIndexOrThrow("group_ids"));
		List<BeaconGroup> beaconGroups = new ArrayList<>();
		for (String s : StringsKt.split(beaconGroupIdText, new String[] {","}, false, 0)) {
			BeaconGroup beaconGroup = readBeaconGroupById(db, s);
			if (beaconGroup != null) {
				beaconGroups.add(beaconGroup);
			}
		}

		long id = c.getLong(c.getColumnIndexOrThrow("_id"));
		String name = c.getString(c.getColumnIndexOrThrow("name"));
		double latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
		double longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
		double altitude = c.getDouble(c.getColumnIndexOrThrow("altitude"));
		double address = c.getDouble(c.getColumnIndexOrThrow("address"));
		// proximity and last_detected are stored as integers, and only the value 1 reads as true.
		final boolean proximity = c.getInt(c.getColumnIndexOrThrow("proximity")) == 1;
		final boolean lastDetected = c.getInt(c.getColumnIndexOrThrow("last_detected")) == 1;
		final long priority = c.getLong(c.getColumnIndexOrThrow("priority"));
		final long targetBeacon = c.getLong(c.getColumnIndexOrThrow("target_beacon"));

		return new GeofenceInfo(id, name, longitude, latitude, altitude, address, proximity, lastDetected, priority, targetBeacon, beaconGroupIdText, beaconGroups);
	}

	/**
	 * Builds a beacon together with its resolved beacon groups. pickNearestBeacon relies on this
	 * groups list to prefer grouped beacons.
	 */
	private TargetBeaconInfo readTargetBeacon(SQLiteDatabase db, Cursor c) {
		List<BeaconGroup> groups = new ArrayList<>();
		String groupIds = c.getString(c.getColumnIndexOrThrow("group_ids"));
		for (String s : StringsKt.split(groupIds, new String[] {","}, false, 0)) {
			BeaconGroup beaconGroup = readBeaconGroupById(db, s);
			if (beaconGroup != null) {
				groups.add(beaconGroup);
			}
		}

		Date lastDetected = null;
		// last_detected holds epoch seconds. A value of 0 or below yields a null Date; otherwise
		// 1500 becomes a Date of 1,500,000 ms.
		final long lastSec = c.getLong(c.getColumnIndexOrThrow("last_detected"));
		if (lastSec > 0) {
			lastDetected = new Date(lastSec * 1000);
		}

		long id = c.getLong(c.getColumnIndexOrThrow("_id"));
		long wildCardId = c.getLong(c.getColumnIndexOrThrow("wildcard_id"));
		String name = c.getString(c.getColumnIndexOrThrow("name"));
		String uuid = c.getString(c.getColumnIndexOrThrow("uuid"));
		int major = c.getInt(c.getColumnIndexOrThrow("major"));
		int minor = c.getInt(c.getColumnIndexOrThrow("minor"));
		double latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
		double longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
		double altitude = c.getDouble(c.getColumnIndexOrThrow("altitude"));
		String address = c.getString(c.getColumnIndexOrThrow("address"));
		int proximity = c.getInt(c.getColumnIndexOrThrow("proximity"));
		int priority = c.getInt(c.getColumnIndexOrThrow("priority"));
		int targetBeacon = c.getInt(c.getColumnIndexOrThrow("target_beacon"));
		int popupNg = c.getInt(c.getColumnIndexOrThrow("content_popup_ng"));
		String groupIds_ = c.getString(c.getColumnIndexOrThrow("group_ids"));
		String attributes = c.getString(c.getColumnIndexOrThrow("attributes_json"));
		boolean wildcardDetected = c.getInt(c.getColumnIndexOrThrow("wildcard_detected")) == 1;

		return new TargetBeaconInfo(id, wildCardId, name, uuid, major, minor, longitude, latitude, altitude, address, proximity, lastDetected, priority, targetBeacon, popupNg, groupIds_, groups, attributes, wildcardDetected);
	}

	/**
	 * Looks up the geofence through getGeofence, which takes the lock on its own. A missing
	 * geofence gives false for every event.
	 */
	public boolean shouldTrigger(long geofenceId, TriggerEvent event) {
		GeofenceInfo geofence = getGeofence(geofenceId);

		// ENTER answers with the stored proximity flag and EXIT with the stored last-detected
		// flag. Any other event yields false.
		return switch (event) {
			case ENTER -> geofence != null ? geofence.isProximity() : false;
			case EXIT -> geofence != null ? geofence.isLastDetected() : false;
			default -> false;
		};
	}
	// endregion

	// region Updates
	public void touchTargetBeacon(long beaconId) {
		// Sets the stored beacon's last detection to the current time and writes the whole row
		// back. An id that isn't stored is ignored. getTargetBeacon takes the same lock again,
		// which is allowed because Java monitors are reentrant, and it closes its own database
		// before this method opens one.
		AppInitializer helper = this.dbHelper;
		synchronized (AppInitializer.getLock(helper)) {
			TargetBeaconInfo beacon = getTargetBeacon(beaconId);
			if (beacon != null) {
				SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();
				dbLocal.beginTransaction();
				try {
					// deleteOldBeacons compares this column against a cutoff one calendar day
					// back.
					beacon.setLastDetected(new Date());

					ContentValues values = TargetBeaconInfoMapper.instance.toValues(beacon);
					// replaceOrThrow writes this row in place of the one with the same key. If it
					// throws, setTransactionSuccessful is skipped and endTransaction rolls the
					// write back.
					dbLocal.replaceOrThrow("TargetBeaconInfo", null, values);

					dbLocal.setTransactionSuccessful();
				} finally {
					dbLocal.endTransaction();
				}
				dbLocal.close();

			}
		}
	}

	public void updateGeofence(long id, Boolean proximity, Boolean lastDetected, Long priority, Long targetBeacon) {
		// Changes only the values whose argument is non-null, keeps the stored value for each null
		// one, then writes the whole geofence back. An unknown id is ignored. For example,
		// updateGeofence(7, true, null, null, null) sets proximity on geofence 7 and leaves last
		// detected, priority and target beacon as stored.
		AppInitializer helper = this.dbHelper;
		synchronized (AppInitializer.getLock(helper)) {
			GeofenceInfo geofence = getGeofence(id);
			if (geofence != null) {
				SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();

				dbLocal.beginTransaction();
				try {
					if (proximity != null) {
						geofence.setProximity(proximity);
					}
					if (lastDetected != null) {
						geofence.setLastDetected(lastDetected);
					}
					if (priority != null) {
						geofence.setPriority(priority);
					}
					if (targetBeacon != null) {
						geofence.setTargetBeacon(targetBeacon);
					}

					ContentValues values = GeofenceInfoMapper.instance.toValues(geofence);
					dbLocal.replaceOrThrow("GeofenceInfo", null, values);

					dbLocal.setTransactionSuccessful();
				} finally {
					dbLocal.endTransaction();
				}
				dbLocal.close();

			}
		}
	}
	// endregion

	// region Creates
	public void saveBeaconGroups(List<GroupInput> groupList) {
		// Upserts beacon groups in one transaction, so an exception in any entry rolls back the
		// whole batch. Entries with an id of 0 or below are skipped. A stored group with the same
		// id is read first, so fields this method doesn't set come from that row.
		AppInitializer helper = this.dbHelper;
		synchronized (AppInitializer.getLock(helper)) {
			SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();

			dbLocal.beginTransaction();
			try {
				for (GroupInput group : groupList) {
					if (group.getId() <= 0) {
						continue;
					}

					// Starting object for a group not yet stored; it is replaced below when a row
					// with the same id exists.
					BeaconGroup beaconGroup = new BeaconGroup(0L, null, null, null, null, null, null, null, 255, null);

					Cursor cursor = dbLocal.rawQuery("SELECT * from BeaconGroup WHERE _id = ?", new String[]{String.valueOf(group.getId())});
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						beaconGroup = readBeaconGroup(dbLocal, cursor);
					}
					cursor.close();

					beaconGroup.setId(group.getId());
					beaconGroup.setName(group.getName());
					beaconGroup.setType(group.getType());
					// String.valueOf turns the input's extra info into text before it is stored.
					beaconGroup.setExtraInfo(String.valueOf(group.getExtraInfo()));
					// The comma-separated inputs are stored as split lists. An empty input becomes
					// a list holding one empty string, which the read helpers later skip.
					beaconGroup.setContentIds(StringsKt.split(group.getContentIds(), new String[] {","}, false, 0));
					beaconGroup.setUserGroupIds(StringsKt.split(group.getUserGroupIds(), new String[] {","}, false, 0));

					ContentValues values = BeaconGroupMapper.instance.toValues(beaconGroup);
					dbLocal.replaceOrThrow("BeaconGroup", null, values);
				}

				dbLocal.setTransactionSuccessful();
			} finally {
				dbLocal.endTransaction();
			}
			dbLocal.close();

		}
	}

	public void saveUserGroups(List<UserGroupInput> userGroupList) {
		// Upserts user groups in one transaction, skipping entries whose id or group id is 0 or
		// below. A stored row is reused only when both _id and group_id match. Otherwise the entry
		// starts from a fresh object, so no stored fields carry over.
		AppInitializer helper = this.dbHelper;
		synchronized (AppInitializer.getLock(helper)) {
			SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();
			dbLocal.beginTransaction();
			try {
				for (UserGroupInput userGroup : userGroupList) {
					if (userGroup.getGroupId() <= 0 || userGroup.getId() <= 0) {
						continue;
					}

					TimedContentGroup timedGroup = new TimedContentGroup(0L, null, null, 0L, null, null, 63, null);

					String[] params = new String[] { String.valueOf(userGroup.getId()), String.valueOf(userGroup.getGroupId()) };
					Cursor cursor = dbLocal.rawQuery("SELECT * from UserGroup WHERE _id = ? AND group_id = ?", params);
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						timedGroup = readUserGroup(dbLocal, cursor);
					}
					cursor.close();

					timedGroup.setId(userGroup.getId());
					timedGroup.setName(userGroup.getName());
					timedGroup.setExtraInfo(userGroup.getExtraInfo());
					timedGroup.setGroupId(userGroup.getGroupId());
					timedGroup.setContentIds(StringsKt.split(userGroup.getContentIds(), new String[] {","}, false, 0));

					ContentValues values = UserGroupMapper.instance.toValues(timedGroup);
					dbLocal.replaceOrThrow("UserGroup", null, values);
				}
				dbLocal.setTransactionSuccessful();
			} finally {
				dbLocal.endTransaction();
			}
			dbLocal.close();
		}
	}

	/**
	 * Upserts the settings of one content row, using the caller's transaction and database handle,
	 * so it neither opens, commits nor closes anything itself. Every setting is assigned
	 * contentsId whatever it held before. Stored settings of this content that are absent from the
	 * list are left untouched.
	 */
	private void saveContentSendSettings(SQLiteDatabase dbLocal, List<ContentSendSettingInput> settings, long contentsId) {
		for (ContentSendSettingInput setting : settings) {
			ContentSendSetting contentSendSetting = new ContentSendSetting(0L, 0L, null, null, null, 0, null, 127, null);

			// Matches only on the setting's own _id, so a setting id already stored under another
			// content is moved to this content.
			Cursor cursor = dbLocal.rawQuery("SELECT * from ContentSendSetting WHERE _id = ?", new String[]{String.valueOf(setting.getId())});
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				contentSendSetting = readContentSendSetting(dbLocal, cursor);
			}
			cursor.close();

			contentSendSetting.setId(setting.getId());
			contentSendSetting.setContentsId(contentsId);
			contentSendSetting.setPopupDay(setting.getPopupDay());
			contentSendSetting.setPopupStartTime(setting.getPopupStartTime());
			contentSendSetting.setPopupEndTime(setting.getPopupEndTime());
			contentSendSetting.setNopopNatlholiday(setting.getNopopNatlholiday());
			contentSendSetting.setNopopDate(setting.getNopopDate());

			ContentValues values = ContentSendSettingMapper.instance.toValues(contentSendSetting);
			dbLocal.replaceOrThrow("ContentSendSetting", null, values);
		}
	}

	public void saveContents(List<ContentInput> contentList) {
		// Upserts contents and, when present, their send settings in one transaction, so a failure
		// in any entry rolls back all of them. Ids are not filtered here, so an id of 0 is written
		// like any other.
		AppInitializer helper = this.dbHelper;
		synchronized (AppInitializer.getLock(helper)) {
			SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();

			dbLocal.beginTransaction();
			try {
				for (ContentInput content : contentList) {
					Logger.INSTANCE.log("GeoDao", "createContents contentId:" + content.getId());
					ContentInfo contentInfo = new ContentInfo(0L, null, null, null, null, null, null, null, 0, null, null, null, 4095, null);

					Cursor cursor = dbLocal.rawQuery("SELECT * from Contents WHERE _id = ?", new String[]{String.valueOf(content.getId())});
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						contentInfo = readContents(dbLocal, cursor);
					}
					cursor.close();

					contentInfo.setId(content.getId());
					contentInfo.setPubTo(content.getPubTo());
					contentInfo.setThumbnailRect(content.getThumbnailRect());
					contentInfo.setContentUrl(content.getContentUrl());
					contentInfo.setPubFrom(content.getPubFrom());
					contentInfo.setRichUrl(content.getRichUrl());
					contentInfo.setPopupEvent(content.getPopupEvent());
					contentInfo.setTitle(content.getTitle());
					contentInfo.setImageUrl(content.getImageUrl());
					contentInfo.setMessage(content.getMessage());
					contentInfo.setPopupInterval(content.getPopupInterval());

					ContentValues values = ContentsMapper.instance.toValues(contentInfo);
					dbLocal.replaceOrThrow("Contents", null, values);
					// A null settings list leaves the stored settings as they are, and so does an
					// empty list, because nothing is iterated.
					List<ContentSendSettingInput> settings = content.getSettings();
					if (settings != null) {
						saveContentSendSettings(dbLocal, settings, content.getId());
					}
				}

				dbLocal.setTransactionSuccessful();
			} finally {
				dbLocal.endTransaction();
			}
			dbLocal.close();

		}
	}

	public void saveBeacons(List<BeaconInput> beaconList) {
		// Registers beacons in one transaction. A beacon is written only when no row with a
		// nonzero _id already has the same normalized uuid, major, minor and address. Otherwise
		// the entry is skipped entirely, and the stored row keeps all its fields, detection time
		// included.
		AppInitializer helper = this.dbHelper;
		synchronized (AppInitializer.getLock(helper)) {
			SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();

			dbLocal.beginTransaction();
			try {
				for (BeaconInput beacon : beaconList) {
					// 登録済みか事前にチェック
					Cursor cursorAvoidOverwrite = dbLocal.rawQuery("SELECT * from TargetBeaconInfo WHERE _id != 0 AND uuid = ? AND major = ? AND minor = ? AND address = ?",
							new String[]{DeviceInfoProvider.instance.normalizeUuid(beacon.getUuid()), String.valueOf(beacon.getMajor()), String.valueOf(beacon.getMinor()), beacon.getAddress()});
					// The lookup normalizes the uuid because setUuid below stores the normalized
					// form too, so the check compares like with like.
					int avoidOverwriteCount = cursorAvoidOverwrite.getCount();
					cursorAvoidOverwrite.close();
					if (avoidOverwriteCount == 0) {
						long beaconId = beacon.getId();
						Logger.INSTANCE.log("GeoDao", "register beacon: " + beaconId);
						TargetBeaconInfo beaconInfo = new TargetBeaconInfo(0L, 0L, null, null, 0, 0, 0.0, 0.0, 0.0, null, 0, null, 0, 0, 0, null,
								null, null, false, 524287, null);
						// For a beacon that passed the check, a stored row with the same id but a
						// different key is read and then overwritten. Fields not set below, such
						// as wildcard_detected, come from that row.
						Cursor cursorOverwrite = dbLocal.rawQuery("SELECT * from TargetBeaconInfo WHERE _id = ?", new String[]{String.valueOf(beaconId)});
						if (cursorOverwrite.getCount() > 0) {
							cursorOverwrite.moveToFirst();
							beaconInfo = readTargetBeacon(dbLocal, cursorOverwrite);
						}
						cursorOverwrite.close();

						beaconInfo.setId(beaconId);
						beaconInfo.setWildcardId(beacon.getWildcardId());
						beaconInfo.setUuid(DeviceInfoProvider.instance.normalizeUuid(beacon.getUuid()));
						beaconInfo.setMajor(beacon.getMajor());
						beaconInfo.setMinor(beacon.getMinor());
						beaconInfo.setAddress(beacon.getAddress());
						beaconInfo.setName(beacon.getName());
						beaconInfo.setPriority(beacon.getPriority());
						beaconInfo.setTargetBeacon(beacon.getTargetBeacon());
						beaconInfo.setPopupNg(beacon.getPopupNg());
						beaconInfo.setProximity(beacon.getProximity());
						beaconInfo.setLongitude(beacon.getLongitude());
						beaconInfo.setLatitude(beacon.getLatitude());
						beaconInfo.setAltitude(beacon.getAltitude());
						beaconInfo.setAttributesJson(beacon.getAttributesJson());
						// Registration clears any detection time carried over from a stored row
						// with the same id.
						beaconInfo.setLastDetected(null);
						beaconInfo.setGroupIds(beacon.getGroupIds());

						ContentValues values = TargetBeaconInfoMapper.instance.toValues(beaconInfo);
						dbLocal.replaceOrThrow("TargetBeaconInfo", null, values);
					}
				}

				dbLocal.setTransactionSuccessful();
			} finally {
				dbLocal.endTransaction();
			}
			dbLocal.close();

		}
	}

	public void saveGeofences(List<GeofenceInput> geofenceList) {
		// Refreshes the geofence set in one transaction. First every stored geofence whose
		// proximity flag is 0 is deleted, then each input is upserted. Rows with proximity set
		// survive the purge. For them the stored proximity, last-detected, priority and
		// target-beacon values are kept, because only name, position, address and group ids are
		// copied from the input.
		AppInitializer helper = this.dbHelper;
		synchronized (AppInitializer.getLock(helper)) {
			SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();
			dbLocal.beginTransaction();
			try {
				Cursor cursorNotProximity = dbLocal.rawQuery("SELECT * from GeofenceInfo WHERE proximity = 0", new String[0]);
				while (cursorNotProximity.moveToNext()) {
					// Rows are deleted one at a time by _id while the query over proximity-0 rows
					// is walked.
					dbLocal.delete("GeofenceInfo", "_id = ?", new String[]{String.valueOf(cursorNotProximity.getLong(cursorNotProximity.getColumnIndexOrThrow("_id")))});
				}
				cursorNotProximity.close();

				for (GeofenceInput geofence : geofenceList) {
					long geofenceId = geofence.getId();
					GeofenceInfo geofenceInfo = new GeofenceInfo(0L, null, 0.0, 0.0, 0.0, 0.0, false, false, 0L, 0L, null, null, 4095, null);
					Cursor cursor = dbLocal.rawQuery("SELECT * from GeofenceInfo WHERE _id = ?", new String[]{String.valueOf(geofenceId)});
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						geofenceInfo = readGeofence(dbLocal, cursor);
					}
					cursor.close();

					geofenceInfo.setId(geofenceId);
					geofenceInfo.setName(geofence.getName());
					geofenceInfo.setLatitude(geofence.getLatitude());
					geofenceInfo.setLongitude(geofence.getLongitude());
					geofenceInfo.setAltitude(geofence.getAltitude());
					geofenceInfo.setAddress(geofence.getAddress());
					geofenceInfo.setGroupIds(geofence.getGroupIds());

					ContentValues values = GeofenceInfoMapper.instance.toValues(geofenceInfo);
					dbLocal.replaceOrThrow("GeofenceInfo", null, values);
				}

				dbLocal.setTransactionSuccessful();
			} finally {
				dbLocal.endTransaction();
			}
			dbLocal.close();
		}
	}

	public void saveScanResult(String uuidOriginal, int major, int minor, String address, BeaconScanResult scanResult) {
		// Records a detection by upserting the row keyed by the scan result's beacon id. Stored
		// fields not set here, such as name, priority and altitude, are kept. The row is stamped
		// with the current time and marked as wildcard-detected. The uuid is normalized so that
		// findBeacon and findWildcardBeacon, which normalize their input too, can match it.
		AppInitializer helper = this.dbHelper;

		synchronized (AppInitializer.getLock(helper)) {
			SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();

			dbLocal.beginTransaction();
			try {
				long targetBeaconId = scanResult.getBeaconId();

				TargetBeaconInfo targetBeaconInfo = new TargetBeaconInfo(0L, 0L, null, null, 0, 0, 0.0, 0.0, 0.0, null, 0, null, 0, 0, 0, null, null,
						null, false, 524287, null);
				Cursor cursor = dbLocal.rawQuery("SELECT * from TargetBeaconInfo WHERE _id = ?", new String[]{String.valueOf(targetBeaconId)});
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					targetBeaconInfo = readTargetBeacon(dbLocal, cursor);
				}
				cursor.close();

				targetBeaconInfo.setId(targetBeaconId);
				targetBeaconInfo.setWildcardId(scanResult.getWildcardId());
				targetBeaconInfo.setUuid(DeviceInfoProvider.instance.normalizeUuid(uuidOriginal));
				targetBeaconInfo.setMajor(major);
				targetBeaconInfo.setMinor(minor);
				targetBeaconInfo.setAddress(address);
				targetBeaconInfo.setLastDetected(new Date());

				// The beacon counts as a target when the scan result lists any group id: "12,15"
				// gives 1 and an empty string gives 0.
				int targetBeacon = scanResult.getGroupIds().length() > 0 ? 1 : 0;
				targetBeaconInfo.setTargetBeacon(targetBeacon);
				targetBeaconInfo.setProximity(scanResult.getProximity());
				targetBeaconInfo.setPopupNg(scanResult.getPopupNg());
				targetBeaconInfo.setLongitude(scanResult.getLongitude());
				targetBeaconInfo.setLatitude(scanResult.getLatitude());
				targetBeaconInfo.setAttributesJson(scanResult.getAttributesJson());
				// getWildcardDetectedBeacons selects rows by this flag.
				targetBeaconInfo.setWildcardDetected(true);
				targetBeaconInfo.setGroupIds(scanResult.getGroupIds());

				ContentValues values = TargetBeaconInfoMapper.instance.toValues(targetBeaconInfo);
				dbLocal.replaceOrThrow("TargetBeaconInfo", null, values);

				dbLocal.setTransactionSuccessful();
			} finally {
				dbLocal.endTransaction();
			}
			dbLocal.close();

		}
	}
	// endregion

	// region Deletes
	public void deleteTargetBeacon(long beaconId) {
		// Removes one beacon row by id. An unknown id deletes nothing and is not an error.
		AppInitializer helper = this.dbHelper;

		synchronized (AppInitializer.getLock(helper)) {
			SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();

			dbLocal.beginTransaction();
			try {
				dbLocal.delete("TargetBeaconInfo", "_id = ?", new String[]{String.valueOf(beaconId)});
				dbLocal.setTransactionSuccessful();
			} finally {
				dbLocal.endTransaction();
			}
			dbLocal.close();

		}
	}

	public void deleteOldBeacons() {
		// Purges beacons not detected within the last calendar day, together with those whose
		// last_detected is null.
		AppInitializer helper = this.dbHelper;

		synchronized (AppInitializer.getLock(helper)) {
			SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();

			dbLocal.beginTransaction();
			try {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, -1);
				// The cutoff is now minus one day, converted from milliseconds to whole seconds to
				// match the stored column: with a current time of 200,000 s, rows at 113,600 s or
				// earlier are deleted. Calendar.add on DATE keeps the wall-clock time, so across a
				// daylight-saving change the span is 23 or 25 hours.
				dbLocal.delete("TargetBeaconInfo", "last_detected <= ? OR last_detected IS NULL", new String[] { String.valueOf(cal.getTime().getTime() / 1000) });
				dbLocal.setTransactionSuccessful();
			} finally {
				dbLocal.endTransaction();
			}
			dbLocal.close();

		}
	}
	// endregion

	// region Finds
	public TargetBeaconInfo findBeacon(String originalUuid, int major, int minor, String address, double currentLatitude, double currentLongitude) {
		// Resolves a scanned beacon to one stored row, ignoring rows with _id 0. Several hits are
		// narrowed by pickNearestBeacon, and no hit gives null. The lock is held for the whole
		// search so the queries see one consistent table.
		Logger.INSTANCE.log("GeoDao", "findBeacon " + originalUuid + " " + major + " " + minor + " " + address + " " + currentLatitude + " " + currentLongitude);
		AppInitializer helper = this.dbHelper;
		synchronized (AppInitializer.getLock(helper)) {
			SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();
			// Stored beacons hold the normalized uuid.
			String uuid = DeviceInfoProvider.instance.normalizeUuid(originalUuid);

			List<TargetBeaconInfo> beaconList = new ArrayList<>();
			Cursor cursor;
			// When the address equals the configured unknown label, any stored address matches on
			// uuid, major and minor. Objects.equals treats a null address as matching only a null
			// label.
			if (Objects.equals(address, BeaconConfig.accessor.getUnknownLabel())) {
				cursor = dbLocal.rawQuery("SELECT * from TargetBeaconInfo WHERE _id != 0 AND uuid = ? AND major = ? AND minor = ?",
						new String[]{uuid, String.valueOf(major), String.valueOf(minor)});
				while (cursor.moveToNext()) {
					beaconList.add(readTargetBeacon(dbLocal, cursor));
				}
				cursor.close();
			} else {
				// A known address is matched together with the uuid only, without major and minor.
				cursor = dbLocal.rawQuery("SELECT * from TargetBeaconInfo WHERE _id != 0 AND uuid = ? AND address = ?", new String[]{uuid, address});
				while (cursor.moveToNext()) {
					beaconList.add(readTargetBeacon(dbLocal, cursor));
				}
				cursor.close();
				if (beaconList.size() == 0) {
					// The fallback runs only when the address search found nothing. It passes an
					// empty string as the address, so only rows registered without an address
					// qualify.
					cursor = dbLocal.rawQuery("SELECT * from TargetBeaconInfo WHERE _id != 0 AND uuid = ? AND major = ? AND minor = ? AND address = ?",
							new String[]{uuid, String.valueOf(major), String.valueOf(minor), ""});
					while (cursor.moveToNext()) {
						beaconList.add(readTargetBeacon(dbLocal, cursor));
					}
					cursor.close();
				}
			}

			TargetBeaconInfo result = null;
			if (beaconList.size() > 0) {
				if (beaconList.size() > 1) {
					result = pickNearestBeacon(beaconList, currentLatitude, currentLongitude);
				} else {
					result = beaconList.get(0);
				}
			}

			dbLocal.close();
			return result;
		}
	}

	/**
	 * Chooses among several candidates. Beacons linked to at least one beacon group are preferred,
	 * and when none is linked, all candidates are kept.
	 */
	private TargetBeaconInfo pickNearestBeacon(List<TargetBeaconInfo> beaconList, double currentLatitude, double currentLongitude) {
		List<TargetBeaconInfo> beaconListFiltered = new ArrayList<>();
		for (TargetBeaconInfo beacon : beaconList) {
			if (beacon.getGroups().size() > 0) {
				beaconListFiltered.add(beacon);
			}
		}

		// Without any grouped beacon, every candidate stays in the selection
		if (beaconListFiltered.size() <= 0) {
			beaconListFiltered = new ArrayList<>();
			for (TargetBeaconInfo beacon : beaconList) {
				beaconListFiltered.add(beacon);
			}
		}

		TargetBeaconInfo beaconMin = null;
		// When either coordinate is 0 or negative, which includes any position with a negative
		// latitude or longitude, distance is not used. Instead the last candidate with an empty
		// address wins, and the result is null if every candidate has an address.
		if (currentLatitude <= 0 || currentLongitude <= 0) {
			for (TargetBeaconInfo beacon : beaconListFiltered) {
				if (beacon.getAddress().length() == 0) {
					beaconMin = beacon;
				}
			}
		} else {
			double distanceMin = Double.MAX_VALUE;
			for (TargetBeaconInfo beacon : beaconListFiltered) {
				double distance = DeviceInfoProvider.instance.distance(currentLatitude, currentLongitude, beacon.getLatitude(), beacon.getLongitude());
				// The comparison is strict, so on equal distances the earlier candidate is kept.
				// With candidates at 40 and 25 the second is returned; with 25 and 25 the first is
				// returned.
				if (distance < distanceMin) {
					distanceMin = distance;
					beaconMin = beacon;
				}
			}
		}

		return beaconMin;
	}

	/**
	 * Returns the first stored wildcard beacon (wildcard_id not 0) with the normalized uuid. A
	 * non-null major narrows the match, and a null major matches any major. With several matches,
	 * the first row the query returns is used, and no match gives null.
	 */
	public TargetBeaconInfo findWildcardBeacon(String uuidOriginal, Integer major) {
		AppInitializer helper = this.dbHelper;
		synchronized (AppInitializer.getLock(helper)) {
			SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();
			Cursor cursor;
			TargetBeaconInfo result = null;
			if (major != null) {
				cursor = dbLocal.rawQuery("SELECT * from TargetBeaconInfo WHERE wildcard_id != 0 AND uuid = ? AND major = ?", new String[]{DeviceInfoProvider.instance.normalizeUuid(uuidOriginal), major.toString()});
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					result = readTargetBeacon(dbLocal, cursor);
				}
			} else {
				cursor = dbLocal.rawQuery("SELECT * from TargetBeaconInfo WHERE wildcard_id != 0 AND uuid = ?", new String[]{DeviceInfoProvider.instance.normalizeUuid(uuidOriginal)});
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					result = readTargetBeacon(dbLocal, cursor);
				}
			}
			cursor.close();

			dbLocal.close();
			return result;
		}
	}
	// endregion

	// region Gets
	public List<TargetBeaconInfo> getWildcardDetectedBeacons() {
		// Returns every beacon whose wildcard_detected column is 1, as set by saveScanResult, each
		// with its resolved groups. If none match, the list is empty.
		List<TargetBeaconInfo> result = new ArrayList<>();
		AppInitializer helper = this.dbHelper;
		synchronized (AppInitializer.getLock(helper)) {
			SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();

			Cursor cursor = dbLocal.rawQuery("SELECT * from TargetBeaconInfo WHERE wildcard_detected = ?", new String[]{"1"});
			while (cursor.moveToNext()) {
				result.add(readTargetBeacon(dbLocal, cursor));
			}

			cursor.close();

			dbLocal.close();
		}

		return result;
	}

	public List<GeofenceInfo> getAllGeofences() {
		// Returns every stored geofence, whatever its flags, each with its beacon groups resolved.
		List<GeofenceInfo> result = new ArrayList<>();
		AppInitializer helper = this.dbHelper;
		synchronized (AppInitializer.getLock(helper)) {
			SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();

			Cursor cursor = dbLocal.rawQuery("SELECT * from GeofenceInfo", new String[0]);
			while (cursor.moveToNext()) {
				result.add(readGeofence(dbLocal, cursor));
			}

			cursor.close();

			dbLocal.close();
		}
		return result;
	}

	public TargetBeaconInfo getTargetBeacon(long id) {
		// Reads one beacon by id, including _id 0, which the find methods exclude. Returns null
		// when no row exists.
		AppInitializer helper = this.dbHelper;
		synchronized (AppInitializer.getLock(helper)) {
			SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();

			TargetBeaconInfo targetBeaconInfo = null;
			Cursor cursor = dbLocal.rawQuery("SELECT * from TargetBeaconInfo WHERE _id = ?",
					new String[]{String.valueOf(id)});
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				targetBeaconInfo = readTargetBeacon(dbLocal, cursor);
			}

			cursor.close();

			dbLocal.close();
			return targetBeaconInfo;
		}
	}

	public int countTargetBeacons() {
		// Counts every row in TargetBeaconInfo, rows with _id 0 included, by running a full SELECT
		// and reading the cursor's count.
		AppInitializer helper = this.dbHelper;
		synchronized (AppInitializer.getLock(helper)) {
			SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();
			Cursor cursor = dbLocal.rawQuery("SELECT * from TargetBeaconInfo ", new String[0]);
			int count = cursor.getCount();
			cursor.close();

			dbLocal.close();
			return count;
		}
	}

	public GeofenceInfo getGeofence(long id) {
		// Reads one geofence by id, or returns null. shouldTrigger and updateGeofence call this;
		// in updateGeofence the call happens while that method already holds the same reentrant
		// lock.
		AppInitializer helper = this.dbHelper;
		synchronized (AppInitializer.getLock(helper)) {
			SQLiteDatabase dbLocal = AppInitializer.getHelper(helper).getWritableDatabase();

			GeofenceInfo geofenceInfo = null;
			Cursor cursor = dbLocal.rawQuery("SELECT * from GeofenceInfo WHERE _id = ?",
					new String[]{String.valueOf(id)});
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				geofenceInfo = readGeofence(dbLocal, cursor);
			}
			cursor.close();

			dbLocal.close();
			return geofenceInfo;
		}
	}
	// endregion

	public static GeoDao getInstance() {
		// Returns null until provider.getInstance or setInstance has stored an instance.
		return instance;
	}

	/**
	 * Replaces the shared instance. The provider returns whatever is stored here, so storing null
	 * makes the next provider call build a new instance.
	 */
	public static void setInstance(GeoDao geoDao) {
		instance = geoDao;
	}

	public static final class GeoDaoProvider {
		private GeoDaoProvider() {
		}

		public GeoDao getInstance() {
			// Double-checked creation: the unlocked check avoids locking once an instance exists,
			// and the second check inside the lock stops two threads that both saw null from each
			// building one. The lock is this provider object, not the database lock.
			GeoDao instance = GeoDao.getInstance();
			if (instance == null) {
				synchronized (this) {
					instance = GeoDao.getInstance();
					if (instance == null) {
						instance = new GeoDao(null);
						GeoDao.setInstance(instance);
					}
				}
			}

			return instance;
		}

		/**
		 * The marker argument is ignored; construction runs the private no-argument constructor.
		 */
		public GeoDaoProvider(DefaultConstructorMarker $constructor_marker) {
			this();
		}
	}

	// Arguments whose bit is set in mask fall back to null
	public static void updateGeofenceDefaults$default(GeoDao $this, long id, Boolean isProximity, Boolean isLastDetected, Long priority, Long targetBeacon, int mask, Object marker) {
		// Bit values map to arguments as 2 for proximity, 4 for last detected, 8 for priority and
		// 16 for target beacon. Mask 10 sets bits 2 and 8, so proximity and priority stay as
		// stored while the other two values pass through. Bit 1 and marker are not read.
		if ((mask & 2) != 0) {
			isProximity = null;
		}

		if ((mask & 4) != 0) {
			isLastDetected = null;
		}

		if ((mask & 8) != 0) {
			priority = null;
		}

		if ((mask & 16) != 0) {
			targetBeacon = null;
		}

		$this.updateGeofence(id, isProximity, isLastDetected, priority, targetBeacon);
	}

	/**
	 * Used by the provider to build the shared instance. The argument is ignored, and setup
	 * happens in the private constructor.
	 */
	public GeoDao(DefaultConstructorMarker $constructor_marker) {
		this();
	}
}
