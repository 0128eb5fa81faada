// Stand-in for the Flutter engine's FlutterEngineCache, part of this project's stubs/.
package io.flutter.embedding.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide engines by id. A later put under the same id replaces the earlier engine.
 */
public final class FlutterEngineCache {
    private static final FlutterEngineCache INSTANCE = new FlutterEngineCache();

    private final Map<String, FlutterEngine> engines = new ConcurrentHashMap<>();

    private FlutterEngineCache() {
    }

    public static FlutterEngineCache getInstance() {
        return INSTANCE;
    }

    public void put(String id, FlutterEngine engine) {
        engines.put(id, engine);
    }

    /**
     * Null when nothing is cached under the id.
     */
    public FlutterEngine get(String id) {
        return engines.get(id);
    }
}
