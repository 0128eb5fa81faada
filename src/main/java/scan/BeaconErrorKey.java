package scan;

/**
 * Keys of a worker's input or output data.
 */
public enum BeaconErrorKey {
    FAILURE_REASON("failure_reason"),

    SUCCESS_BEACON_ID("success_beacon_id");

    private final String key;

    BeaconErrorKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
