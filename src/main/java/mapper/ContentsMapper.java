/*
 * Builds the ContentValues for one contents row. Every field except _id maps to a column prefixed
 * content_, covering the URLs, title, message, thumbnail rect, popup interval and event, and the
 * publication window.
 */
package mapper;

import android.content.ContentValues;

import entity.ContentInfo;

/** ContentInfo to a Contents row; its settings go to ContentSendSetting through their own mapper. */
public final class ContentsMapper {
	public static final ContentsMapper instance = new ContentsMapper();

	private ContentsMapper() {
	}

	public ContentValues toValues(ContentInfo content) {
		ContentValues values = new ContentValues();
		// _id is always written, so the content's own id keys the row.
		values.put("_id", content.getId());
		values.put("content_url", content.getContentUrl());
		values.put("content_rich_url", content.getRichUrl());
		values.put("content_image_url", content.getImageUrl());
		values.put("content_title", content.getTitle());
		values.put("content_message", content.getMessage());
		values.put("content_thumbnail_rect", content.getThumbnailRect());
		values.put("content_popup_interval", content.getPopupInterval());
		values.put("content_popup_event", content.getPopupEvent());
		values.put("content_pub_from", content.getPubFrom());
		values.put("content_pub_to", content.getPubTo());
		return values;
	}
}
