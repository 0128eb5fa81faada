package constants;

/**
 * Extras of the intent a content notification opens.
 */
public enum ContentKey {
    BEACON_ID("key.bb.notification.beaconId"),

    CONTENT("key.bb.notification.content"),

    NOTIFICATION_CREATOR("key.bb.notification.creator");

    private final String key;

    ContentKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
