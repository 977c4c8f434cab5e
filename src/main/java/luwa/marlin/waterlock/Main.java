/*
 * Reads settings, builds the network address and an import Processor around a Kopiervorgang, then
 * hands both to the WebServer. The properties come from the file named by the first argument or
 * from the classpath copy.
 */
package luwa.marlin.waterlock;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import luwa.marlin.configuration.ConfiguredNetwork;
import luwa.marlin.waterlock.engine.Kopiervorgang;
import luwa.marlin.waterlock.engine.generic.Processor;
import luwa.marlin.waterlock.http.WebServer;

/**
 * Starts the service with the settings file named by the first argument, else the bundled
 * waterlock.properties.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        final Properties settings = new Properties();
        try (InputStream in = args.length > 0
                ? new FileInputStream(args[0])
                : Main.class.getResourceAsStream("/waterlock.properties")) {
            settings.load(in);
        }
        // A missing or non-numeric network.port makes Integer.parseInt throw NumberFormatException
        // before anything starts.
        final ConfiguredNetwork network = new ConfiguredNetwork(settings.getProperty("network.host"),
            Integer.parseInt(settings.getProperty("network.port")));
        // Kopiervorgang only keeps the credentials and connects on each run, so the server starts
        // even when the database cannot be reached.
        final Processor processor = new Processor(new Kopiervorgang(settings.getProperty("database.url"),
            settings.getProperty("database.user"), settings.getProperty("database.password")));
        new WebServer().startFor(network, processor);
    }
}
