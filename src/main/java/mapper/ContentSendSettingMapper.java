/*
 * Builds the ContentValues for one content send-setting row, copying the owning content id, the
 * popup day and time window, and the no-popup settings under their column names.
 */
package mapper;

import android.content.ContentValues;

import entity.ContentSendSetting;

/** ContentSendSetting to a ContentSendSetting row. */
public final class ContentSendSettingMapper {
	public static final ContentSendSettingMapper instance = new ContentSendSettingMapper();

	private ContentSendSettingMapper() {
	}

	public ContentValues toValues(ContentSendSetting setting) {
		ContentValues values = new ContentValues();
		// _id is always written, so the setting's own id keys the row instead of SQLite assigning
		// one.
		values.put("_id", setting.getId());
		values.put("contents_id", setting.getContentsId());
		values.put("popup_day", setting.getPopupDay());
		values.put("popup_start_time", setting.getPopupStartTime());
		values.put("popup_end_time", setting.getPopupEndTime());
		values.put("is_nopop_natlholiday", setting.getNopopNatlholiday());
		values.put("nopop_date", setting.getNopopDate());
		return values;
	}
}
