/*
 * Both public methods run the same query on a table with the same columns, gueltig_ab and hoehe,
 * and return the heights keyed by start time. The connection belongs to the caller and is never
 * closed here.
 */
package luwa.marlin.waterlock.repository;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.measure.Quantity;
import javax.measure.quantity.Length;

import luwa.marlin.waterlock.model.Messstelle;
import luwa.marlin.waterlock.sql.SQLHelpers;

import org.joda.time.DateTime;

import tech.units.indriya.quantity.Quantities;
import tech.units.indriya.unit.Units;

/**
 * Reads the zero points of a Messstelle, heights in metres, ordered by the time they apply from.
 */
public class NullpunkteRepository {
    private final Connection c;

    public NullpunkteRepository(Connection c) {
        this.c = c;
    }

    public SortedMap<DateTime, Quantity<Length>> abstichnullpunkte(Messstelle m) throws SQLException {
        return nullpunkte("abstichnullpunkt", m);
    }

    public SortedMap<DateTime, Quantity<Length>> pegelnullpunkte(Messstelle m) throws SQLException {
        return nullpunkte("pegelnullpunkt", m);
    }

    private SortedMap<DateTime, Quantity<Length>> nullpunkte(String tabelle, Messstelle m) throws SQLException {
        try (var stmt = c.prepareStatement("select gueltig_ab, hoehe from " + tabelle + " where messtellen_nr=?")) {
            stmt.setLong(1, m.id());
            try (var rs = stmt.executeQuery()) {
                // TreeMap sorts by time whatever order the rows come in; two rows with the same
                // gueltig_ab keep only the value put last.
                final SortedMap<DateTime, Quantity<Length>> result = new TreeMap<>();
                while (rs.next()) {
                    result.put(SQLHelpers.getUTCDateTime(rs, "gueltig_ab"),
                        Quantities.getQuantity(rs.getBigDecimal("hoehe"), Units.METRE));
                }
                return result;
            }
        }
    }
}
