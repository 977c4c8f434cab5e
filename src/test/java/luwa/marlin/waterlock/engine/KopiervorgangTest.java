/*
 * Tests the import run against the database from the bundled settings, each test starting from
 * empty tables. Each test writes rows for its Messstellen into source tables such as w_haupt or
 * q_haupt, runs perform, and compares the target tables as "time value ..." strings from reihe.
 * Second runs check the incremental path from the latest target time and gap filling, and the last
 * test checks rollback per Messstelle.
 */
package luwa.marlin.waterlock.engine;

import java.sql.SQLException;
import java.util.List;

import luwa.marlin.waterlock.model.Messstelle;
import luwa.marlin.waterlock.model.QuelleQ;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static luwa.marlin.waterlock.Datenbank.einstellungen;
import static luwa.marlin.waterlock.Datenbank.leere;
import static luwa.marlin.waterlock.Datenbank.sql;
import static luwa.marlin.waterlock.Datenbank.verbinde;
import static luwa.marlin.waterlock.Datenbank.zeilen;
import static luwa.marlin.waterlock.Datenbank.zeit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Runs imports against the database stand-in, on data each test writes for 1 June 2020 (UTC).
 */
class KopiervorgangTest {
    /**
     * One instance serves all runs in a test, since it only holds the connection settings.
     */
    private final Kopiervorgang kopiervorgang = new Kopiervorgang(einstellungen.getProperty("database.url"),
        einstellungen.getProperty("database.user"), einstellungen.getProperty("database.password"));

    @BeforeEach
    void leereTabellen() throws SQLException {
        leere();
    }

    private static void messstelle(int nr, int quelleQ) throws SQLException {
        sql("insert into messstelle (messtellen_nr, quelle_q) values (?, ?)", nr, quelleQ);
    }

    private static void wert(String tabelle, int nr, String uhrzeit, double wert, int status) throws SQLException {
        // Tables starting with q take a q column and all others a w column, so w_abstich_haupt
        // takes w.
        final String spalte = tabelle.startsWith("q") ? "q" : "w";
        sql("insert into " + tabelle + " (messtellen_nr, zeit, " + spalte + ", status) values (?, ?, ?, ?)",
            nr, zeit("2020-06-01 " + uhrzeit), wert, status);
    }

    /**
     * Time of day and the remaining columns of a table's rows for one Messstelle, q rounded to
     * three places.
     */
    private static List<String> reihe(String tabelle, String spalten, int nr) throws SQLException {
        // TO_CHAR drops the date, since all data lies on 1 June 2020, and ordering by zeit keeps
        // the expected lists stable.
        return zeilen("select TO_CHAR(zeit, 'HH24:MI'), " + spalten + " from " + tabelle
            + " where messtellen_nr=? order by zeit", nr);
    }

    @Test
    void wausAbstichUndNullpunkten() throws Exception {
        // The Abstich zero of 10.00 m applies from January. The Pegel zero is 7.5 m until 10:20
        // and 8.0 m after it, which gives differences of 250 cm and 200 cm.
        messstelle(1, 1);
        sql("insert into abstichnullpunkt (messtellen_nr, gueltig_ab, hoehe) values (1, ?, 10.00)", zeit("2020-01-01 00:00"));
        sql("insert into pegelnullpunkt (messtellen_nr, gueltig_ab, hoehe) values (1, ?, 7.5)", zeit("2019-01-01 00:00"));
        sql("insert into pegelnullpunkt (messtellen_nr, gueltig_ab, hoehe) values (1, ?, 8.0)", zeit("2020-06-01 10:20"));
        for (String tabelle : List.of("w_abstich_haupt", "w_abstich_min_haupt")) {
            wert(tabelle, 1, "10:00", 120, 0);
            wert(tabelle, 1, "10:15", 100, 99);
            wert(tabelle, 1, "10:20", 100, 0);
            wert(tabelle, 1, "10:30", 50, 20);
        }

        kopiervorgang.perform();

        // 250 cm - 120 before the Pegel change, 200 cm - 50 after it; status 99 is not allowed.
        // The row at the change itself takes the new difference, once.
        assertEquals(List.of("10:00 130 0", "10:15 null 99", "10:20 100 0", "10:30 150 20"), reihe("w_haupt", "w, status", 1));
        assertEquals(List.of("10:00 130", "10:15 null", "10:20 100", "10:30 150"), reihe("w", "w", 1));
        // Unlike w, w_max keeps no row for the status 99 value at 10:15.
        assertEquals(List.of("10:00 130", "10:20 100", "10:30 150"), reihe("w_max", "w", 1));

        // A later run writes a row at a later Pegel change once as well: 150 cm - 50.
        sql("insert into pegelnullpunkt (messtellen_nr, gueltig_ab, hoehe) values (1, ?, 8.5)", zeit("2020-06-01 11:00"));
        wert("w_abstich_haupt", 1, "11:00", 50, 0);
        // The latest w_haupt time is now 10:30, so this run only reads the 11:00 row.
        kopiervorgang.perform();

        assertEquals(List.of("10:00 130", "10:15 null", "10:20 100", "10:30 150", "11:00 100"), reihe("w_haupt", "w", 1));
    }

