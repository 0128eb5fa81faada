package app.ads;

import static com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType.*;

import android.content.Context;
import android.provider.Settings;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.AdEvent;

import io.flutter.plugin.common.EventChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example (not in the normal test run): ImaAdsController with the real IMA SDK on a content player.
 * No ad server can be reached, so Sdk plays the ad service: it hands over an ads manager, then the
 * ad events. Then DeferredCallback holds stream events until a delegate is set.
 * Run: mvn -q test -Dtest=AdsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {
    @Test
    public void run() {
        Context ctx = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        List<String> calls = new ArrayList<String>() {
            @Override
            public boolean add(String call) {
                System.out.println("  -> " + call);
                return super.add(call);
            }
        };
        ImaAdsController ads = new ImaAdsController(ctx, Sdk.fake(AdBreakListener.class, calls, null), Sdk.fake(ContentPlayer.class, calls, null));
        ads.initialize(new FrameLayout(ctx));
        System.out.println("> request ads (placeholders filled from the clock, the device and the content player)");
        ads.requestAds("https://ads.example/tag?correlator=%7Brandom%7D&d=%7Bdevice%7D&idtype=%7Bidtype%7D&rdid=%7Buuid%7D&url=%7Breferrer_url%7D&vpt=%7Bstreaming_type%7D");
        System.out.println("> ad service: ads manager loaded");
        ads.onAdsManagerLoaded(Sdk.loaded(calls));
        for (AdEvent.AdEventType type : new AdEvent.AdEventType[] {LOADED, CONTENT_PAUSE_REQUESTED, TAPPED, TAPPED, CONTENT_RESUME_REQUESTED, ALL_ADS_COMPLETED}) {
            System.out.println("> ad service: " + type);
            ads.onAdEvent(Sdk.event(type));
        }
        System.out.println("> DeferredCallback without a delegate: success 1, error E, endOfStream, success 2");
        DeferredCallback events = new DeferredCallback();
        events.success(1);
        events.error("E", "failed", null);
        events.endOfStream();
        events.success(2);
        System.out.println("> delegate set: held events replayed in order, what came after endOfStream dropped");
        events.setDelegate(Sdk.fake(EventChannel.EventSink.class, calls, null));
    }
}
