package model;

/**
 * Whether a beacon log row belongs to a monitored beacon.
 */
public enum BeaconCategory {
    TARGET_BEACON(1),

    NOT_TARGET_BEACON(2);

    private final int value;

    BeaconCategory(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
