/*
 * Loads every Messstelle with its number and Q source from the messstelle table, through a
 * connection that the caller owns.
 */
package luwa.marlin.waterlock.repository;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import luwa.marlin.waterlock.model.Messstelle;
import luwa.marlin.waterlock.model.QuelleQ;

public class MessstellenRepository {
    private final Connection c;

    public MessstellenRepository(Connection c) {
        this.c = c;
    }

    /**
     * All Messstellen, ordered by number.
     */
    public List<Messstelle> messstellen() throws SQLException {
        // Ordering by number fixes the import order, so Messstellen are committed in ascending
        // number and a failure leaves only lower numbers written.
        try (var stmt = c.prepareStatement("select messtellen_nr, quelle_q from messstelle order by messtellen_nr");
             var rs = stmt.executeQuery()) {
            final List<Messstelle> result = new ArrayList<>();
            while (rs.next()) {
                result.add(new Messstelle(rs.getLong("messtellen_nr"), QuelleQ.fromDatabaseId(rs.getInt("quelle_q"))));
            }
            return result;
        }
    }
}
