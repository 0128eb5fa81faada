package sendlog;

/**
 * Keys of a worker's input or output data.
 */
public enum SendLogErrorKey {
    FAILURE_REASON("failure_reason");

    private final String key;

    SendLogErrorKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
