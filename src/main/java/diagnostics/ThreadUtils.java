package diagnostics;

/**
 * Reads a thread's current stack for diagnostic records.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * The thread's current stack, innermost frame first, one frame per line.
     */
    public static String getStackTrace(Thread thread) {
        StringBuilder text = new StringBuilder();
        for (StackTraceElement frame : thread.getStackTrace()) {
            text.append(frame).append('\n');
        }
        return text.toString();
    }

    /**
     * A thread is worth saving while it is alive and has a stack to show.
     */
    public static boolean isMonitored(Thread thread) {
        return thread != null && thread.isAlive() && thread.getStackTrace().length > 0;
    }
}
