package registry;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Holds the running activity, from which the SDK starts its screens.
 */
public final class ActivityRegistry {
	private static WeakReference<Activity> current = new WeakReference<>(null);

	private ActivityRegistry() {
	}

	public static void register(Activity activity) {
		current = new WeakReference<>(activity);
	}

	/**
	 * null when none is registered or it has been destroyed.
	 */
	public static Activity getActivity() {
		Activity activity = current.get();
		return activity == null || activity.isDestroyed() ? null : activity;
	}
}
