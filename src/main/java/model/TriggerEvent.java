package model;

/**
 * Beacon events. The value is the event code stored in logs and compared with a content's popup event.
 */
public enum TriggerEvent {
    ENTER(1),

    EXIT(2),

    SCAN_ERROR(9);

    private final int value;

    TriggerEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
