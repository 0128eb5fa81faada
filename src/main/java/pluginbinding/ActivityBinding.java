/*
 * Declares what a host gives to code bound to an activity. It provides the Activity, a lifecycle
 * typed only as Object, and add and remove methods for activity-result, new-intent and
 * permission-result listeners.
 */
package pluginbinding;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.NewIntentListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

public interface ActivityBinding {

    Activity getActivity();

    Object getLifecycle();

    void addActivityResultListener(ActivityResultListener listener);

    void addOnNewIntentListener(NewIntentListener listener);

    void addRequestPermissionsResultListener(RequestPermissionsResultListener listener);

    void removeActivityResultListener(ActivityResultListener listener);

    void removeOnNewIntentListener(NewIntentListener listener);

    /**
     * Callbacks that carry instance state in a Bundle, for saving and restoring.
     */
    interface StateListener {
        void onRestoreInstanceState(Bundle bundle);

        void onSaveInstanceState(Bundle bundle);
    }
}
