package contents;

/**
 * Keys of a worker's input or output data.
 */
public enum ApiErrorKey {
    FAILURE_REASON("failure_reason");

    private final String key;

    ApiErrorKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
