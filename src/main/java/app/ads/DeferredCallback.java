/*
 * Buffers event-channel events (successes, errors and end of stream) until a delegate sink is set,
 * then replays them in arrival order. Once a delegate is present, each new event still passes
 * through the same queue and is flushed at once. After endOfStream, nothing else is queued, so
 * later events are dropped.
 */
package app.ads;

import java.util.ArrayList;

import io.flutter.plugin.common.EventChannel;

final class DeferredCallback implements EventChannel.EventSink {
    private EventChannel.EventSink delegate;
    private ArrayList<Object> pending = new ArrayList<>();
    private boolean finished = false;

    private void queue(Object result) {
        if (!finished) pending.add(result);
    }

    private void flush() {
        // Without a delegate, entries stay pending and are replayed by setDelegate.
        if (delegate == null) return;
        for (Object entry : pending) {
            if (entry instanceof CompletionMarker) {
                delegate.endOfStream();
            } else if (entry instanceof ErrorRecord) {
                ErrorRecord err = (ErrorRecord) entry;
                delegate.error(err.code, err.message, err.data);
            } else {
                delegate.success(entry);
            }
        }
        // Clearing after the full pass means each entry reaches the delegate once.
        pending.clear();
    }

    // End of stream: queued and delivered like any other event, after which nothing more is queued.
    @Override
    public void endOfStream() {
        queue(new CompletionMarker());
        flush();
        finished = true;
    }

    /**
     * Replays anything buffered into the new delegate; a null delegate just resumes buffering.
     */
    public void setDelegate(EventChannel.EventSink newDelegate) {
        delegate = newDelegate;
        flush();
    }

    @Override
    public void error(String code, String message, Object details) {
        queue(new ErrorRecord(code, message, details));
        flush();
    }

    @Override
    public void success(Object result) {
        queue(result);
        flush();
    }

    private static class CompletionMarker {
    }

    private static class ErrorRecord {
        String code;
        String message;
        Object data;

        ErrorRecord(String code, String message, Object data) {
            this.code = code;
            this.message = message;
            this.data = data;
        }
    }
}
