package state;

/**
 * Lock states kept in preferences between worker runs.
 */
public enum WorkerState {
    RUNNING("running"),

    STOP("stop");

    private final String key;

    WorkerState(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
