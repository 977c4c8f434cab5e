// Stand-in for the maker's shared library luwa.marlin.web.health, which no registry serves.
package luwa.marlin.web.health;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;

public final class Healthcheck {
    private Healthcheck() {}

    public enum Status {
        good, bad
    }

    /**
     * The JSON body {"status": ..., "details": {...}}.
     */
    public static String overallHealthAs(Status status, Map<String, String> details) {
        final Map<String, Object> health = new LinkedHashMap<>();
        health.put("status", status.name());
        health.put("details", details);
        return new Gson().toJson(health);
    }
}
