package sendlog;

/**
 * Keys of a worker's input or output data.
 */
public enum SendLogErrorKey {
    FAILURE_REASON("failure_reason");

    private final String key;

    SendLogErrorKey(String str) {
        key = str;
    }

    public String getKey() {
        return key;
    }
}