    @Test
    void qGemessen() throws Exception {
        messstelle(2, 1);
        // Measured q is copied as it stands with quelle 1: status 99 turns the value into null,
        // while status -20 keeps 6.5.
        wert("q_haupt", 2, "10:00", 5.5, 0);
        wert("q_haupt", 2, "10:15", 6.0, 99);
        wert("q_haupt", 2, "10:30", 6.5, -20);
        wert("q_max_haupt", 2, "00:00", 7.0, 0);
        wert("q_max_haupt", 2, "12:00", 8.0, 99);

        kopiervorgang.perform();

        assertEquals(List.of("10:00 5.5 1", "10:15 null 1", "10:30 6.5 1"), reihe("q", "q, quelle", 2));
        // q_max is not continuous, so the status 99 row at 12:00 leaves no row at all, whereas q
        // keeps a null row.
        assertEquals(List.of("00:00 7 1"), reihe("q_max", "q, quelle", 2));
    }

    @Test
    void qAusWUeberDieAbflusskurven() throws Exception {
        messstelle(3, 2);
        // Over W 100 to 102, curve 1 runs 10, 12, 16 and curve 2 runs 20, 24, 28. The validities
        // give curve 1, then a transition to 2, then an outage, then an open curve 2.
        sql("insert into ak_wert (kurve, w, q) values (1, 100, 10), (1, 101, 12), (1, 102, 16),"
            + " (2, 100, 20), (2, 101, 24), (2, 102, 28)");
        gültigkeit(3, 1, null, "00:00", "06:00");
        gültigkeit(3, 1, 2L, "06:00", "07:00");
        gültigkeit(3, null, null, "07:00", "08:00");
        gültigkeit(3, 2, null, "08:00", null);
        wert("w_haupt", 3, "03:00", 100.5, 0);
        wert("w_haupt", 3, "06:15", 101, 0);
        wert("w_haupt", 3, "07:30", 101, 0);
        wert("w_haupt", 3, "09:00", 101.25, 0);
        wert("w_max_haupt", 3, "07:30", 101, 0);
        wert("w_max_haupt", 3, "09:00", 101.5, 0);
        // w_scheitel is written directly, since Zeitreihe pairs it with q_scheitel.
        sql("insert into w_scheitel (messtellen_nr, zeit, w) values (3, ?, 100)", zeit("2020-06-01 09:30"));

        // At 03:00, W 100.5 lies halfway between 10 and 12 on curve 1, which gives 11. At 09:00, W
        // 101.25 gives 24 + 0.25 * 4 = 25 on curve 2. 07:30 lies in the outage.
        kopiervorgang.perform();

        // 06:15 lies a quarter into the transition: 12 * 45/60 + 24 * 15/60.
        assertEquals(List.of("03:00 11 2", "06:15 15 2", "07:30 null 2", "09:00 25 2"),
            reihe("q", "ROUND(q, 3), quelle", 3));
        // q_max has no row for the 07:30 outage. W 101.5 on curve 2 gives 24 + 0.5 * 4 = 26, and
        // the Scheitel W of 100 gives 20.
        assertEquals(List.of("09:00 26 2"), reihe("q_max", "ROUND(q, 3), quelle", 3));
        assertEquals(List.of("09:30 20 2"), reihe("q_scheitel", "ROUND(q, 3), quelle", 3));
    }

    /**
     * A null kurve makes an outage, a zuKurve makes a transition, and a null bis makes an open
     * validity.
     */
    private static void gültigkeit(int nr, Integer kurve, Long zuKurve, String von, String bis) throws SQLException {
        sql("insert into ak_gueltigkeit (messtellen_nr, kurve, zu_kurve, von, bis) values (?, ?, ?, ?, ?)",
            nr, kurve, zuKurve, zeit("2020-06-01 " + von), bis == null ? null : zeit("2020-06-01 " + bis));
    }

    @Test
    void additionsmessstelleNimmtIhreGemessenenReihen() throws Exception {
        messstelle(4, 5);
        wert("w_haupt", 4, "10:00", 50, 0);
        wert("w_haupt", 4, "10:15", 60, 99);
        wert("q_haupt", 4, "10:00", 1.5, 0);

        kopiervorgang.perform();

        // The result equals the Messstelle's own measured rows, with status 99 again giving null.
        assertEquals(List.of("10:00 50", "10:15 null"), reihe("w", "w", 4));
        assertEquals(List.of("10:00 1.5 1"), reihe("q", "q, quelle", 4));

        // Adding from a time on takes only the rows after it.
        wert("w_haupt", 4, "10:30", 70, 0);
        wert("q_haupt", 4, "10:30", 2.5, 0);
        try (var c = verbinde()) {
            final Messstelle m = new Messstelle(4, QuelleQ.addition);
            final DateTime zeitpunkt = new DateTime(2020, 6, 1, 10, 15, DateTimeZone.UTC);
            // Called directly, because once target rows exist perform takes the copying path
            // instead.
            Komponente.W_HAUPT.addiereAbZeitpunkt(c, m, m.summanden(), zeitpunkt);
            Komponente.Q_HAUPT.addiereAbZeitpunkt(c, m, m.summanden(), zeitpunkt);
        }

        assertEquals(List.of("10:00 50", "10:15 null", "10:30 70"), reihe("w", "w", 4));
        assertEquals(List.of("10:00 1.5 1", "10:30 2.5 1"), reihe("q", "q, quelle", 4));
    }

