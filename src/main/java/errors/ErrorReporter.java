package errors;

import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Takes failures that a component cannot handle itself: logs them and disables that component,
 * which checks isDisabled before doing any more work.
 */
public final class ErrorReporter {
    private static final String TAG = "ErrorReporter";
    private static final Set<Class<?>> disabled = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private ErrorReporter() {
    }

    public static void report(Throwable t, Class<?> source) {
        Log.e(TAG, "Disabling " + source.getName() + " after an error", t);
        disabled.add(source);
    }

    public static boolean isDisabled(Class<?> source) {
        return disabled.contains(source);
    }
}
