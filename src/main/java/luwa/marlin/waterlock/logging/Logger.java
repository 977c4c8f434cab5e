/*
 * Writes one line per message made of the current time formatted by Zeitformat.datumUndUhrzeit,
 * the level and the message; DEBUG and INFO go to standard output, WARN and ERROR to standard
 * error. log() returns a new stateless instance on every call.
 */
package luwa.marlin.waterlock.logging;

import java.io.PrintStream;

import luwa.marlin.waterlock.time.Zeitformat;

import org.joda.time.DateTime;

public final class Logger {
    private Logger() {}

    public static Logger log() {
        return new Logger();
    }

    public void debug(Object message) {
        logEntry("DEBUG", System.out, message);
    }

    public void info(Object message) {
        logEntry("INFO", System.out, message);
    }

    public void warn(Object message) {
        logEntry("WARN", System.err, message);
    }

    public void error(Object message) {
        logEntry("ERROR", System.err, message);
    }

    private static void logEntry(String level, PrintStream out, Object message) {
        out.println(Zeitformat.datumUndUhrzeit.print(new DateTime()) + " " + level + ": " + message);
    }

}
