/*
 * Shares one fixed-offset Joda zone as a constant; this class is not java.util.TimeZone, which
 * SQLHelpers uses.
 */
package luwa.marlin.waterlock.time;

import org.joda.time.DateTimeZone;

public final class TimeZone {
    private TimeZone() {}

    /**
     * MEZ all year: UTC+1, without summer time.
     */
    public static final DateTimeZone timeZoneMEZ = DateTimeZone.forOffsetHours(1);
}
