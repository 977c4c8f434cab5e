// Stand-in for the maker's shared library luwa.marlin.web.health, which no registry serves.
package luwa.marlin.web.health.periodic;

import java.time.ZonedDateTime;

public final class LastRunResult {
    public final boolean success;
    public final ZonedDateTime end;
    public final String details;

    public LastRunResult(boolean success, ZonedDateTime end, String details) {
        this.success = success;
        this.end = end;
        this.details = details;
    }
}
