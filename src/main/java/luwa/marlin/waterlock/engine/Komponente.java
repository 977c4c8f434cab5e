/*
 * Moves water-level (w) and discharge (q) rows for one Messstelle from a source table to a target
 * table, and fills gaps in the targets. Each constant does this in one of three ways: it copies
 * rows with a status filter, it computes Abstich values as a zero-point difference minus w, or it
 * derives q from w by interpolating curve values in ak_wert. Callers pick constants through
 * komponentenW or komponentenQ. They call kopiereAlles for a full load, kopiereAbZeitpunkt for
 * rows after an instant, and fülleLücken to fill null or missing target rows, mostly skipping
 * times listed in the *_updates and *_pruefung tables. All work runs as prepared statements on the
 * caller's Connection, and nothing here commits, so the caller owns the transaction.
 */
package luwa.marlin.waterlock.engine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;

import javax.measure.MetricPrefix;
import javax.measure.Quantity;
import javax.measure.quantity.Length;

import luwa.marlin.waterlock.model.Abstichnullpunkte;
import luwa.marlin.waterlock.model.Kurvengueltigkeit;
import luwa.marlin.waterlock.model.Messstelle;
import luwa.marlin.waterlock.model.Nullpunktdifferenz;
import luwa.marlin.waterlock.model.QuelleQ;
import luwa.marlin.waterlock.repository.NullpunkteRepository;
import luwa.marlin.waterlock.sql.SQLHelpers;
import luwa.marlin.waterlock.time.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Interval;

import tech.units.indriya.unit.Units;

/**
 * The constructor takes (source, target), so quellTabelle() is read and zielTabelle() is written.
 * W_ABSTICH_HAUPT writes w_haupt, which W_HAUPT then reads, and W_ABSTICH_MIN_HAUPT writes
 * w_max_haupt, which W_MAX_HAUPT reads.
 */
public enum Komponente {
    /**
     * Copies w_haupt into w. A row whose status is not in allowedStatus is still copied, with w
     * set to null, so every source time gets a target row that fülleLücken can later fill.
     */
    W_HAUPT("w_haupt", "w") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {

            // One INSERT ... SELECT does the whole copy inside the database, so no rows pass
            // through Java regardless of how many the station has.
            try (PreparedStatement insertValue = c.prepareStatement(
                "insert into " + zielTabelle() + " (messtellen_nr, zeit, w) "
                    + "(select messtellen_nr, zeit, "
                    + "CASE WHEN status in (" + allowedStatus() + ") THEN w ELSE null END "
                    + "from " + quellTabelle() + " where messtellen_nr=?)"
            )) {
                insertValue.setLong(1, m.id());
                insertValue.execute();
            }
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {

            // The lower bound is strict (zeit > ?), so a row exactly at zeitpunkt is not copied;
            // only later rows are.
            try (PreparedStatement insertValue = c.prepareStatement(
                "insert into " + zielTabelle() + " (messtellen_nr, zeit, w) "
                    + "(select messtellen_nr, zeit, "
                    + "CASE WHEN status in (" + allowedStatus() + ") THEN w ELSE null END "
                    + "from " + quellTabelle() + " where messtellen_nr=? and zeit > ?)"
            )) {
                insertValue.setLong(1, m.id());
                // The timestamp is bound with SQLHelpers.calendar(), the same calendar used when
                // timestamps are read back, so times round-trip consistently between Java and the
                // database.
                insertValue.setTimestamp(2, zuZeitstempel(zeitpunkt), SQLHelpers.calendar());
                insertValue.execute();
            }
        }

        @Override
        public void fülleLücken(Connection c, Messstelle m) throws SQLException {
            // The gap list is gathered before the update runs. It holds only times where the
            // target w is null, the source has a non-null w with an allowed status, and no edit or
            // check interval covers the time.
            var lücken = überschreibbareLücken(c, m);

            // Parameter order: 1 and 2 pick the source value in the scalar subquery, and 3 and 4
            // pick the target row. The final "w IS NULL" makes sure a value already present is
            // never overwritten.
            var sql = "UPDATE " + zielTabelle() + " "
                + " SET w=(SELECT w FROM " + quellTabelle() + " "
                + "         WHERE messtellen_nr=? AND zeit=? AND status IN (" + allowedStatus() + ")) "
                + " WHERE messtellen_nr=? AND zeit=? AND w IS NULL";
            try (var updateWert = c.prepareStatement(sql)) {
                // The station id is the same for every gap, so both id parameters are bound once,
                // outside the loop. Only the two timestamps change per batch entry.
                updateWert.setLong(1, m.id());
                updateWert.setLong(3, m.id());

                // Each gap binds the same timestamp twice, once for the source lookup and once for
                // the target row, so the two always refer to the same instant.
                for (var lückeBei : lücken) {
                    updateWert.setTimestamp(2, lückeBei, SQLHelpers.calendar());
                    updateWert.setTimestamp(4, lückeBei, SQLHelpers.calendar());
                    updateWert.addBatch();
                }
                updateWert.executeBatch();
            }
        }

        // Each LEFT OUTER JOIN paired with "IS NULL" in the WHERE clause is an anti-join. A time
        // is kept only when no w_updates interval for reihe 'w' and no w_pruefung interval
        // contains it, because a match would make beginn or von non-null.
        private List<Timestamp> überschreibbareLücken(Connection c, Messstelle m) throws SQLException {
            // The TO_DATE bound keeps times before the first import out of the result, and the
            // EXISTS clause makes sure each returned time has a usable source value. The update
            // therefore writes a non-null w for every listed time.
            String sql = "SELECT t.zeit " +
                " FROM " + zielTabelle() + " t " +
                " LEFT OUTER JOIN w_updates " +
                " ON w_updates.messtellen_nr=t.messtellen_nr" +
                                     " AND w_updates.reihe='w'" +
                                     " AND t.zeit BETWEEN w_updates.beginn AND w_updates.ende" +
                " LEFT OUTER JOIN w_pruefung" +
                " ON w_pruefung.messtellen_nr=t.messtellen_nr" +
                " AND t.zeit BETWEEN w_pruefung.von AND w_pruefung.bis" +
                " WHERE t.messtellen_nr=? " +
                "   AND t.w IS NULL " +
                "   AND t.zeit>=TO_DATE('2016-05-01', 'YYYY-MM-DD') " + // Erstimport beginnt im Mai.
                "   AND EXISTS(SELECT * FROM " + quellTabelle() + " " +
                "         WHERE messtellen_nr=t.messtellen_nr " +
                "           AND zeit=t.zeit " +
                "           AND w IS NOT NULL " +
                "           AND status IN (" + allowedStatus() + ")) " +
                "   AND w_updates.beginn IS NULL" +
                "   AND w_pruefung.von IS NULL";
            try (var query = c.prepareStatement(sql)) {
                query.setLong(1, m.id());
                // An empty result gives an empty list, and fülleLücken then executes an empty
                // batch.
                ArrayList<Timestamp> lücken = new ArrayList<>();
                try (var result = query.executeQuery()) {
                    while (result.next()) {
                        lücken.add(result.getTimestamp("zeit", SQLHelpers.calendar()));
                    }
                }
                return lücken;
            }
        }

        // Inserts the source rows after zeitpunkt into w with the same status handling as
        // kopiereAbZeitpunkt. When addiereAlles calls it with the fixed early instant, it amounts
        // to a full copy.
        @Override
        public void addiereAbZeitpunkt(Connection c, Messstelle m, List<Messstelle> summanden, DateTime zeitpunkt)
                throws SQLException {
            String sql = "INSERT INTO " + zielTabelle() + " (messtellen_nr, zeit, w) "
                             + "(SELECT messtellen_nr, zeit, "
                             + "CASE WHEN status IN (" + allowedStatus() + ") THEN w ELSE NULL END "
                             + "FROM " + quellTabelle() + " WHERE messtellen_nr=? AND zeit > ?)";
            try (PreparedStatement insertValue = c.prepareStatement(sql)) {
                insertValue.setLong(1, m.id());
                insertValue.setTimestamp(2, zuZeitstempel(zeitpunkt), SQLHelpers.calendar());
                insertValue.execute();
            }
        }
    },

