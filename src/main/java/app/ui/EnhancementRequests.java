package app.ui;

import java.util.LinkedHashMap;

/**
 * Enhancement requests in flight, each with the time it was sent. A scope ("chat", "group") is
 * dropped whole when its socket starts over.
 */
public final class EnhancementRequests {
    public final LinkedHashMap<EnhancementKey, Long> requests = new LinkedHashMap<>();

    public void record(String scope, int id, String language, long time) {
        requests.put(EnhancementKey.of(id, scope, language), time);
    }

    public void logEvent(String scope) {
        requests.keySet().removeIf(key -> key.scope.equals(scope));
    }
}
