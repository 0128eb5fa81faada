/*
 * Drives ImaAdsController through Sdk fakes that record calls into one shared log, so each test
 * checks the exact order of calls on the ads manager, the break listener and the content player.
 * setUp loads a manager first, so every test starts from an initialized one. play clears the log
 * before feeding events, so only the events' own effects remain. The last test checks that
 * DeferredCallback holds events until a delegate arrives.
 */
package app.ads;

import static com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import io.flutter.plugin.common.EventChannel;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import jp.co.cylalix.chuun.AppHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ImaAdsController's ad event branches, with Sdk playing the ad service; DeferredCallback's replay. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final List<String> log = new ArrayList<>();
    private ImaAdsController ads;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        ads = new ImaAdsController(ctx, Sdk.fake(AdBreakListener.class, log, null), Sdk.fake(ContentPlayer.class, log, null));
        ads.initialize(new FrameLayout(ctx));
        ads.onAdsManagerLoaded(Sdk.loaded(log));
    }

    /** The calls the ad events cause, on the manager and the listener. */
    private List<String> play(AdEvent.AdEventType... types) {
        log.clear();
        for (AdEvent.AdEventType type : types) {
            ads.onAdEvent(Sdk.event(type));
        }
        return log;
    }

    @Test
    public void adEventsDriveTheManagerAndTheContent() {
        // setUp's loading already left these four calls on the log, in this order, before any
        // event is played.
        assertEquals(List.of("getAdsManager", "addAdErrorListener", "addAdEventListener", "init"), log);
        assertEquals(List.of("start"), play(LOADED));
        assertEquals(List.of("onContentPauseRequested"), play(CONTENT_PAUSE_REQUESTED));
        // PAUSED and RESUMED set what the next tap does: resume a paused ad, pause a playing one.
        assertEquals(List.of("resume", "pause", "pause"), play(PAUSED, TAPPED, TAPPED, RESUMED, TAPPED));
        assertEquals(List.of("onContentResumeRequested"), play(CONTENT_RESUME_REQUESTED));
        assertEquals(List.of("destroy", "onAdsCompleted"), play(ALL_ADS_COMPLETED));
    }

    @Test
    public void errorsEndTheAds() {
        // A fetch error destroys the manager before the listener hears of the error.
        assertEquals(List.of("destroy", "onAdsError"), play(AD_BREAK_FETCH_ERROR));
        log.clear();
        // The fake event answers getError with the AdError passed in as its answer, so the
        // controller has a real error to read.
        ads.onAdError(Sdk.fake(AdErrorEvent.class, log, new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_LOAD_TIMEOUT, "timeout")));
        // Unlike the fetch error, this path does not destroy the manager, and it asks the content
        // to resume after reporting.
        assertEquals(List.of("getError", "onAdsError", "onContentResumeRequested"), log);
    }

    /** release during an ad stops the progress timer's thread and destroys the manager. */
    @Test
    public void releaseDuringAnAdStopsProgressAndTheManager() throws Exception {
        // A one-element array lets the lambda record which thread delivers progress ticks.
        Thread[] timer = new Thread[1];
        ads.getCallbacks().add((VideoAdPlayer.VideoAdPlayerCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {VideoAdPlayer.VideoAdPlayerCallback.class},
                (p, m, a) -> m.getName().equals("onAdProgress") ? timer[0] = Thread.currentThread() : null));
        ads.adDisplayContainer.getPlayer().playAd(null);
        // Waits up to 5 s for the first tick, so release happens while the timer is running.
        AppHarness.await("a progress tick", 5000, () -> timer[0] != null);
        log.clear();
        ads.release();
        // The join is bounded, so a timer that never stops fails the assertion instead of hanging
        // the test.
        timer[0].join(5000);
        assertFalse(timer[0].isAlive());
        assertEquals("destroy", log.get(0));
    }

    @Test
    public void deferredCallbackReplaysInOrderUntilEndOfStream() {
        List<String> got = new ArrayList<>();
        EventChannel.EventSink sink = Sdk.fake(EventChannel.EventSink.class, got, null);
        DeferredCallback events = new DeferredCallback();
        events.success("a");
        events.error("E", "failed", null);
        // A null delegate still leaves the events held, as the empty list checked below shows.
        events.setDelegate(null);
        events.endOfStream();
        events.success("late");
        assertTrue(got.isEmpty());
        events.setDelegate(sink);
        // Dropped as well: after endOfStream nothing more reaches the sink, even with a delegate
        // set.
        events.success("later");
        assertEquals(List.of("success a", "error E", "endOfStream"), got);
        // With its delegate set before any event, a callback passes events straight through, here
        // landing at index 3 of the shared list.
        DeferredCallback live = new DeferredCallback();
        live.setDelegate(sink);
        live.success("now");
        assertEquals("success now", got.get(3));
    }
}
