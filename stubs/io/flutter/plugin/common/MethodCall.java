// Stand-in for the Flutter engine's MethodCall, part of this project's stubs/.
package io.flutter.plugin.common;

import java.util.Map;

/**
 * A call from Dart: the method name and its arguments.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The value under key when the arguments are a map; null when there are no arguments or no such
     * key. Arguments of another type throw ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        }
        return (T) ((Map<?, ?>) arguments).get(key);
    }
}
