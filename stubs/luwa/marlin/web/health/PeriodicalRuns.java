// Stand-in for the maker's shared library luwa.marlin.web.health, which no registry serves.
package luwa.marlin.web.health;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Optional;

import luwa.marlin.web.health.periodic.LastRunResult;

public final class PeriodicalRuns {
    private PeriodicalRuns() {}

    public static LastRunResult lastRunResultFor(boolean success, ZonedDateTime end, String details) {
        return new LastRunResult(success, end, details);
    }

    /**
     * Puts the boot time and, where there is a last run, its end, success and details into the map.
     */
    public static void expressInDetail(Optional<LastRunResult> lastRun, ZonedDateTime bootedAt,
                                       Map<String, String> details) {
        details.put("bootedAt", bootedAt.toString());
        lastRun.ifPresent(run -> {
            details.put("lastRunEnd", run.end.toString());
            details.put("lastRunSuccess", String.valueOf(run.success));
            details.put("lastRunDetails", run.details);
        });
    }
}
