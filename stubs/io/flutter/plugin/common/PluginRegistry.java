// Stand-in for the Flutter engine's PluginRegistry, part of this project's stubs/.
package io.flutter.plugin.common;

import android.content.Intent;

/**
 * Holds the listener types through which plugins receive an activity's callbacks. Each returns
 * true when it handled the callback.
 */
public interface PluginRegistry {

    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
