/*
 * Turns each request into an attempt to start the import and answers 200 when the processor
 * accepted the run or 503 when a run is already waiting in its queue. The request body is not
 * read.
 */
package luwa.marlin.waterlock.http.handler;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

import luwa.marlin.waterlock.engine.generic.Processor;

public class ImportHandler implements HttpHandler {
    private final Processor importProcess;

    public ImportHandler(Processor importProcess) {
        this.importProcess = importProcess;
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) throws Exception {
        final boolean success = importProcess.start();
        if (success) {
            exchange.setStatusCode(200);
            exchange.getResponseSender().send("SUCCESS: Import started.");
        } else {
            exchange.setStatusCode(503);
            exchange.getResponseSender().send("OVERLOAD: Import already in progress, try again later.");
        }
    }

}
