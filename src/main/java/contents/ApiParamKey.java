package contents;

/**
 * Keys of a worker's input or output data.
 */
public enum ApiParamKey {
    SEND_CATEGORY("send_category"),

    PAGE("page"),

    PAGE_SIZE("page_size"),

    FROM("from"),

    TO("to");

    private final String key;

    ApiParamKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
