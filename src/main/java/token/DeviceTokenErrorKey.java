package token;

/**
 * Keys of a worker's input or output data.
 */
public enum DeviceTokenErrorKey {
    FAILURE_REASON("failure_reason");

    private final String key;

    DeviceTokenErrorKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
