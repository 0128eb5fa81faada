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

	public final ValnerioPlugin getActivity() {
		return currentActivity;
	}
}
