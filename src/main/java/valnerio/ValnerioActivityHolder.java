package valnerio;

public final class ValnerioActivityHolder {
	public static final ValnerioActivityHolder instance = new ValnerioActivityHolder();
	private static ValnerioPlugin currentActivity;

	private ValnerioActivityHolder() {
	}

	public final void setActivity(ValnerioPlugin activity) {
		// Each call replaces the previous instance; only the latest one is held.
		currentActivity = activity;
	}

	public final void clearActivity(ValnerioPlugin activity) {
		// Only the instance still held is cleared when it is destroyed; a newer one stays.
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}

	public final ValnerioPlugin getActivity() {
		return currentActivity;
	}
}
