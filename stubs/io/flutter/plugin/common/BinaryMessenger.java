// Stand-in for the Flutter engine's BinaryMessenger, part of this project's stubs/.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Plays the Dart side of one engine. callFromDart delivers a call to the handler set for its
 * channel and returns the answer; every call native code makes to Dart is recorded in order.
 * Safe to use from several threads.
 */
public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<Message> messagesToDart = new ArrayList<>();
    private Consumer<Message> messageListener;

    /**
     * Calls the channel's handler on this thread, as Dart would, and returns its answer. A
     * RuntimeException from the handler becomes an error with code "error" and the exception's
     * message. With no handler the answer is notImplemented; a handler that does not answer
     * before it returns gives "none".
     */
    public Reply callFromDart(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        if (handler == null) {
            return new Reply("notImplemented", null, null, null, null);
        }
        ReplyResult result = new ReplyResult();
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.getMessage(), null);
        }
        Reply reply = result.reply;
        return reply != null ? reply : new Reply("none", null, null, null, null);
    }

    /**
     * Everything native code has invoked on this messenger so far, oldest first.
     */
    public synchronized List<Message> getMessagesToDart() {
        return new ArrayList<>(messagesToDart);
    }

    /**
     * Called with each message to Dart as it is sent; null stops it.
     */
    public synchronized void setMessageListener(Consumer<Message> listener) {
        messageListener = listener;
    }

    synchronized void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    synchronized void sendToDart(String channel, String method, Object arguments) {
        Message message = new Message(channel, method, arguments);
        messagesToDart.add(message);
        if (messageListener != null) {
            messageListener.accept(message);
        }
    }

    private static String show(Object value) {
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }

    /**
     * One call native code made to Dart.
     */
    public static final class Message {
        public final String channel;
        public final String method;
        public final Object arguments;

        Message(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + show(arguments);
        }
    }

    /**
     * The answer to one call from Dart. kind is "success" (value), "error" (code, message, details),
     * "notImplemented" or "none".
     */
    public static final class Reply {
        public final String kind;
        public final Object value;
        public final String code;
        public final String message;
        public final Object details;

        Reply(String kind, Object value, String code, String message, Object details) {
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
            this.details = details;
        }

        @Override
        public String toString() {
            switch (kind) {
                case "success":
                    return "success: " + show(value);
                case "error":
                    return "error " + code + ": " + message + (details != null ? " " + show(details) : "");
                default:
                    return kind;
            }
        }
    }

    /**
     * Keeps the first answer a handler gives.
     */
    private static final class ReplyResult implements MethodChannel.Result {
        private volatile Reply reply;

        @Override
        public void success(Object result) {
            answer(new Reply("success", result, null, null, null));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer(new Reply("error", null, errorCode, errorMessage, errorDetails));
        }

        @Override
        public void notImplemented() {
            answer(new Reply("notImplemented", null, null, null, null));
        }

        private synchronized void answer(Reply given) {
            if (reply == null) {
                reply = given;
            }
        }
    }
}
