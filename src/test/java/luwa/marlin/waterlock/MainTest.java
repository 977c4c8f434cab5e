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

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

    private String starte(String databaseUrl) throws Exception {
        final Properties settings = new Properties();
        settings.putAll(einstellungen);
        settings.setProperty("database.url", databaseUrl);
        try (ServerSocket frei = new ServerSocket(0)) {
            settings.setProperty("network.port", String.valueOf(frei.getLocalPort()));
        }
        final Path datei = Files.createTempFile("waterlock", ".properties");
        try (var out = new FileOutputStream(datei.toFile())) {
            settings.store(out, null);
        }
        Main.main(new String[]{datei.toString()});
        return "http://localhost:" + settings.getProperty("network.port");
    }

    /**
     * Starts an import and returns the health once the run has ended.
     */
    private JsonObject importiereUndPrüfe(String basis) throws Exception {
        final HttpResponse<String> start = client.send(
            HttpRequest.newBuilder(URI.create(basis + "/import")).POST(HttpRequest.BodyPublishers.noBody()).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(200, start.statusCode());
        assertEquals("SUCCESS: Import started.", start.body());
        for (int i = 0; i < 300; i++) {
            final String body = client.send(HttpRequest.newBuilder(URI.create(basis + "/health")).build(),
                HttpResponse.BodyHandlers.ofString()).body();
            final JsonObject health = JsonParser.parseString(body).getAsJsonObject();
            if (health.getAsJsonObject("details").has("lastRunEnd")) {
                return health;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("the import did not end");
    }

    @Test
    void importÜberHttpUndGesundheitDanach() throws Exception {
        leere();
        sql("insert into messstelle (messtellen_nr, quelle_q) values (7, 1)");
        sql("insert into w_haupt (messtellen_nr, zeit, w, status) values (7, ?, 42, 0)", zeit("2020-06-01 10:00"));

        final JsonObject health = importiereUndPrüfe(starte(einstellungen.getProperty("database.url")));

        assertEquals("good", health.get("status").getAsString());
        final JsonObject details = health.getAsJsonObject("details");
        assertEquals("true", details.get("lastRunSuccess").getAsString());
        assertTrue(details.get("lastRunDetails").getAsString().startsWith("Imported 1 Messstellen: Messstelle{id=7, quelleQ=gemessen} (PT"));
        assertTrue(details.has("bootedAt"));
        assertEquals(List.of("42"), zeilen("select w from w where messtellen_nr=7"));
    }

    @Test
    void einLaufOhneDatenbankMachtDieGesundheitSchlecht() throws Exception {
        final JsonObject health = importiereUndPrüfe(starte("jdbc:postgresql://localhost:1/waterlock"));

        assertEquals("bad", health.get("status").getAsString());
        final JsonObject details = health.getAsJsonObject("details");
        assertEquals("false", details.get("lastRunSuccess").getAsString());
        assertTrue(details.get("lastRunDetails").getAsString().startsWith("PSQLException: "));
    }
}
