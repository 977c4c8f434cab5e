/*
 * Shares a Joda formatter, which is immutable and so usable across threads, printing for example
 * 2020-06-01 10:15:00.
 */
package luwa.marlin.waterlock.time;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class Zeitformat {
    private Zeitformat() {}

    public static final DateTimeFormatter datumUndUhrzeit = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
}
