package contents;

import org.json.JSONObject;

import util.ApiClient;

/**
 * API response: "status" is "OK" on success, otherwise "message" says why.
 */
public final class ApiResponse {
	public static final Companion Companion = new Companion();

	private String status;
	private String message;

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public static final class Companion {
		private Companion() {
		}

		/**
		 * null for no body or a body without "status".
		 */
		public ApiResponse parse(JSONObject body) {
			return ApiClient.INSTANCE.parse(body, ApiResponse.class);
		}
	}
}