    /**
     * Unlike W_HAUPT, rows with a status outside allowedStatus are left out entirely, so the
     * target simply has no row there. For that reason its gap search looks for missing rows rather
     * than null values.
     */
    W_MAX_HAUPT("w_max_haupt", "w_max") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
            try (var insertValue = c.prepareStatement(
                "insert into " + zielTabelle() + " (messtellen_nr, zeit, w) "
                    + "(select messtellen_nr, zeit, w "
                    + "from " + quellTabelle() + " where messtellen_nr=? and status in (" + allowedStatus() + "))"
            )) {
                insertValue.setLong(1, m.id());
                insertValue.execute();
            }
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
            try (var insertValue = c.prepareStatement(
                "insert into " + zielTabelle() + " (messtellen_nr, zeit, w) "
                    + "(select messtellen_nr, zeit, w "
                    + "from " + quellTabelle() + " where messtellen_nr=? and zeit > ? and status in (" + allowedStatus()
                    + "))"
            )) {
                insertValue.setLong(1, m.id());
                insertValue.setTimestamp(2, zuZeitstempel(zeitpunkt), SQLHelpers.calendar());
                insertValue.execute();
            }
        }

        @Override
        public void fülleLücken(Connection c, Messstelle m) throws SQLException {
            // All three statements are prepared once and reused for every gap. editedIntervals
            // looks only at w_updates rows whose reihe is 'w_max'.
            try (var editedIntervals = c.prepareStatement(
                            "select beginn, ende from w_updates where messtellen_nr=? and reihe='w_max' and ? between beginn and ende");
                 var insertValue = c.prepareStatement("insert into " + zielTabelle() + " (messtellen_nr, zeit, w) "
                     + "(select messtellen_nr, zeit, w "
                     + "from " + quellTabelle() + " "
                     + "where messtellen_nr=? and zeit=? and status in (" + allowedStatus() + "))");
                 var validatedIntervals = c.prepareStatement(
                         "select von, bis from w_pruefung where messtellen_nr=? and ? between von and bis");
            ) {
                // Parameter 1 (station id) stays fixed. Parameter 2 is rebound for each gap that
                // passes darfÜberschriebenWerden, and the other gaps never enter the batch.
                insertValue.setLong(1, m.id());

                for (DateTime gap : gaps(c, m)) {
                    if (darfÜberschriebenWerden(editedIntervals, validatedIntervals, m, gap)) {
                        Timestamp gapAt = zuZeitstempel(gap);
                        insertValue.setTimestamp(2, gapAt, SQLHelpers.calendar());
                        insertValue.addBatch();
                    }
                }
                insertValue.executeBatch();
            }
        }

        // Compares whole calendar days via TO_CHAR, not exact times. A source row counts as a gap
        // only if the target holds no row at all on that day. For example, one target row on a day
        // hides every source row of that day, whatever its time.
        private List<DateTime> gaps(Connection c, Messstelle m) throws SQLException {
            try (PreparedStatement gap = c.prepareStatement(
                    "select zeit from " + quellTabelle() + " where messtellen_nr=? and TO_CHAR(zeit, 'YYYY-MM-DD') not in (select TO_CHAR(zeit, 'YYYY-MM-DD') from " + zielTabelle() + " where messtellen_nr=?)")
            ) {
                gap.setLong(1, m.id());
                gap.setLong(2, m.id());

                List<DateTime> gaps = new ArrayList<>();
                try (var result = gap.executeQuery()) {
                    while (result.next()) {
                        // Read timestamps are wrapped as DateTime in TimeZone.timeZoneMEZ. They
                        // are converted back to a Timestamp through zuZeitstempel, which keeps the
                        // instant.
                        gaps.add(new DateTime(result.getTimestamp("zeit", SQLHelpers.calendar()), TimeZone.timeZoneMEZ));
                    }
                }
                return gaps;
            }
        }
    },

    /**
     * Copies w with no status filter in both copy methods. fülleLücken is not overridden, so the
     * base no-op applies.
     */
    W_SCHEITEL_HAUPT("w_scheitel_haupt", "w_scheitel") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
            try (PreparedStatement insertValue = c.prepareStatement(
                "insert into " + zielTabelle() + " (messtellen_nr, zeit, w) "
                    + "(select messtellen_nr, zeit, w "
                    + "from " + quellTabelle() + " where messtellen_nr=?)"
            )) {
                insertValue.setLong(1, m.id());
                insertValue.execute();
            }
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
            try (PreparedStatement insertValue = c.prepareStatement(
                "insert into " + zielTabelle() + " (messtellen_nr, zeit, w) "
                    + "(select messtellen_nr, zeit, w "
                    + "from " + quellTabelle() + " where messtellen_nr=? and zeit > ?)"
            )) {
                insertValue.setLong(1, m.id());
                insertValue.setTimestamp(2, zuZeitstempel(zeitpunkt), SQLHelpers.calendar());
                insertValue.execute();
            }
        }
    },

    /**
     * Writes w_haupt from w_abstich_haupt using the zero-point ranges. Gap filling passes true, so
     * times covered by an edit or check interval stay untouched.
     */
    W_ABSTICH_HAUPT("w_abstich_haupt", "w_haupt") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
            berechneAbstich(c, m);
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
            calculateAbstichSince(c, m, zeitpunkt);
        }

        @Override
        public void fülleLücken(Connection c, Messstelle m) throws SQLException {
            calculateAbstichGaps(c, m, true);
        }
    },

    /**
     * Gap filling passes false here, so gaps are filled even at times covered by an edit or check
     * interval.
     */
    W_ABSTICH_REDUNDANZ("w_abstich_redundanz", "w_redundanzsystem") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
            berechneAbstich(c, m);
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
            calculateAbstichSince(c, m, zeitpunkt);
        }

        @Override
        public void fülleLücken(Connection c, Messstelle m) throws SQLException {
            calculateAbstichGaps(c, m, false);
        }
    },

    /**
     * Same as W_ABSTICH_HAUPT, but it writes w_max_haupt from w_abstich_min_haupt.
     */
    W_ABSTICH_MIN_HAUPT("w_abstich_min_haupt", "w_max_haupt") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
            berechneAbstich(c, m);
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
            calculateAbstichSince(c, m, zeitpunkt);
        }

        @Override
        public void fülleLücken(Connection c, Messstelle m) throws SQLException {
            calculateAbstichGaps(c, m, true);
        }
    },

    /**
     * Same as W_ABSTICH_REDUNDANZ, including the unblocked gap filling, but it writes
     * w_max_redundanz.
     */
    W_ABSTICH_MIN_REDUNDANZ("w_abstich_min_redundanz", "w_max_redundanz") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
            berechneAbstich(c, m);
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
            calculateAbstichSince(c,m, zeitpunkt);
        }

        @Override
        public void fülleLücken(Connection c, Messstelle m) throws SQLException {
            calculateAbstichGaps(c, m, false);
        }
    },

    /**
     * Abstich for w_hand_haupt from w_abstich_hand_haupt. Gap filling respects edit and check
     * intervals.
     */
    W_ABSTICH_HAND_HAUPT("w_abstich_hand_haupt", "w_hand_haupt") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
            berechneAbstich(c, m);
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
            calculateAbstichSince(c, m, zeitpunkt);
        }

        @Override
        public void fülleLücken(Connection c, Messstelle m) throws SQLException {
            calculateAbstichGaps(c, m, true);
        }
    },

    /**
     * Abstich for w_hand_redundanz. Unlike the other two redundancy constants, it passes true to
     * calculateAbstichGaps.
     */
    W_ABSTICH_HAND_REDUNDANZ("w_abstich_hand_redundanz", "w_hand_redundanz") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
            berechneAbstich(c, m);
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
            calculateAbstichSince(c, m, zeitpunkt);
        }

        @Override
        public void fülleLücken(Connection c, Messstelle m) throws SQLException {
            calculateAbstichGaps(c, m, true);
        }
    },

    /**
     * Abstich for w_system_haupt from w_abstich_system_haupt. Gap filling respects edit and check
     * intervals.
     */
    W_ABSTICH_SYSTEM_HAUPT("w_abstich_system_haupt", "w_system_haupt") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
            berechneAbstich(c, m);
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
            calculateAbstichSince(c, m, zeitpunkt);
        }

        @Override
        public void fülleLücken(Connection c, Messstelle m) throws SQLException {
            calculateAbstichGaps(c, m, true);
        }
    },

    /**
     * Abstich for w_system_redundanz. Gap filling respects edit and check intervals.
     */
    W_ABSTICH_SYSTEM_REDUNDANZ("w_abstich_system_redundanz", "w_system_redundanz") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
            berechneAbstich(c, m);
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
            calculateAbstichSince(c, m, zeitpunkt);
        }

        @Override
        public void fülleLücken(Connection c, Messstelle m) throws SQLException {
            calculateAbstichGaps(c, m, true);
        }
    },

    /**
     * Copies q_haupt into q and tags every row with QuelleQ.gemessen. Like W_HAUPT, it keeps rows
     * with a disallowed status as null q.
     */
    Q_HAUPT("q_haupt", "q") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
            try (var insertValue = c.prepareStatement(
                "insert into " + zielTabelle() + " (messtellen_nr, zeit, q, quelle) "
                    + "(select messtellen_nr, zeit, "
                    + "CASE WHEN status in (" + allowedStatus() + ") THEN q ELSE null END, ? "
                    + "from " + quellTabelle() + " where messtellen_nr=?)"
            )) {
                // The quelle placeholder sits in the SELECT list, ahead of the WHERE placeholders,
                // so it takes parameter 1 and the station id takes parameter 2.
                insertValue.setInt(1, QuelleQ.gemessen.databaseId());
                insertValue.setLong(2, m.id());
                insertValue.execute();
            }
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
            try (var insertValue = c.prepareStatement(
                "insert into " + zielTabelle() + " (messtellen_nr, zeit, q, quelle) "
                    + "(select messtellen_nr, zeit, "
                    + "CASE WHEN status in (" + allowedStatus() + ") THEN q ELSE null END, ? "
                    + "from " + quellTabelle() + " where messtellen_nr=? and zeit > ?)"
            )) {
                insertValue.setInt(1, QuelleQ.gemessen.databaseId());
                insertValue.setLong(2, m.id());
                insertValue.setTimestamp(3, zuZeitstempel(zeitpunkt), SQLHelpers.calendar());
                insertValue.execute();
            }
        }

        // Parameter order: 1 and 2 for the subquery, 3 for quelle, 4 and 5 for the target row. If
        // the source has no row with an allowed status, the scalar subquery yields null. q then
        // stays null while quelle is still set to gemessen.
        @Override
        public void fülleLücken(Connection c, Messstelle m) throws SQLException {
            try (
                var editedIntervals = c.prepareStatement("select beginn, ende from q_updates where messtellen_nr=? and reihe='q' and ? between beginn and ende");
                var updateValue = c.prepareStatement("update " + zielTabelle() + " "
                    + "set q=(select q from " + quellTabelle() + " where messtellen_nr=? and zeit=? and status in (" + allowedStatus() + ")), "
                    + "quelle=? "
                    + "where messtellen_nr=? and zeit=? and q is null");
                var validatedIntervals = c.prepareStatement("select von, bis from q_pruefung where messtellen_nr=? and ? between von and bis");
            ) {
                updateValue.setLong(1, m.id());
                updateValue.setInt(3, QuelleQ.gemessen.databaseId());
                updateValue.setLong(4, m.id());
                // Gaps come from the target table itself: existing rows with a null q. Each one is
                // then checked against q_updates (reihe 'q') and q_pruefung.
                for (DateTime gap : gaps(c, zielTabelle(), m)) {
                    if (darfÜberschriebenWerden(editedIntervals, validatedIntervals, m, gap)) {
                        Timestamp gapAt = zuZeitstempel(gap);
                        updateValue.setTimestamp(2, gapAt, SQLHelpers.calendar());
                        updateValue.setTimestamp(5, gapAt, SQLHelpers.calendar());
                        updateValue.addBatch();
                    }
                }
                updateValue.executeBatch();
            }
        }

        // Inserts the q_haupt rows after zeitpunkt into q, tagged gemessen, with the same status
        // handling as kopiereAbZeitpunkt.
        @Override
        public void addiereAbZeitpunkt(Connection c, Messstelle m, List<Messstelle> summanden, DateTime zeitpunkt)
                throws SQLException {
            String sql = "INSERT INTO " + zielTabelle() + " (messtellen_nr, zeit, q, quelle) "
                             + "(SELECT messtellen_nr, zeit, "
                             + "CASE WHEN status IN (" + allowedStatus() + ") THEN q ELSE NULL END, ? "
                             + "FROM " + quellTabelle() + " WHERE messtellen_nr=? AND zeit > ?)";
            try (var insertValue = c.prepareStatement(sql)) {
                insertValue.setInt(1, QuelleQ.gemessen.databaseId());
                insertValue.setLong(2, m.id());
                insertValue.setTimestamp(3, zuZeitstempel(zeitpunkt), SQLHelpers.calendar());
                insertValue.execute();
            }
        }

        // "quelle<>?" is not true when quelle is NULL, so the explicit "quelle is null" is needed
        // to include untagged rows. Rows tagged QuelleQ.bearbeitet are excluded, as are rows
        // before the first-import date.
        private List<DateTime> gaps(Connection c, String table, Messstelle m) throws SQLException {
            try (
                var gap = c.prepareStatement(
                    "select zeit from " + table
                        + " where messtellen_nr=? and q is null and (quelle<>? or quelle is null)"
                        + " and zeit >=TO_DATE('2016-05-01', 'YYYY-MM-DD')") // Erstimport beginnt im Mai.
            ) {
                gap.setLong(1, m.id());
                gap.setInt(2, QuelleQ.bearbeitet.databaseId());

                List<DateTime> gaps = new ArrayList<>();
                try (var result = gap.executeQuery()) {
                    while (result.next()) {
                        gaps.add(new DateTime(result.getTimestamp("zeit", SQLHelpers.calendar()), TimeZone.timeZoneMEZ));
                    }
                }
                return gaps;
            }
        }
    },

    /**
     * Copies q_max_haupt into q_max, dropping rows whose status is not allowed. Like W_MAX_HAUPT,
     * it finds gaps as source rows on days with no target row.
     */
    Q_MAX_HAUPT("q_max_haupt", "q_max") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
            try (PreparedStatement insertValue = c.prepareStatement(
                "insert into " + zielTabelle() + " (messtellen_nr, zeit, q, quelle) "
                    + "(select messtellen_nr, zeit, q, ? "
                    + "from " + quellTabelle() + " "
                    + "where messtellen_nr=? and status in (" + allowedStatus() + "))"
            )) {
                insertValue.setInt(1, QuelleQ.gemessen.databaseId());
                insertValue.setLong(2, m.id());
                insertValue.execute();
            }
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
            try (PreparedStatement insertValue = c.prepareStatement(
                "insert into " + zielTabelle() + " (messtellen_nr, zeit, q, quelle) "
                    + "(select messtellen_nr, zeit, q, ? "
                    + "from " + quellTabelle() + " where messtellen_nr=? and zeit > ? "
                    + "and status in (" + allowedStatus() + "))"
            )) {
                insertValue.setInt(1, QuelleQ.gemessen.databaseId());
                insertValue.setLong(2, m.id());
                insertValue.setTimestamp(3, zuZeitstempel(zeitpunkt), SQLHelpers.calendar());
                insertValue.execute();
            }
        }

        @Override
        public void fülleLücken(Connection c, Messstelle m) throws SQLException {
            try (
                var editedIntervals = c.prepareStatement(
                    "select beginn, ende from q_updates"
                        + " where messtellen_nr=? and reihe='q_max' and ? between beginn and ende");
                var insertValue = c.prepareStatement("insert into " + zielTabelle()
                    + " (messtellen_nr, zeit, q, quelle) "
                    + "(select messtellen_nr, zeit, q, ? "
                    + "from " + quellTabelle() + " where messtellen_nr=? and zeit=? "
                    + "and status in (" + allowedStatus() + "))");
                var validatedIntervals = c.prepareStatement(
                        "select von, bis from q_pruefung where messtellen_nr=? and ? between von and bis")
            ) {
                // Parameters 1 (quelle) and 2 (station id) are fixed for the batch. Only parameter
                // 3, the gap time, changes per entry.
                insertValue.setInt(1, QuelleQ.gemessen.databaseId());
                insertValue.setLong(2, m.id());
                for (DateTime gap : gaps(c, m)) {
                    if (darfÜberschriebenWerden(editedIntervals, validatedIntervals, m, gap)) {
                        Timestamp gapAt = zuZeitstempel(gap);
                        insertValue.setTimestamp(3, gapAt, SQLHelpers.calendar());
                        insertValue.addBatch();
                    }
                }
                insertValue.executeBatch();
            }
        }

        // Uses the same day-level comparison as W_MAX_HAUPT's gaps: any q_max row on a day hides
        // all q_max_haupt rows of that day.
        private List<DateTime> gaps(Connection c, Messstelle m) throws SQLException {
            try (PreparedStatement gap = c.prepareStatement(
                    "select zeit from " + quellTabelle() + " where messtellen_nr=? and TO_CHAR(zeit, 'YYYY-MM-DD') not in (select TO_CHAR(zeit, 'YYYY-MM-DD') from " + zielTabelle() + " where messtellen_nr=?)")
            ) {
                gap.setLong(1, m.id());
                gap.setLong(2, m.id());

                List<DateTime> gaps = new ArrayList<>();
                try (var result = gap.executeQuery()) {
                    while (result.next()) {
                        gaps.add(new DateTime(result.getTimestamp("zeit", SQLHelpers.calendar()), TimeZone.timeZoneMEZ));
                    }
                }
                return gaps;
            }
        }
    },

    /**
     * Copies q_scheitel_haupt into q_scheitel without a status filter and without setting quelle.
     * Gap filling stays the base no-op.
     */
    Q_SCHEITEL_HAUPT("q_scheitel_haupt", "q_scheitel") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
            try (PreparedStatement insertValue = c.prepareStatement(
                "insert into " + zielTabelle() + " (messtellen_nr, zeit, q) "
                    + "(select messtellen_nr, zeit, q from " + quellTabelle() + " "
                    + "where messtellen_nr=?)"
            )) {
                insertValue.setLong(1, m.id());
                insertValue.execute();
            }
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
            try (PreparedStatement insertValue = c.prepareStatement(
                "insert into " + zielTabelle() + " (messtellen_nr, zeit, q) "
                    + "(select messtellen_nr, zeit, q from " + quellTabelle() + " "
                    + "where messtellen_nr=? and zeit > ?)"
            )) {
                insertValue.setLong(1, m.id());
                insertValue.setTimestamp(2, zuZeitstempel(zeitpunkt), SQLHelpers.calendar());
                insertValue.execute();
            }
        }
    },

    /**
     * Derives q from the w series through the curve validities in ak_gueltigkeit and the curve
     * values in ak_wert. Rows written here are tagged QuelleQ.berechnetAusW.
     */
    Q_aus_W("w", "q") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
            // Recomputes across every validity of the station. Rows already present are kept,
            // because the insert SQL skips existing (messtellen_nr, zeit) pairs.
            writeQAll(c, m, ladeKurvenGültigkeiten(c, m));
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
            // intervalsIn drops validities that end before zeitpunkt. writeQSince then clips the
            // remaining ones to start just after zeitpunkt.
            writeQSince(c, m, intervalsIn(ladeKurvenGültigkeiten(c, m), zeitpunkt), zeitpunkt);
        }

        // Provides the statement calculateQ runs. The base insertQ returns null, so only the
        // derived constants can take the calculateQ path.
        @Override
        protected PreparedStatement insertQ(Connection c) throws SQLException {
            return c.prepareStatement(berechneAbflussSQL(Zeitreihe.Q));
        }

		@Override
		protected PreparedStatement insertLinearTransitionQ(Connection c) throws SQLException {
			return c.prepareStatement(berechneAbflussÜbergangSQL(Zeitreihe.Q));
		}

		@Override
        public void fülleLücken(Connection c, Messstelle m) throws SQLException {
            // The key must match q_updates.reihe, because fülleAbflussLücken uses it to find
            // edited intervals for this series.
            String zeitreihenSchlüssel = "q";
            fülleAbflussLücken(c, m, zeitreihenSchlüssel, gaps(c, m));
        }

        // Selects existing q rows with null q and quelle 2 that have a source w and a curve valid
        // at that time. The w must also lie between the curve's smallest and largest tabulated w,
        // so both interpolation neighbours can exist and the update can produce a value.
        private List<DateTime> gaps(Connection c, Messstelle m) throws SQLException {
            List<DateTime> gaps = new ArrayList<>();
            try (PreparedStatement gap = c.prepareStatement(
                "select t.zeit from " + zielTabelle() + " t"
                    + " left outer join " + quellTabelle() + " s"
                    + " on t.messtellen_nr=s.messtellen_nr"
                    + " and t.zeit=s.zeit"
                    + " left outer join ak_gueltigkeit a on t.messtellen_nr=a.messtellen_nr"
                    + " and t.zeit >= a.von"
                    + " and (t.zeit < a.bis or a.bis is null)"
                    + " where t.messtellen_nr=?"
                    + " and t.q is null"
                    + " and t.quelle=2"
                    + " and s.w is not null"
                    + " and a.kurve is not null"
                    + " and s.w <= (select max(ak.w) from ak_wert ak where ak.kurve=a.kurve)"
                    + " and s.w >= (select min(ak.w) from ak_wert ak where ak.kurve=a.kurve)")
            ) {
                gap.setLong(1, m.id());
                try (var result = gap.executeQuery()) {
                    while (result.next()) {
                        gaps.add(new DateTime(result.getTimestamp("zeit", SQLHelpers.calendar()), TimeZone.timeZoneMEZ));
                    }
                }
            }
            return gaps;
        }
    },

    /**
     * Derives q_max from w_max. Because writeGaps is a no-op, a failure (Ausfall) validity leaves
     * no q_max rows at all instead of null-q rows.
     */
    Q_MAX_aus_W_MAX("w_max", "q_max") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
            writeQAll(c, m, ladeKurvenGültigkeiten(c, m));
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
            writeQSince(c, m, intervalsIn(ladeKurvenGültigkeiten(c, m), zeitpunkt), zeitpunkt);
        }

        @Override
        protected void writeGaps(Connection c, Messstelle m, long from, long to) throws SQLException {
            // Keine Lücken einfügen
        }

        @Override
        protected PreparedStatement insertQ(Connection c) throws SQLException {
            return c.prepareStatement(berechneAbflussSQL(Zeitreihe.Q_MAX));
        }

        @Override
		protected PreparedStatement insertLinearTransitionQ(Connection c) throws SQLException {
			return c.prepareStatement(berechneAbflussÜbergangSQL(Zeitreihe.Q_MAX));
		}

		@Override
        public void fülleLücken(Connection c, Messstelle m) throws SQLException {
            String zeitreihenSchlüssel = "q_max";
            fülleAbflussLücken(c, m, zeitreihenSchlüssel, gaps(c, m));
        }

        // Unlike Q_aus_W, this starts from the source. The left join makes t.q null when no target
        // row exists, so the result includes times missing from q_max, which the INSERT form of
        // abflussLückenFüllungUpsertSQL then adds.
        private List<DateTime> gaps(Connection c, Messstelle m) throws SQLException {
            List<DateTime> gaps = new ArrayList<>();
            try (PreparedStatement gap = c.prepareStatement(
                "select s.zeit as zeit from " + quellTabelle() + " s"
                    + " left outer join " + zielTabelle() + " t"
                    + " on s.messtellen_nr=t.messtellen_nr"
                    + " and s.zeit=t.zeit"
                    + " left outer join ak_gueltigkeit a on s.messtellen_nr=a.messtellen_nr"
                    + " and s.zeit >= a.von"
                    + " and (s.zeit < a.bis or a.bis is null)"
                    + " where s.messtellen_nr=?"
                    + " and s.w is not null"
                    + " and t.q is null"
                    + " and (t.quelle is null or t.quelle=2)"
                    + " and a.kurve is not null"
                    + " and s.w <= (select max(ak.w) from ak_wert ak where ak.kurve=a.kurve)"
                    + " and s.w >= (select min(ak.w) from ak_wert ak where ak.kurve=a.kurve)")
            ) {
                gap.setLong(1, m.id());
                try (var result = gap.executeQuery()) {
                    while (result.next()) {
                        gaps.add(new DateTime(result.getTimestamp("zeit", SQLHelpers.calendar()), TimeZone.timeZoneMEZ));
                    }
                }
            }
            return gaps;
        }
    },

    /**
     * Derives q_scheitel from w_scheitel. As with Q_MAX_aus_W_MAX, failure validities leave no
     * rows, and gaps may be entirely missing target rows.
     */
    Q_SCHEITEL_aus_W_SCHEITEL("w_scheitel", "q_scheitel") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
            writeQAll(c, m, ladeKurvenGültigkeiten(c, m));
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
            writeQSince(c, m, intervalsIn(ladeKurvenGültigkeiten(c, m), zeitpunkt), zeitpunkt);
        }

        @Override
        protected void writeGaps(Connection c, Messstelle m, long from, long to) throws SQLException {
            // Keine Lücken einfügen
        }

        @Override
        protected PreparedStatement insertQ(Connection c) throws SQLException {
            return c.prepareStatement(berechneAbflussSQL(Zeitreihe.Q_SCHEITEL));
        }

		@Override
		protected PreparedStatement insertLinearTransitionQ(Connection c) throws SQLException {
			return c.prepareStatement(berechneAbflussÜbergangSQL(Zeitreihe.Q_SCHEITEL));
		}

        @Override
        public void fülleLücken(Connection c, Messstelle m) throws SQLException {
            String zeitreihenSchlüssel = "q_scheitel";
            fülleAbflussLücken(c, m, zeitreihenSchlüssel, gaps(c, m));
        }

        // The filters match Q_MAX_aus_W_MAX's gap query, applied here to w_scheitel and
        // q_scheitel.
        private List<DateTime> gaps(Connection c, Messstelle m) throws SQLException {
            List<DateTime> gaps = new ArrayList<>();
            try (PreparedStatement gap = c.prepareStatement(
                "select s.zeit as zeit from " + quellTabelle() + " s"
                    + " left outer join " + zielTabelle() + " t"
                    + " on s.messtellen_nr=t.messtellen_nr"
                    + " and s.zeit=t.zeit"
                    + " left outer join ak_gueltigkeit a on s.messtellen_nr=a.messtellen_nr"
                    + " and s.zeit >= a.von"
                    + " and (s.zeit < a.bis or a.bis is null)"
                    + " where s.messtellen_nr=?"
                    + " and s.w is not null"
                    + " and t.q is null"
                    + " and (t.quelle is null or t.quelle=2)"
                    + " and a.kurve is not null"
                    + " and s.w <= (select max(ak.w) from ak_wert ak where ak.kurve=a.kurve)"
                    + " and s.w >= (select min(ak.w) from ak_wert ak where ak.kurve=a.kurve)")
            ) {
                gap.setLong(1, m.id());
                try (var result = gap.executeQuery()) {
                    while (result.next()) {
                        gaps.add(new DateTime(result.getTimestamp("zeit", SQLHelpers.calendar()), TimeZone.timeZoneMEZ));
                    }
                }
            }
            return gaps;
        }
    },

    /**
     * All three copy methods are empty, so this constant never writes anything.
     */
    q_from_formula("q", "q_berechnet") {
        @Override
        public void kopiereAlles(Connection c, Messstelle m) throws SQLException {
        }

        @Override
        public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
        }

        @Override
        public void fülleLücken(Connection c, Messstelle m) throws SQLException {
        }
    };

    /**
     * Beginn des HVZ-Imports.
     */
    private static final DateTime startOfHVZImport = new DateTime(2016, 5, 1, 0, 0, 0, 0, TimeZone.timeZoneMEZ);

    /**
     * Returns an immutable list in a fixed order. The Abstich constants come before W_HAUPT and
     * W_MAX_HAUPT, which read w_haupt and w_max_haupt, the tables two of those Abstich constants
     * write.
     */
    public static List<Komponente> komponentenW() {
        return List.of(
            W_ABSTICH_HAUPT,
            W_ABSTICH_MIN_HAUPT,
            W_ABSTICH_REDUNDANZ,
            W_ABSTICH_MIN_REDUNDANZ,
            W_ABSTICH_HAND_HAUPT,
            W_ABSTICH_SYSTEM_HAUPT,
            W_ABSTICH_HAND_REDUNDANZ,
            W_ABSTICH_SYSTEM_REDUNDANZ,
            W_HAUPT,
            W_MAX_HAUPT);
    }

	/**
	 * The map is rebuilt on every call. A QuelleQ with no entry returns an immutable empty list,
	 * so callers can iterate without a null check.
	 */
	public static List<Komponente> komponentenQ(QuelleQ quelleQ) {
		Map<QuelleQ, List<Komponente>> map = new HashMap<QuelleQ, List<Komponente>>();
		map.put(QuelleQ.gemessen, List.of(Q_HAUPT, Q_MAX_HAUPT));
		map.put(QuelleQ.berechnetAusW, List.of(Q_aus_W, Q_MAX_aus_W_MAX, Q_SCHEITEL_aus_W_SCHEITEL));
		if (!map.containsKey(quelleQ)) {
			return Collections.emptyList();
		}
		return map.get(quelleQ);
	}

    /**
     * The constant is built without a zone, so it uses the JVM default zone. addiereAlles passes
     * it as the lower bound, meaning "everything".
     */
    private final DateTime frühesterZeitpunkt = new DateTime(1900, 1, 1, 0, 0, 0, 0);
    private final String quellTabelle;
    private final String zielTabelle;

    /**
     * Both table names are placed into SQL text by string concatenation, so they must be valid
     * table identifiers.
     */
    Komponente(String sourceTable, String targetTable) {
        this.quellTabelle = sourceTable;
        this.zielTabelle = targetTable;
    }

    abstract public void kopiereAlles(Connection c, Messstelle m) throws SQLException;

    abstract public void kopiereAbZeitpunkt(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException;

    /**
     * Default no-op. Only W_HAUPT and Q_HAUPT override it.
     */
    public void addiereAbZeitpunkt(Connection c, Messstelle m, List<Messstelle> summanden, DateTime zeitpunkt)
            throws SQLException {
        // Do nothing
    }

    public void addiereAlles(Connection c, Messstelle m, List<Messstelle> summanden) throws SQLException {
        addiereAbZeitpunkt(c, m, summanden, frühesterZeitpunkt);
    }

    /**
     * Füllt Lücken in der Zielzeitreihe wo möglich.
     * @param c Datenbankverbindung
     * @param m Messstelle
     * @throws SQLException Datenbankfehler
     */
    public void fülleLücken(Connection c, Messstelle m) throws SQLException {
        // Do nothing
    }

    /**
     * Both statements must take parameter 1 = station id and parameter 2 = time. If the time is
     * already edited, the short-circuit skips the check query.
     */
    protected boolean darfÜberschriebenWerden(PreparedStatement queryBearbeiteteZeiträume,
                                              PreparedStatement queryGeprüfteZeiträume,
                                              Messstelle messstelle,
                                              DateTime zeit) throws SQLException {
        return !istBearbeitetWorden(queryBearbeiteteZeiträume, messstelle, zeit)
                   && !istGeprüft(queryGeprüfteZeiträume, messstelle, zeit);
    }

    /**
     * Rebinds only parameters 1 and 2 on each call. Any further parameter, such as reihe in
     * fülleAbflussLücken, must be set by the caller beforehand. Any returned row counts as edited.
     */
    private boolean istBearbeitetWorden(PreparedStatement editedIntervals, Messstelle messstelle, DateTime zeit) throws SQLException {
        editedIntervals.setLong(1, messstelle.id());
        editedIntervals.setTimestamp(2, zuZeitstempel(zeit), SQLHelpers.calendar());
        try (var rs = editedIntervals.executeQuery()) {
            return rs.next();
        }
    }

    /**
     * Any row in the check table whose interval contains the time counts as checked.
     */
    private boolean istGeprüft(PreparedStatement validatedIntervals, Messstelle messstelle, DateTime zeit) throws SQLException {
        validatedIntervals.setLong(1, messstelle.id());
        validatedIntervals.setTimestamp(2, zuZeitstempel(zeit), SQLHelpers.calendar());
        try (var rs = validatedIntervals.executeQuery()) {
            return rs.next();
        }
    }

    /**
     * Turns the change points into consecutive ranges: each range ends where the next begins, and
     * the last ends at the current time. For example, keys t1 and t2 give [t1, t2) and [t2, now).
     * With no change points the list is empty.
     */
    private List<Nullpunktdifferenz> zeroPointDifferences(Connection c, Messstelle m) throws SQLException {
        NullpunkteRepository nullpunkteRepository = new NullpunkteRepository(c);
        final SortedMap<DateTime, Quantity<Length>>
            abstichnullpunkte =
            nullpunkteRepository.abstichnullpunkte(m);
        final SortedMap<DateTime, Quantity<Length>> pegelnullpunkte = nullpunkteRepository.pegelnullpunkte(m);
        var differenzen = Abstichnullpunkte.berechneDifferenzen(abstichnullpunkte, pegelnullpunkte);

        List<Nullpunktdifferenz> result = new ArrayList<>();
        for (DateTime zeitpunkt : differenzen.keySet()) {
            if (!result.isEmpty()) {
                Nullpunktdifferenz prev = result.get(result.size() - 1);
                result.set(result.size() - 1, new Nullpunktdifferenz(prev.validFrom(), zeitpunkt, prev.difference()));
            }
            result.add(new Nullpunktdifferenz(zeitpunkt, new DateTime(), differenzen.get(zeitpunkt)));
        }

        return result;
    }

    /**
     * A range matches when validFrom <= at < validUntil, and the first match wins. Any time before
     * the first range, or at or after the current time, throws IllegalArgumentException.
     */
    private Quantity<Length> zeroPointDifferenceAt(List<Nullpunktdifferenz> zeroPointDiffs, DateTime at) {
        for (Nullpunktdifferenz zeroPointDiff : zeroPointDiffs) {
            if (!zeroPointDiff.validFrom().isAfter(at) && zeroPointDiff.validUntil().isAfter(at)) {
                return zeroPointDiff.difference();
            }
        }
        throw new IllegalArgumentException("No valid zero point diff found at " + at);
    }

    /**
     * Writes the Abstich once per zero-point range. BETWEEN includes both bounds, so the upper one
     * is bound a millisecond before validUntil, which keeps a row at a change out of the earlier range.
     */
    protected void berechneAbstich(Connection c, Messstelle m) throws SQLException {
        // Parameter 1 is in the SELECT list and holds the difference in centimetres, so each
        // stored value is difference minus w. For example, 500 minus 120 gives 380. Status is
        // copied as it is, and a disallowed status gives a null w.
        try (PreparedStatement insertValue = c.prepareStatement(
            "insert into " + zielTabelle() + " (messtellen_nr, zeit, w, status) "
                + "(select messtellen_nr, zeit, "
                + "CASE WHEN status in (" + allowedStatus() + ") THEN ?-w ELSE null END, status "
                + "from " + quellTabelle() + " "
                + "where messtellen_nr=? and zeit between ? and ?)"
        )) {
            insertValue.setLong(2, m.id());

            // Runs one INSERT per range. With no zero points the loop body never runs and nothing
            // is written.
            for (Nullpunktdifferenz zeroPointDiff : zeroPointDifferences(c, m)) {
                setW(insertValue, 1, zeroPointDiff.difference());
                insertValue.setTimestamp(3, zuZeitstempel(zeroPointDiff.validFrom()), SQLHelpers.calendar());
                insertValue.setTimestamp(4, zuZeitstempel(zeroPointDiff.validUntil().minusMillis(1)), SQLHelpers.calendar());
                insertValue.execute();
            }
        }
    }

    /**
     * Uses the same SQL shape as berechneAbstich, but restricts each range to times after
     * zeitpunkt.
     */
    protected void calculateAbstichSince(Connection c, Messstelle m, DateTime zeitpunkt) throws SQLException {
        try (PreparedStatement insertValue = c.prepareStatement(
            "insert into " + zielTabelle() + " (messtellen_nr, zeit, w, status) "
                + "(select messtellen_nr, zeit, "
                + "CASE WHEN status in (" + allowedStatus() + ") THEN ?-w ELSE null END, status "
                + "from " + quellTabelle() + " where messtellen_nr=? and zeit "
                + "between ? and ?)"
        )) {
            insertValue.setLong(2, m.id());
            for (Nullpunktdifferenz zeroPointDiff : zeroPointDifferences(c, m)) {
                // Ranges that ended before zeitpunkt hold no new rows and are skipped.
                if (zeroPointDiff.validUntil() != null && zeroPointDiff.validUntil().isBefore(zeitpunkt)) {
                    continue;
                }

                setW(insertValue, 1, zeroPointDiff.difference());
                // The start is zeitpunkt plus 15 minutes, unless the range begins later. For
                // example, with zeitpunkt at 10:00 and a range from 12:00, the start is 12:00. For
                // a range from 08:00, the start is 10:15.
                DateTime start = zeitpunkt.plusMinutes(15);
                if (zeroPointDiff.validFrom().isAfter(start)) {
                    start = zeroPointDiff.validFrom();
                }
                insertValue.setTimestamp(3, zuZeitstempel(start), SQLHelpers.calendar());
                // The upper bound is one millisecond before validUntil, which keeps a row at a
                // change point out of the earlier range, as in berechneAbstich.
                insertValue.setTimestamp(4, zuZeitstempel(zeroPointDiff.validUntil().minusMillis(1)), SQLHelpers.calendar());
                insertValue.execute();
            }
        }
    }

    /**
     * blockedByEdited decides whether edit and check intervals protect a gap. The edit query
     * always reads w_updates rows with reihe 'w_max', whichever constant calls it.
     */
    protected void calculateAbstichGaps(Connection c, Messstelle m, boolean blockedByEdited) throws SQLException {
        try (
            var editedIntervals = c.prepareStatement("select beginn, ende from w_updates where messtellen_nr=? and reihe='w_max' and ? between beginn and ende");
            var validatedIntervals = c.prepareStatement("select von, bis from w_pruefung where messtellen_nr=? and ? between von and bis");
            var updateValue = c.prepareStatement("update " + zielTabelle() + " "
                + "set (w,status)=(select ?-w, status from " + quellTabelle() + " "
                + "where messtellen_nr=? and zeit=? and status in (" + allowedStatus() + ")) "
                + "where messtellen_nr=? and zeit=? and w is null")
        ) {

            // Besides saving work, the early return protects zeroPointDifferenceAt, which would
            // throw for every gap if no range existed.
            var zeroPointDiffs = zeroPointDifferences(c, m);
            if (zeroPointDiffs.isEmpty()) {
                return;
            }

            updateValue.setLong(2, m.id());
            updateValue.setLong(4, m.id());

            // Starts at the later of the import start and the first range start, so no gap can lie
            // before the first range.
            var since = startOfHVZImport;
            if (since.isBefore(zeroPointDiffs.get(0).validFrom())) {
                since = zeroPointDiffs.get(0).validFrom();
            }
            // The shared gaps helper lists target times with a null w whose source has a non-null
            // w with an allowed status.
            for (var gap : gaps(c, zielTabelle(), quellTabelle(), m, since)) {
                if (blockedByEdited) {
                    if (!darfÜberschriebenWerden(editedIntervals, validatedIntervals, m, gap)) {
                        continue;
                    }
                }
                Timestamp gapAt = zuZeitstempel(gap);
                // The difference is looked up per gap, because gaps can fall into different
                // zero-point ranges. A gap at or after the current time throws here, and the batch
                // is then never executed.
                setW(updateValue, 1, zeroPointDifferenceAt(zeroPointDiffs, gap));
                updateValue.setTimestamp(3, gapAt, SQLHelpers.calendar());
                updateValue.setTimestamp(5, gapAt, SQLHelpers.calendar());
                updateValue.addBatch();
            }

            updateValue.executeBatch();
        }
    }

    /**
     * Converts through epoch milliseconds, so the instant is kept whatever the DateTime's zone.
     */
    private static Timestamp zuZeitstempel(DateTime zeitpunkt) {
        return new Timestamp(zeitpunkt.toDate().getTime());
    }

    /**
     * Converts the length to centimetres before binding, so 1.25 m is bound as 125.0.
     */
    private static void setW(PreparedStatement statement, int parameterIndex, Quantity<Length> W)
            throws SQLException {
        statement.setDouble(parameterIndex, W.to(MetricPrefix.CENTI(Units.METRE)).getValue().doubleValue());
    }

    /** Liefert die Zeitpunkte, an denen in der Zeitreihe kein Wert, in der Quelle aber ein gültiger Wert steht */
    private List<DateTime> gaps(Connection c, String table, String sourceTable, Messstelle m, DateTime since)
            throws SQLException {
        // The lower bound is inclusive (zeit>=?), unlike the strict bound in the copy methods.
        try (var gap = c.prepareStatement(
            "select zeit from " + table + " t "
                + "where messtellen_nr=? and w is null and zeit>=? "
                + "and exists(select * from " + sourceTable + " where messtellen_nr=t.messtellen_nr and zeit=t.zeit "
                + "and w is not null and status in (" + allowedStatus() + "))")
        ) {
            gap.setLong(1, m.id());
            gap.setTimestamp(2, zuZeitstempel(since), SQLHelpers.calendar());

            List<DateTime> gaps = new ArrayList<>();
            try (var result = gap.executeQuery()) {
                while (result.next()) {
                    gaps.add(new DateTime(result.getTimestamp("zeit", SQLHelpers.calendar()), TimeZone.timeZoneMEZ));
                }
            }
            return gaps;
        }
    }

    /**
     * Rows come ordered by von ascending, which kurvenGültigkeitZu relies on when it returns the
     * first match. A null kurve, zu_kurve or bis becomes an empty Optional.
     */
    protected List<Kurvengueltigkeit> ladeKurvenGültigkeiten(Connection c, Messstelle m) throws SQLException {
        try (var stmt = c.prepareStatement(
            "select kurve, zu_kurve, von, bis from ak_gueltigkeit where messtellen_nr=? order by von asc")) {
            stmt.setLong(1, m.id());
            try (var rs = stmt.executeQuery()) {
                List<Kurvengueltigkeit> result = new ArrayList<>();
                while (rs.next()) {
                    Optional<Long> curveId = SQLHelpers.getNullableLong(rs, "kurve");
                    Optional<Long> toCurveId = SQLHelpers.getNullableLong(rs, "zu_kurve");
                    DateTime from = SQLHelpers.getUTCDateTime(rs, "von");
                    Optional<DateTime> bis = Optional.ofNullable(SQLHelpers.getUTCDateTime(rs, "bis"));
                    result.add(new Kurvengueltigkeit(m, curveId, toCurveId, from, bis));
                }
                return result;
            }
        }
    }

    /**
     * Joda's Interval.contains includes the start and excludes the end. A time exactly at a
     * validity's end therefore matches the next validity, or none.
     */
    public Optional<Kurvengueltigkeit> kurvenGültigkeitZu(List<Kurvengueltigkeit> validities, DateTime at) {
        for (Kurvengueltigkeit validity : validities) {
            if (validity.zeitraum().contains(at)) {
                return Optional.of(validity);
            }
        }
        return Optional.empty();
    }

    /**
     * Each validity is written over its full span. Because calculateQ's upper bound is inclusive,
     * a boundary row falls into two spans, and the NOT EXISTS guard keeps the first value written.
     */
    protected void writeQAll(Connection c, Messstelle m, List<Kurvengueltigkeit> kurvengültigkeiten)
            throws SQLException {
        for (Kurvengueltigkeit kurvengültigkeit : kurvengültigkeiten) {
            long gültigVon = kurvengültigkeit.zeitraum().getStartMillis();
            long gültigBis = kurvengültigkeit.zeitraum().getEndMillis();
            writeQIn(c, m, kurvengültigkeit, gültigVon, gültigBis);
        }
    }

    protected void writeQSince(
        Connection c,
        Messstelle m,
        List<Kurvengueltigkeit> kurvengültigkeiten,
        DateTime start) throws SQLException {
        for (Kurvengueltigkeit kurvengültigkeit : kurvengültigkeiten) {
            // Adding one millisecond makes the lower bound strictly after start, matching the
            // strict "zeit > ?" of the copy methods. For example, start 10:00:00.000 gives von
            // 10:00:00.001.
            long von = Math.max(kurvengültigkeit.zeitraum().getStartMillis(), start.toDate().getTime() + 1);
            long gültigBis = kurvengültigkeit.zeitraum().getEndMillis();
            // A validity that ends at start has nothing new; the later ones may still have.
            if (von > gültigBis) {
                continue;
            }
            writeQIn(c, m, kurvengültigkeit, von, gültigBis);
        }
    }

    /**
     * A failure validity goes to writeGaps, a transition validity is blended between two curves,
     * and anything else uses one curve. The get() calls expect the curve ids to be present for
     * non-failure validities.
     */
    private void writeQIn(Connection c, Messstelle m, Kurvengueltigkeit validity, long from, long to)
            throws SQLException {
        if (validity.istAusfall()) {
            writeGaps(c, m, from, to);
			return;
		}

		if (validity.istÜbergang()) {
			calculateLinearTransitionQ(c, m, validity.kurveId().get(), validity.übergangZuKurveId().get(), from, to,
					validity.zeitraum());
			return;
		}

		calculateQ(c, m, validity.kurveId().get(), from, to);
	}

	/**
	 * Q_MAX_aus_W_MAX and Q_SCHEITEL_aus_W_SCHEITEL insert, because their gap queries can return
	 * times with no target row. Q_aus_W updates rows that its gap query found already present.
	 * Both forms take parameters in the order q, station id, time, quelle.
	 */
	private String abflussLückenFüllungUpsertSQL() {
        if (List.of(Q_MAX_aus_W_MAX, Q_SCHEITEL_aus_W_SCHEITEL).contains(this)) {
            return "INSERT INTO " + zielTabelle() + " (q, messtellen_nr, zeit, quelle)" +
                       " VALUES (?, ?, ?, ?)";
        }
        return "UPDATE " + zielTabelle() + " SET q=? "
                   + "WHERE messtellen_nr=? AND zeit=? AND quelle=?";
    }

	protected void fülleAbflussLücken(Connection c, Messstelle m, String zeitreihenSchlüssel, List<DateTime> lückenZeitpunkte)
			throws SQLException {
        // Only edited intervals block here; check intervals are not consulted for derived
        // discharge.
        try (var bearbeiteteZeitbereicheQuery = c.prepareStatement("SELECT beginn, ende FROM q_updates " +
                                            "WHERE messtellen_nr=? AND ? BETWEEN beginn AND ende " +
                                            "AND reihe=?")) {
            // reihe is bound once. istBearbeitetWorden rebinds parameters 1 and 2 for each gap and
            // leaves parameter 3 in place.
            bearbeiteteZeitbereicheQuery.setString(3, zeitreihenSchlüssel);
            try (var upsertStatement = c.prepareStatement(abflussLückenFüllungUpsertSQL())) {
                // Validities are loaded once and searched for each gap, instead of querying per
                // gap.
                var kurvenGültigkeiten = ladeKurvenGültigkeiten(c, m);
                for (DateTime lückenZeitpunkt : lückenZeitpunkte) {
                    if (istBearbeitetWorden(bearbeiteteZeitbereicheQuery, m, lückenZeitpunkt)) {
                        continue;
                    }
                    Optional<Kurvengueltigkeit> kurvenGültigkeitZuZeitpunkt = kurvenGültigkeitZu(kurvenGültigkeiten,
                            lückenZeitpunkt);
                    if (kurvenGültigkeitZuZeitpunkt.isEmpty()) {
                        continue;
                    }
                    // A failure validity means no discharge should be computed, so the gap is left
                    // as it is.
                    if (kurvenGültigkeitZuZeitpunkt.get().istAusfall()) {
                        continue;
                    }
                    Optional<Double> Q = berechneAbflussZuZeitpunkt(c, m, kurvenGültigkeitZuZeitpunkt.get(), lückenZeitpunkt);
                    // An empty result means the source had no row at that time, so nothing is
                    // batched.
                    if (Q.isEmpty()) {
                        continue;
                    }
                    int index = 1;
                    upsertStatement.setDouble(index++, Q.get());
                    upsertStatement.setLong(index++, m.id());
                    upsertStatement.setTimestamp(index++, zuZeitstempel(lückenZeitpunkt), SQLHelpers.calendar());
                    upsertStatement.setInt(index++, QuelleQ.berechnetAusW.databaseId());

                    upsertStatement.addBatch();
                }
                upsertStatement.executeBatch();
            }
        }
    }

    /**
     * Returns null unless overridden. Only Q_aus_W, Q_MAX_aus_W_MAX and Q_SCHEITEL_aus_W_SCHEITEL
     * supply a statement.
     */
    protected PreparedStatement insertQ(Connection c) throws SQLException {
        return null;
    }

    /**
     * Parameter order follows berechneAbflussSQL: quelle, curve id twice (floor and ceil joins),
     * station id, then the inclusive from and to.
     */
    private void calculateQ(Connection c, Messstelle m, long curveId, long from, long to) throws SQLException {
        try (var stmt = insertQ(c)) {
            stmt.setInt(1, QuelleQ.berechnetAusW.databaseId());
            stmt.setLong(2, curveId);
            stmt.setLong(3, curveId);
            stmt.setLong(4, m.id());
            stmt.setTimestamp(5, new Timestamp(from), SQLHelpers.calendar());
            stmt.setTimestamp(6, new Timestamp(to), SQLHelpers.calendar());
            stmt.execute();
        }
    }

    /**
     * Returns null unless overridden by the three derived constants, each with its own Zeitreihe.
     */
    protected PreparedStatement insertLinearTransitionQ(Connection c) throws SQLException {
        return null;
    }

	private void calculateLinearTransitionQ(Connection c, Messstelle m, long curveId, long toCurveId,
                                            long from, long to, Interval transitionInterval) throws SQLException {
        // linear transition between two kurves

        int minutesOfTransition = (int) ((transitionInterval.getEndMillis() - transitionInterval.getStartMillis()) / DateTimeConstants.MILLIS_PER_MINUTE);
        // The transition length in whole minutes serves as the divisor. For example, an interval
        // from 10:00 to 11:00 gives 60. The order of the twelve parameters matches the transition
        // SQL templates.
        try (var stmt = insertLinearTransitionQ(c)) {
            stmt.setTimestamp(1, new Timestamp(transitionInterval.getEndMillis()), SQLHelpers.calendar());
            stmt.setInt(2, minutesOfTransition);
            stmt.setTimestamp(3, new Timestamp(transitionInterval.getStartMillis()), SQLHelpers.calendar());
            stmt.setInt(4, minutesOfTransition);
            stmt.setInt(5, QuelleQ.berechnetAusW.databaseId());
            stmt.setLong(6, curveId);
            stmt.setLong(7, curveId);
            stmt.setLong(8, toCurveId);
            stmt.setLong(9, toCurveId);
            stmt.setLong(10, m.id());
            stmt.setTimestamp(11, new Timestamp(from), SQLHelpers.calendar());
            stmt.setTimestamp(12, new Timestamp(to), SQLHelpers.calendar());
            stmt.execute();
        }
    }

    /**
     * The range is half-open (zeit < to), unlike calculateQ's inclusive end. Each source time in a
     * failure validity gets a row with a null q, tagged berechnetAusW.
     */
    protected void writeGaps(Connection c, Messstelle m, long from, long to) throws SQLException {
        try (var stmt = c.prepareStatement("insert into " + zielTabelle() + " "
            + "(messtellen_nr, zeit, q, quelle) "
            + "(select messtellen_nr, zeit, null, ? from " + quellTabelle() + " "
            + "where messtellen_nr=? and zeit >=? and zeit < ?)")) {
            stmt.setInt(1, QuelleQ.berechnetAusW.databaseId());
            stmt.setLong(2, m.id());
            stmt.setTimestamp(3, new Timestamp(from), SQLHelpers.calendar());
            stmt.setTimestamp(4, new Timestamp(to), SQLHelpers.calendar());
            stmt.execute();
        }
    }

	/**
	 * Berechnet den Abfluss zu einem Zeitpunkt unter Beachtung der Übergangszeit
     * relativ zum Betrachtungszeitpunkt.
	 *
	 * @throws SQLException Datenbankfehler
	 */
	protected Optional<Double> berechneAbflussZuZeitpunkt(Connection c, Messstelle m,
                                                          final Kurvengueltigkeit validity, final DateTime at) throws SQLException {

        // A failure validity yields no discharge.
        if (validity.istAusfall()) {
            return Optional.empty();
        }

        if (validity.istÜbergang()) {
            // The weights use the full validity span, not the requested time. For example, with a
            // 60-minute span from 10:00, a time of 10:15 weights the first curve by 45/60 and the
            // second by 15/60.
            final int minutesOfTransition = (int) ((validity.zeitraum().getEndMillis()
                                                    - validity.zeitraum().getStartMillis()) / DateTimeConstants.MILLIS_PER_MINUTE);
            final String sql = berechneEinzelAbflussÜbergangSQL(quellTabelle());
            try (var stmt = c.prepareStatement(sql)) {
                int index = 1;
                stmt.setTimestamp(index++, new Timestamp(validity.zeitraum().getEndMillis()), SQLHelpers.calendar());
                stmt.setInt(index++, minutesOfTransition);
                stmt.setTimestamp(index++, new Timestamp(validity.zeitraum().getStartMillis()), SQLHelpers.calendar());
                stmt.setInt(index++, minutesOfTransition);
                stmt.setLong(index++, validity.kurveId().get());
                stmt.setLong(index++, validity.kurveId().get());
                stmt.setLong(index++, validity.übergangZuKurveId().get());
                stmt.setLong(index++, validity.übergangZuKurveId().get());
                stmt.setLong(index++, m.id());
                stmt.setTimestamp(index++, zuZeitstempel(at), SQLHelpers.calendar());
                try (var rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(rs.getDouble("q"));
                    }
                }
            }
            // An empty result means the source had no w row at that time.
            return Optional.empty();
        }

        // Binds the curve id twice, for the floor and ceil joins, then the station and the exact
        // time.
        final String sql = berechneEinzelAbflussSQL(quellTabelle());
        try (var stmt = c.prepareStatement(sql)) {
            stmt.setLong(1, validity.kurveId().get());
            stmt.setLong(2, validity.kurveId().get());
            stmt.setLong(3, m.id());
            stmt.setTimestamp(4, zuZeitstempel(at), SQLHelpers.calendar());

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(rs.getDouble("q"));
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Drops a validity only when both its start and end lie before since. For example, with since
     * at 10:00, a span from 08:00 to 09:00 is dropped, while spans from 08:00 to 10:00 and from
     * 09:00 to 12:00 are kept. writeQSince later skips the first of those.
     */
    protected List<Kurvengueltigkeit> intervalsIn(
        List<Kurvengueltigkeit> validities,
        DateTime since) {
        List<Kurvengueltigkeit> result = new ArrayList<>();
        for (var interval : validities) {
            DateTime startOfInterval = interval.zeitraum().getStart();
            DateTime endOfInterval = interval.zeitraum().getEnd();
            if (!(startOfInterval.isBefore(since) && endOfInterval.isBefore(since))) {
                result.add(interval);
            }
        }
        return result;
    }

    /**
     * The literal list is placed directly into the SQL text of every status filter, so changing it
     * changes all of them at once.
     */
    private static String allowedStatus() {
        return "0, 20, -20";
    }

    public String quellTabelle() {
        return quellTabelle;
    }

    public String zielTabelle() {
        return zielTabelle;
    }

    /**
     * Interpolates linearly between the curve values at FLOOR(w) and CEIL(w). For example, w =
     * 123.4 with values 10 and 12 gives 10 + 2 × 0.4 = 10.8. When a neighbour row is missing, the
     * left join makes the sum null.
     */
    private static String berechneEinzelAbflussSQL(String tabellennameW) {
        return "SELECT (ak_floor.q + ((ak_ceil.q - ak_floor.q) * (w_reihe.w - FLOOR(w_reihe.w)))) AS q"
                   + " FROM  "
                   + " " + tabellennameW + " w_reihe"
                   + "       LEFT OUTER JOIN ak_wert ak_floor ON ak_floor.kurve=? AND FLOOR(w_reihe.w)=ak_floor.w"
                   + "       LEFT OUTER JOIN ak_wert ak_ceil  ON ak_ceil.kurve=?  AND CEIL(w_reihe.w)=ak_ceil.w"
                   + " WHERE"
                   + " messtellen_nr=?"
                   + "       AND zeit=?";
    }

    /**
     * Blends two interpolated curves. The date differences are multiplied by 1440 to turn days
     * into minutes and divided by the transition length, so the weights go from 1 and 0 at the
     * start to 0 and 1 at the end.
     */
    private static String berechneEinzelAbflussÜbergangSQL(String tabellennameW) {
        return "SELECT (ak1_floor.q + ((ak1_ceil.q - ak1_floor.q) * (w_reihe.w - FLOOR(w_reihe.w)))) * (CAST(? AS DATE) - zeit) * 1440/?"
                            + "   + (ak2_floor.q + ((ak2_ceil.q - ak2_floor.q) * (w_reihe.w - FLOOR(w_reihe.w)))) * (zeit - CAST(? AS DATE)) * 1440/? AS q"
                            + " FROM  "
                            + " " + tabellennameW + " w_reihe"
                            + "       LEFT OUTER JOIN ak_wert ak1_floor ON ak1_floor.kurve=? AND FLOOR(w_reihe.w)=ak1_floor.w"
                            + "       LEFT OUTER JOIN ak_wert ak1_ceil  ON ak1_ceil.kurve=?  AND CEIL(w_reihe.w)=ak1_ceil.w"
                            + "       LEFT OUTER JOIN ak_wert ak2_floor ON ak2_floor.kurve=? AND FLOOR(w_reihe.w)=ak2_floor.w"
                            + "       LEFT OUTER JOIN ak_wert ak2_ceil  ON ak2_ceil.kurve=?  AND CEIL(w_reihe.w)=ak2_ceil.w"
                            + " WHERE"
                            + " messtellen_nr=?"
                            + "       AND zeit=?";
	}

	/**
	 * Target and source tables come from the Zeitreihe. NOT EXISTS makes repeated or overlapping
	 * runs insert each (station, time) only once.
	 */
	private static String berechneAbflussSQL(Zeitreihe zeitreihe) {

        return "INSERT INTO " + zeitreihe.tabellennameQ() + " (messtellen_nr, zeit, q, quelle)"
                   + " (SELECT messtellen_nr,"
                   + "        zeit,"
                   + "        (ak_floor.q + ((ak_ceil.q - ak_floor.q) * (w_reihe.w - FLOOR(w_reihe.w)))) AS q,"
                   + "        ? FROM  "
                   + " " + zeitreihe.tabellennameW() + " w_reihe"
                   + "       LEFT OUTER JOIN ak_wert ak_floor ON ak_floor.kurve=? AND FLOOR(w_reihe.w)=ak_floor.w"
                   + "       LEFT OUTER JOIN ak_wert ak_ceil  ON ak_ceil.kurve=?  AND CEIL(w_reihe.w)=ak_ceil.w"
                   + " WHERE"
                   + " messtellen_nr=?"
                   + "       AND zeit>=?"
                   + "       AND zeit<=?"
                   + "       AND NOT EXISTS (" // Wichtig! Kein doppelter Eintrag!
                   + "         SELECT *"
                   + "         FROM  "
                   + " " + zeitreihe.tabellennameQ()
                   + "         WHERE"
                   + " messtellen_nr=w_reihe.messtellen_nr"
                   + "           AND  zeit=w_reihe.zeit"
                   + "       ))";
    }

	private static String berechneAbflussÜbergangSQL(Zeitreihe zeitreihe) {
		// Continuous series still get rows when curve values are missing, with q null. Discrete
		// series skip such times.
		if (zeitreihe.istKontinuierlich()) {
			return berechneAbflussÜbergangFürKontinuierlicheZeitreiheSQL(zeitreihe.tabellennameW(),
					zeitreihe.tabellennameQ());
		}

        return berechneAbflussÜbergangFürDiskreteZeitreiheSQL(zeitreihe.tabellennameW(), zeitreihe.tabellennameQ());
    }

	/**
	 * The template has no null checks on the curve values, so a time outside either curve's table
	 * is inserted with a null q.
	 */
	private static String berechneAbflussÜbergangFürKontinuierlicheZeitreiheSQL(String tabellennameW,
			String tabellennameQ) {
		return "INSERT INTO " + tabellennameQ + " (messtellen_nr, zeit, q, quelle)"
				+ " (SELECT messtellen_nr,"
				+ "        zeit,"
				+ "            (ak1_floor.q + ((ak1_ceil.q - ak1_floor.q) * (w_reihe.w - FLOOR(w_reihe.w)))) * (CAST(? AS DATE) - zeit) * 1440/?"
	                            + "          + (ak2_floor.q + ((ak2_ceil.q - ak2_floor.q) * (w_reihe.w - FLOOR(w_reihe.w)))) * (zeit - CAST(? AS DATE)) * 1440/? AS q,"
	                            + "        ? FROM  "
	                            + " " + tabellennameW + " w_reihe"
	                            + "       LEFT OUTER JOIN ak_wert ak1_floor ON ak1_floor.kurve=? AND FLOOR(w_reihe.w)=ak1_floor.w"
	                            + "       LEFT OUTER JOIN ak_wert ak1_ceil  ON ak1_ceil.kurve=?  AND CEIL(w_reihe.w)=ak1_ceil.w"
	                            + "       LEFT OUTER JOIN ak_wert ak2_floor ON ak2_floor.kurve=? AND FLOOR(w_reihe.w)=ak2_floor.w"
	                            + "       LEFT OUTER JOIN ak_wert ak2_ceil  ON ak2_ceil.kurve=?  AND CEIL(w_reihe.w)=ak2_ceil.w"
	                            + " WHERE"
	                            + " messtellen_nr=?"
	                            + "       AND zeit>=?"
	                            + "       AND zeit<=?"
	                            + "       AND NOT EXISTS (" // Wichtig! Kein doppelter Eintrag!
	                            + "         SELECT *"
	                            + "         FROM  "
	                            + " " + tabellennameQ
				+ "          WHERE" + " messtellen_nr=w_reihe.messtellen_nr" + "            AND  zeit=w_reihe.zeit"
				+ "       ))";
	}

	/**
	 * The four IS NOT NULL conditions keep times without all curve neighbours out of the insert
	 * entirely, so no null-q row is written.
	 */
	private static String berechneAbflussÜbergangFürDiskreteZeitreiheSQL(String tabellennameW, String tabellennameQ) {
		return "INSERT INTO " + tabellennameQ + " (messtellen_nr, zeit, q, quelle)"
				+ " (SELECT messtellen_nr,"
				+ "        zeit,"
				+ "            (ak1_floor.q + ((ak1_ceil.q - ak1_floor.q) * (w_reihe.w - FLOOR(w_reihe.w)))) * (CAST(? AS DATE) - zeit) * 1440/?"
	                            + "          + (ak2_floor.q + ((ak2_ceil.q - ak2_floor.q) * (w_reihe.w - FLOOR(w_reihe.w)))) * (zeit - CAST(? AS DATE)) * 1440/? AS q,"
	                            + "        ? FROM  "
	                            + " " + tabellennameW + " w_reihe"
	                            + "       LEFT OUTER JOIN ak_wert ak1_floor ON ak1_floor.kurve=? AND FLOOR(w_reihe.w)=ak1_floor.w"
	                            + "       LEFT OUTER JOIN ak_wert ak1_ceil  ON ak1_ceil.kurve=?  AND CEIL(w_reihe.w)=ak1_ceil.w"
	                            + "       LEFT OUTER JOIN ak_wert ak2_floor ON ak2_floor.kurve=? AND FLOOR(w_reihe.w)=ak2_floor.w"
	                            + "       LEFT OUTER JOIN ak_wert ak2_ceil  ON ak2_ceil.kurve=?  AND CEIL(w_reihe.w)=ak2_ceil.w"
	                            + " WHERE"
	                            + " messtellen_nr=?"
	                            + "       AND zeit>=?"
	                            + "       AND zeit<=?"
	                            // Nur Zeitpunkte, für die alle Kurvenwerte vorhanden sind.
                            + "        AND ak1_floor.q IS NOT NULL"
	                            + "        AND ak1_ceil.q  IS NOT NULL"
	                            + "        AND ak2_floor.q IS NOT NULL"
	                            + "        AND ak2_ceil.q  IS NOT NULL"
	                            + "       AND NOT EXISTS (" // Wichtig! Kein doppelter Eintrag!
	                            + "         SELECT *"
	                            + "         FROM  "
	                            + " " + tabellennameQ
	                            + "          WHERE" + " messtellen_nr=w_reihe.messtellen_nr"
	                            + "            AND  zeit=w_reihe.zeit" + "       ))";
	}
}
