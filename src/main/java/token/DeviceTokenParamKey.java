package token;

/**
 * Keys of a worker's input or output data.
 */
public enum DeviceTokenParamKey {
    TOKEN("token");

    private final String key;

    DeviceTokenParamKey(String str) {
        key = str;
    }

    public String getKey() {
        return key;
    }
}
