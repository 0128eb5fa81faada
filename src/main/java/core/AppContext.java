package core;

import android.content.Context;

/** Holds the application context that AppInitializer.initialize keeps. */
public final class AppContext {
	private static Context context;

	private AppContext() {
	}

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		AppContext.context = context;
	}
}
