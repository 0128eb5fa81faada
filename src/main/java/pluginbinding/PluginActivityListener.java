/*
 * Lists the activity events a host forwards: attach and detach (with separate calls for
 * configuration changes), instance state save and restore, activity results, new intents and
 * permission results. The two result methods return a boolean.
 */
package pluginbinding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;

import io.flutter.embedding.android.ExclusiveAppComponent;

public interface PluginActivityListener {

    void detachFromActivityForConfigChanges();

    void attachToActivity(ExclusiveAppComponent<Activity> flutterActivity, Lifecycle lifecycle);

    void detachFromActivity();

    void reattachToActivityForConfigChanges();

    void onRestoreInstanceState(Bundle bundle);

    void onSaveInstanceState(Bundle bundle);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
