/*
 * Starts an Undertow HTTP server on the configured host and port whose two routes share one
 * Processor: POST /import asks it to start a run and GET /health reports its last result. Requests
 * are served by two worker threads, and the server keeps running after startFor returns.
 */
package luwa.marlin.waterlock.http;

import io.undertow.Undertow;
import io.undertow.server.RoutingHandler;

import java.sql.SQLException;

import luwa.marlin.configuration.ConfiguredNetwork;
import luwa.marlin.waterlock.engine.generic.Processor;
import luwa.marlin.waterlock.http.handler.HealthHandler;
import luwa.marlin.waterlock.http.handler.ImportHandler;

import static io.undertow.Handlers.routing;
import static io.undertow.Undertow.builder;
import static io.undertow.util.Methods.GET;
import static io.undertow.util.Methods.POST;
import static java.lang.String.format;
import static luwa.marlin.waterlock.logging.Logger.log;

public class WebServer {
    public void startFor(ConfiguredNetwork network, Processor importProcess) throws SQLException {
        final RoutingHandler routes = routing()
                .add(POST, "/import", new ImportHandler(importProcess))
                .add(GET, "/health", new HealthHandler(importProcess));
        final Undertow server = builder()
                .addHttpListener(network.port(), network.host())
                .setWorkerThreads(2)
                .setHandler(routes)
                .build();
        server.start();
        // The trailing newline plus the logger's println leaves an empty line after this entry.
        log().info(format("Server started and listening on %s:%d.\n", network.host(), network.port()));
    }
}
