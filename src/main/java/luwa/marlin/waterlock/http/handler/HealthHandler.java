/*
 * Answers health requests with a JSON body describing the import processor's last run.
 * handleRequest starts from a good status, lets determineLastRun replace it and fill a details
 * map, then sends both through overallHealthAs. The status turns bad only when the latest finished
 * run failed; before any run it is good.
 */
package luwa.marlin.waterlock.http.handler;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import luwa.marlin.waterlock.engine.generic.Processor;
import luwa.marlin.web.health.Healthcheck;
import luwa.marlin.web.health.PeriodicalRuns;
import luwa.marlin.web.health.periodic.BootTimeAware;
import luwa.marlin.web.health.periodic.LastRunResult;

import static io.undertow.util.Headers.CONTENT_TYPE;
import static luwa.marlin.web.health.Healthcheck.overallHealthAs;
import static luwa.marlin.web.health.PeriodicalRuns.lastRunResultFor;

public class HealthHandler extends BootTimeAware implements HttpHandler {
    private final Processor importProcess;

    public HealthHandler(Processor importProcess) {
        this.importProcess = importProcess;
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        Healthcheck.Status currentStatus = Healthcheck.Status.good;
        final Map<String, String> details = new HashMap<>();
        currentStatus = determineLastRun(currentStatus, details);
        exchange.getResponseHeaders().put(CONTENT_TYPE, "application/json; charset=utf-8");
        exchange.getResponseSender().send(overallHealthAs(currentStatus, details));
    }

    private Healthcheck.Status determineLastRun(Healthcheck.Status currentStatus, Map<String, String> details) {
        Healthcheck.Status result = currentStatus;
        // Read once so the status and the details describe the same result even if the worker
        // registers a new one meanwhile.
        final Optional<Processor.ProcessResult> lastResult = importProcess.lastResult();
        // This replaces the passed currentStatus rather than combining with it.
        result = lastResult.map(last -> last.success ? Healthcheck.Status.good : Healthcheck.Status.bad).orElse(Healthcheck.Status.good);
        // PeriodicalRuns adds entries about the last run, converted to LastRunResult, and about
        // the boot time from BootTimeAware.
        PeriodicalRuns.expressInDetail(lastResult.map(this::toLastRunResult), bootedAt(), details);
        return result;
    }

    public LastRunResult toLastRunResult(Processor.ProcessResult lastResult) {
        return lastRunResultFor(lastResult.success, lastResult.end, lastResult.details);
    }
}
