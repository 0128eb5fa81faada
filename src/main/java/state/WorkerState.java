package state;

/**
 * Lock states kept in preferences between worker runs.
 */
public enum WorkerState {
    RUNNING("running"),

    STOP("stop");

    private final String key;

    WorkerState(String str) {
        key = str;
    }

    public String getKey() {
        return key;
    }
}
