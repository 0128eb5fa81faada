// Stand-in for the Flutter engine's EventChannel, part of this project's stubs/.
package io.flutter.plugin.common;

/**
 * Holds the sink type through which native code streams events to Dart.
 */
public final class EventChannel {

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }
}
