/*
 * Exercises the whole service end to end: each test writes a settings file, runs Main.main with
 * it, and talks to the running server over HTTP. An import starts with POST /import, and its end
 * shows by polling GET /health until lastRunEnd appears. The last test skips Main and puts a
 * blocking process behind the WebServer to see how many imports the Processor accepts at once.
 */
package luwa.marlin.waterlock;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import luwa.marlin.configuration.ConfiguredNetwork;
import luwa.marlin.waterlock.engine.generic.Processor;
import luwa.marlin.waterlock.http.WebServer;

import org.junit.jupiter.api.Test;

import static luwa.marlin.waterlock.Datenbank.einstellungen;
import static luwa.marlin.waterlock.Datenbank.leere;
import static luwa.marlin.waterlock.Datenbank.sql;
import static luwa.marlin.waterlock.Datenbank.zeilen;
import static luwa.marlin.waterlock.Datenbank.zeit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the service through Main on a free port and calls it over HTTP.
 */
class MainTest {
    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * Copies the bundled settings and overrides only the database URL and port, so Main takes its
     * file-argument path. Main.main has to return once the server is up, since the caller goes on
     * to send requests.
     */
    private String starte(String databaseUrl) throws Exception {
        final Properties settings = new Properties();
        settings.putAll(einstellungen);
        settings.setProperty("database.url", databaseUrl);
        settings.setProperty("network.port", String.valueOf(freierPort()));
        final Path datei = Files.createTempFile("waterlock", ".properties");
        try (var out = new FileOutputStream(datei.toFile())) {
            settings.store(out, null);
        }
        Main.main(new String[]{datei.toString()});
        return "http://localhost:" + settings.getProperty("network.port");
    }

    private static int freierPort() throws Exception {
        // Port 0 lets the system pick a free port, which is released again for the server to bind.
        try (ServerSocket frei = new ServerSocket(0)) {
            return frei.getLocalPort();
        }
    }

    private HttpResponse<String> post(String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Starts an import and returns the health once the run has ended.
     */
    private JsonObject importiereUndPrüfe(String basis) throws Exception {
        final HttpResponse<String> start = post(basis + "/import");
        assertEquals(200, start.statusCode());
        assertEquals("SUCCESS: Import started.", start.body());
        // Polls up to 300 times, 100 ms apart, so about 30 seconds pass before the run counts as
        // not ending.
        for (int i = 0; i < 300; i++) {
            final JsonObject health = gesundheit(basis);
            // details holds only bootedAt until a run ends, as the first test checks before
            // importing.
            if (health.getAsJsonObject("details").has("lastRunEnd")) {
                return health;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the import did not end");
    }

    private JsonObject gesundheit(String basis) throws Exception {
        final String body = client.send(HttpRequest.newBuilder(URI.create(basis + "/health")).build(),
            HttpResponse.BodyHandlers.ofString()).body();
        return JsonParser.parseString(body).getAsJsonObject();
    }

    @Test
    void importÜberHttpUndGesundheitDanach() throws Exception {
        leere();
        // quelle_q 1 appears as gemessen in the run summary; the single w_haupt row at 10:00 is
        // expected to land in w as 42.
        sql("insert into messstelle (messtellen_nr, quelle_q) values (7, 1)");
        sql("insert into w_haupt (messtellen_nr, zeit, w, status) values (7, ?, 42, 0)", zeit("2020-06-01 10:00"));

        final String basis = starte(einstellungen.getProperty("database.url"));
        final JsonObject vorher = gesundheit(basis);
        assertEquals("good", vorher.get("status").getAsString());
        assertEquals(Set.of("bootedAt"), vorher.getAsJsonObject("details").keySet());

        final JsonObject health = importiereUndPrüfe(basis);

        assertEquals("good", health.get("status").getAsString());
        final JsonObject details = health.getAsJsonObject("details");
        assertEquals("true", details.get("lastRunSuccess").getAsString());
        // The summary lists each Messstelle with its duration in ISO form, which starts with PT.
        assertTrue(details.get("lastRunDetails").getAsString().startsWith("Imported 1 Messstellen: Messstelle{id=7, quelleQ=gemessen} (PT"));
        assertTrue(details.has("bootedAt"));
        assertEquals(List.of("42"), zeilen("select w from w where messtellen_nr=7"));
    }

    @Test
    void einLaufOhneDatenbankMachtDieGesundheitSchlecht() throws Exception {
        // The test expects no database on port 1, so DriverManager fails, the run ends with a
        // PSQLException, and that exception's simple class name leads lastRunDetails.
        final JsonObject health = importiereUndPrüfe(starte("jdbc:postgresql://localhost:1/waterlock"));

        assertEquals("bad", health.get("status").getAsString());
        final JsonObject details = health.getAsJsonObject("details");
        assertEquals("false", details.get("lastRunSuccess").getAsString());
        assertTrue(details.get("lastRunDetails").getAsString().startsWith("PSQLException: "));
    }

    @Test
    void einWeitererImportNebenEinemLaufendenUndEinemWartendenWirdAbgewiesen() throws Exception {
        final CountDownLatch gestartet = new CountDownLatch(1);
        final CountDownLatch freigabe = new CountDownLatch(1);
        final int port = freierPort();
        // The process signals that it has started, then blocks until freigabe opens, which keeps
        // the first import running.
        new WebServer().startFor(new ConfiguredNetwork("localhost", port), new Processor(() -> {
            gestartet.countDown();
            freigabe.await();
            return "fertig";
        }));
        final String importUrl = "http://localhost:" + port + "/import";

        assertEquals(200, post(importUrl).statusCode());
        assertTrue(gestartet.await(10, TimeUnit.SECONDS));
        // With one import running, a second one is still accepted and waits.
        assertEquals(200, post(importUrl).statusCode());
        // The third request arrives while one import runs and one waits, and is answered 503 with
        // OVERLOAD. freigabe opens only after this request, so the running import cannot end
        // first.
        final HttpResponse<String> abgewiesen = post(importUrl);
        freigabe.countDown();

        assertEquals(503, abgewiesen.statusCode());
        assertTrue(abgewiesen.body().startsWith("OVERLOAD: "));
    }
}
