package app.ads;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;

import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Plays the ad service's part for ImaAdsController: an ads manager of its own, the event that hands
 * it over, and ad events. Every fake writes the calls it gets to a log, as "name" or "name arg".
 */
final class Sdk {
    private Sdk() {
    }

    /** A T that logs each call and answers: getAdsManager → manager, getType → type, isLive → false, 0 for numbers. */
    static <T> T fake(Class<T> type, List<String> log, Object answer) {
        return type.cast(Proxy.newProxyInstance(Sdk.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            Class<?> r = m.getReturnType();
            if (r == String.class) return type.getSimpleName();
            log.add(m.getName() + (a != null && (a[0] instanceof String || a[0] instanceof Integer) ? " " + a[0] : ""));
            return r == boolean.class ? false : r == long.class ? 0L : r == int.class ? 0 : r.isPrimitive() ? null : answer;
        }));
    }

    static AdsManagerLoadedEvent loaded(List<String> log) {
        return fake(AdsManagerLoadedEvent.class, log, fake(AdsManager.class, log, null));
    }

    static AdEvent event(AdEvent.AdEventType type) {
        return fake(AdEvent.class, new java.util.ArrayList<>(), type);
    }
}
