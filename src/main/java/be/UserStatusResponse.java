package be;

import org.json.JSONObject;

import util.ApiClient;

/**
 * API response: "status" is "OK" on success, otherwise "message" says why.
 */
public final class UserStatusResponse {
	public static final Companion companion = new Companion();

	private String status;
	private String message;
	private UserStatusData data;

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public UserStatusData getData() {
		return data;
	}

	public static final class Companion {
		private Companion() {
		}

		/**
		 * null for no body or a body without "status".
		 */
		public UserStatusResponse parse(JSONObject body) {
			return ApiClient.INSTANCE.parse(body, UserStatusResponse.class);
		}
	}
}
