package model;

/**
 * Kinds of contents log rows.
 */
public enum LogCategory {
    PUSH(1);

    private final int value;

    LogCategory(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
