/*
 * Runs an import job on a single background thread and keeps the outcome of the latest finished
 * run for readers on other threads. start() hands the job to a one-thread pool and refuses it when
 * a run is already waiting, so callers learn from the boolean whether it was accepted. The worker
 * turns the job's returned text or thrown exception into a timestamped ProcessResult and publishes
 * it through a volatile field that lastResult() reads.
 */
package luwa.marlin.waterlock.engine.generic;

import java.time.ZonedDateTime;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static java.time.ZonedDateTime.now;
import static java.util.Optional.empty;
import static java.util.Optional.of;

public class Processor {
    /**
     * Counts only tasks waiting in the queue, not the one running, so with 1 a run may execute
     * while one more waits.
     */
    private static final int maximumQueueLength = 1;
    private final ImportProcess process;
    private final ThreadPoolExecutor processor;
    /**
     * Empty until the first run ends; written only by the worker thread and volatile so request
     * threads see the newest result.
     */
    private volatile Optional<ProcessResult> lastResult;

    public static class ProcessResult {
        public final ZonedDateTime end;
        public final boolean success;
        public final String details;

        private ProcessResult(ZonedDateTime end, boolean success, String details) {
            this.end = end;
            this.success = success;
            this.details = details;
        }

        private static ProcessResult gotException(Exception e) {
            return new ProcessResult(now(), false, e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        private static ProcessResult hasSucceeded(String details) {
            return new ProcessResult(now(), true, details);
        }
    }

    public Processor(ImportProcess process) {
        this.process = process;
        this.lastResult = empty();
        this.processor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()) {
            @Override protected void finalize() {
                super.finalize();
                shutdown();
            }
        };
    }

    public Optional<ProcessResult> lastResult() {
        return lastResult;
    }

    public boolean start() {
        synchronized (this.processor) { // queue analysis and execution preparation
            // Checking and submitting under one lock keeps two concurrent callers from both seeing
            // an empty queue and enqueueing two runs.
            if (this.processor.getQueue().size() >= maximumQueueLength) {
                return false;
            }
            final Runnable importProcess = () -> { // thread executing import
                try {
                    final String details = this.process.perform();
                    this.register(ProcessResult.hasSucceeded(details));
                } catch (Exception e) {
                    e.printStackTrace();
                    this.register(ProcessResult.gotException(e));
                }
            };
            this.processor.submit(importProcess);
            return true;
        }
    }

    private void register(ProcessResult result) {
        this.lastResult = of(result);
    }

    @FunctionalInterface public interface ImportProcess {
        String perform() throws Exception;
    }
}
