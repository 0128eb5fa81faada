// Stand-in for the Flutter engine's ExclusiveAppComponent, part of this project's stubs/.
package io.flutter.embedding.android;

/**
 * A component (here an activity) that holds a FlutterEngine for itself alone.
 */
public interface ExclusiveAppComponent<T> {
}
