/*
 * Reads nullable columns from JDBC result sets and pins timestamps to UTC. The tests bind their
 * timestamps through the same Calendar.
 */
package luwa.marlin.waterlock.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Optional;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class SQLHelpers {
    private SQLHelpers() {}

    /**
     * A new UTC calendar each call, since a Calendar is not thread-safe; every timestamp is bound
     * and read through it, so the database holds UTC times.
     */
    public static Calendar calendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    /**
     * getLong gives 0 for SQL NULL, so only wasNull tells a stored 0 from a missing value.
     */
    public static Optional<Long> getNullableLong(ResultSet rs, String column) throws SQLException {
        final long value = rs.getLong(column);
        return rs.wasNull() ? Optional.empty() : Optional.of(value);
    }

    /**
     * Null for SQL NULL.
     */
    public static DateTime getUTCDateTime(ResultSet rs, String column) throws SQLException {
        final Timestamp value = rs.getTimestamp(column, calendar());
        // The result is in the UTC zone, so a column holding 10:00 UTC gives 10:00Z whatever the
        // JVM zone.
        return value == null ? null : new DateTime(value.getTime(), DateTimeZone.UTC);
    }
}
