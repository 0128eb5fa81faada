/*
 * Names the keys under which a detected beacon's identity, signal strength, position, accuracy and
 * distance are put into or read from a worker's data; getKey gives each key's string.
 */
package scan;

/**
 * Keys of a worker's input or output data.
 */
public enum BeaconInputKey {
    UUID("uuid"),

    MAJOR("major"),

    MINOR("minor"),

    RSSI("rssi"),

    LATITUDE("latitude"),

    LONGITUDE("longitude"),

    ALTITUDE("altitude"),

    ADDRESS("address"),

    ACCURACY_HORIZONTAL("accuracy_horizontal"),

    ACCURACY_ALTITUDE("accuracy_altitude"),

    TIMELAG("timelag"),

    DETECTED_DISTANCE("detected_distance");

    private final String key;

    BeaconInputKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
