/*
 * Builds the ContentValues for one beacon group row through a shared stateless instance, copying
 * each field under its column name; _id is always written, so the group's own id keys the row.
 */
package mapper;

import android.content.ContentValues;

import entity.BeaconGroup;

/** BeaconGroup to a BeaconGroup row; the id lists are stored comma-joined. */
public final class BeaconGroupMapper {
	public static final BeaconGroupMapper instance = new BeaconGroupMapper();

	private BeaconGroupMapper() {
	}

	public ContentValues toValues(BeaconGroup group) {
		ContentValues values = new ContentValues();
		values.put("_id", group.getId());
		values.put("name", group.getName());
		values.put("type", group.getType());
		values.put("extra_info", group.getExtraInfo());
		// Ids "3" and "7" become "3,7"; a null list makes String.join throw.
		values.put("content_id_list", String.join(",", group.getContentIds()));
		values.put("usergroup_id_list", String.join(",", group.getUserGroupIds()));
		return values;
	}
}
