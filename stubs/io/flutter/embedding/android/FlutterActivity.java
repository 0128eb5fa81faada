// Stand-in for the Flutter engine's FlutterActivity, part of this project's stubs/.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * An activity that creates a FlutterEngine when it is created and hands it to
 * configureFlutterEngine, where subclasses register their channels.
 */
public class FlutterActivity extends Activity implements ExclusiveAppComponent<Activity> {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Called once from onCreate with the new engine. Subclasses override it.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /**
     * The engine made in onCreate; null before onCreate.
     */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public Activity getActivity() {
        return this;
    }
}
