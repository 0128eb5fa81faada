package be;

/**
 * Keys of a worker's input or output data.
 */
public enum UserStatusErrorKey {
    FAILURE_REASON("failure_reason");

    private final String key;

    UserStatusErrorKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
