/*
 * Builds the ContentValues for one user group row from a TimedContentGroup, including its group_id
 * and its content id list.
 */
package mapper;

import android.content.ContentValues;

import entity.TimedContentGroup;

/** TimedContentGroup to a UserGroup row; the content ids are stored comma-joined. */
public final class UserGroupMapper {
	public static final UserGroupMapper instance = new UserGroupMapper();

	private UserGroupMapper() {
	}

	public ContentValues toValues(TimedContentGroup group) {
		ContentValues values = new ContentValues();
		values.put("_id", group.getId());
		values.put("name", group.getName());
		values.put("extra_info", group.getExtraInfo());
		values.put("group_id", group.getGroupId());
		// Ids "4" and "9" become "4,9"; a null list makes String.join throw.
		values.put("content_id_list", String.join(",", group.getContentIds()));
		return values;
	}
}