    @Test
    void zweiterLaufHoltNurNeueZeilenUndFülltLückenAusserhalbBearbeiteterUndGeprüfterZeiträume() throws Exception {
        messstelle(5, 1);
        wert("w_haupt", 5, "10:00", 100, 0);
        wert("w_haupt", 5, "10:15", 110, 99);
        wert("w_haupt", 5, "10:30", 120, 99);
        wert("w_haupt", 5, "10:45", 130, 99);
        // First run: 10:00 becomes 100, and the three status 99 rows become null.
        kopiervorgang.perform();

        sql("update w_haupt set status=0 where messtellen_nr=5");
        wert("w_haupt", 5, "11:00", 140, 0);
        // w_updates marks 10:30 of series w and w_pruefung marks 10:45; gap filling must leave
        // those two nulls even though their status is now 0.
        sql("insert into w_updates (messtellen_nr, reihe, beginn, ende) values (5, 'w', ?, ?)",
            zeit("2020-06-01 10:30"), zeit("2020-06-01 10:30"));
        sql("insert into w_pruefung (messtellen_nr, von, bis) values (5, ?, ?)",
            zeit("2020-06-01 10:45"), zeit("2020-06-01 10:45"));
        // The incremental copy from 10:45 takes only 11:00, and gap filling turns 10:15 into 110.
        kopiervorgang.perform();

        assertEquals(List.of("10:00 100", "10:15 110", "10:30 null", "10:45 null", "11:00 140"), reihe("w", "w", 5));
    }

    @Test
    void zweiterLaufRechnetQHinterEinerKurvengrenzeUndInDerOffenenGültigkeit() throws Exception {
        messstelle(6, 2);
        // At W 100, curve 1 gives 10 and curve 2 gives 20; curve 2's validity has no end.
        sql("insert into ak_wert (kurve, w, q) values (1, 100, 10), (2, 100, 20)");
        gültigkeit(6, 1, null, "00:00", "08:00");
        gültigkeit(6, 2, null, "08:00", null);
        wert("w_haupt", 6, "08:00", 100, 0);
        sql("insert into w_scheitel (messtellen_nr, zeit, w) values (6, ?, 100)", zeit("2020-06-01 09:30"));
        // The 08:00 row takes curve 1's value of 10, and the Scheitel at 09:30 gets 20.
        kopiervorgang.perform();

        // The latest q now lies at the end of the first curve's validity. The Scheitel at 08:30
        // comes late, in the second curve's validity, which has no end.
        wert("w_haupt", 6, "09:00", 100, 0);
        sql("insert into w_scheitel (messtellen_nr, zeit, w) values (6, ?, 100)", zeit("2020-06-01 08:30"));
        // The second run must reach 09:00, past the curve boundary, and the 08:30 Scheitel,
        // although the latest q_scheitel time is already 09:30.
        kopiervorgang.perform();

        assertEquals(List.of("08:00 10 2", "09:00 20 2"), reihe("q", "q, quelle", 6));
        assertEquals(List.of("08:30 20 2", "09:30 20 2"), reihe("q_scheitel", "q, quelle", 6));
    }

    @Test
    void einFehlerRolltDieMessstelleZurückUndBeendetDenLauf() throws Exception {
        // Messstelle 8 is measured and runs first by number; Messstelle 9 computes q from W and
        // fails in its transition.
        messstelle(8, 1);
        wert("w_haupt", 8, "10:00", 100, 0);
        messstelle(9, 2);
        wert("w_haupt", 9, "10:00", 100, 0);
        // A transition without length divides by zero minutes.
        sql("insert into ak_wert (kurve, w, q) values (1, 100, 10), (2, 100, 20)");
        gültigkeit(9, 1, 2L, "10:00", "10:00");

        // perform rethrows after rolling back 9's work, so the run ends with the exception.
        assertThrows(SQLException.class, kopiervorgang::perform);

        assertEquals(List.of("10:00 100"), reihe("w", "w", 8));
        // 9's W rows were written before its Q failed, yet the rollback removed them with the rest
        // of its uncommitted work.
        assertEquals(List.of(), reihe("w", "w", 9));
    }
}
