// Stand-in for the Flutter engine's MethodChannel, part of this project's stubs/.
package io.flutter.plugin.common;

/**
 * A named channel on a messenger. Native code handles Dart's calls through its handler and calls
 * Dart with invokeMethod.
 */
public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Replaces any handler set earlier for this channel name on the same messenger.
     */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /**
     * Sends the call to the Dart side; no answer comes back.
     */
    public void invokeMethod(String method, Object arguments) {
        messenger.sendToDart(name, method, arguments);
    }

    /**
     * The answer to one call from Dart.
     */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
