package token;

/**
 * Keys of a worker's input or output data.
 */
public enum DeviceTokenParamKey {
    TOKEN("token");

    private final String key;

    DeviceTokenParamKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
