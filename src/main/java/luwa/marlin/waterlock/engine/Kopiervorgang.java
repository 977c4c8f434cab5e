/*
 * Runs one import over all Messstellen on a single connection with auto-commit off. For each
 * Messstelle it copies every W and Q component, commits, and records the time taken. kopiere
 * picks, per component, whether to copy from the latest target time, add up from summanden, or
 * copy everything, and then fills gaps. letzterZeitpunkt reads that latest time from the
 * component's target table. A SQLException rolls back only the Messstelle in progress, so those
 * committed before it stay.
 */
package luwa.marlin.waterlock.engine;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import luwa.marlin.waterlock.engine.generic.Processor;
import luwa.marlin.waterlock.model.KopiervorgangStatistik;
import luwa.marlin.waterlock.model.Messstelle;
import luwa.marlin.waterlock.model.QuelleQ;
import luwa.marlin.waterlock.repository.MessstellenRepository;
import luwa.marlin.waterlock.sql.SQLHelpers;

import org.joda.time.DateTime;

import static luwa.marlin.waterlock.logging.Einrueckung.einrückung;
import static luwa.marlin.waterlock.logging.Logger.log;

/**
 * One import run: every component of every Messstelle, one commit per Messstelle.
 */
public class Kopiervorgang implements Processor.ImportProcess {
    private final String url;
    private final String benutzer;
    private final String passwort;

    public Kopiervorgang(String url, String benutzer, String passwort) {
        this.url = url;
        this.benutzer = benutzer;
        this.passwort = passwort;
    }

    @Override
    public String perform() throws SQLException {
        try (Connection c = DriverManager.getConnection(url, benutzer, passwort)) {
            // Without this each statement would commit on its own, and a failing Messstelle could
            // leave half its components written.
            c.setAutoCommit(false);
            try {
                final List<KopiervorgangStatistik> statistiken = new ArrayList<>();
                for (Messstelle m : new MessstellenRepository(c).messstellen()) {
                    final Instant beginn = Instant.now();
                    log().info(einrückung(1) + m);
                    kopiere(c, m);
                    // Committing per Messstelle limits what a later failure can undo: in
                    // KopiervorgangTest a failure at Messstelle 9 keeps the rows of 8.
                    c.commit();
                    statistiken.add(new KopiervorgangStatistik(m, Duration.between(beginn, Instant.now())));
                }
                // MainTest checks a result such as "Imported 1 Messstellen: Messstelle{id=7,
                // quelleQ=gemessen} (PT..."; an empty messstelle table gives "Imported 0
                // Messstellen: ".
                return "Imported " + statistiken.size() + " Messstellen: "
                    + statistiken.stream().map(Object::toString).collect(Collectors.joining(", "));
            } catch (SQLException e) {
                c.rollback();
                throw e;
            }
        }
    }

    private void kopiere(Connection c, Messstelle m) throws SQLException {
        // The parts of an addition are measured series.
        final QuelleQ quelleQ = m.quelleQ() == QuelleQ.addition ? QuelleQ.gemessen : m.quelleQ();
        // The W components come first, so a Messstelle's W series are written in this run before
        // its Q components run.
        final List<Komponente> komponenten = new ArrayList<>(Komponente.komponentenW());
        komponenten.addAll(Komponente.komponentenQ(quelleQ));
        for (Komponente k : komponenten) {
            log().info(einrückung(2) + k);
            final DateTime letzterZeitpunkt = letzterZeitpunkt(c, k, m);
            // A null time means the target table has no row for this Messstelle yet. The choice
            // between adding and copying tests the stored quelleQ, not the mapped one.
            if (letzterZeitpunkt != null) {
                k.kopiereAbZeitpunkt(c, m, letzterZeitpunkt);
            } else if (m.quelleQ() == QuelleQ.addition) {
                k.addiereAlles(c, m, m.summanden());
            } else {
                k.kopiereAlles(c, m);
            }
            // Runs after every branch, so gaps are filled on first and later runs alike.
            k.fülleLücken(c, m);
        }
    }

    /**
     * The latest time already in the component's target table, or null before its first run.
     */
    private static DateTime letzterZeitpunkt(Connection c, Komponente k, Messstelle m) throws SQLException {
        // max over no matching rows still returns one row holding NULL, so rs.next() is true even
        // before the first run, and the NULL becomes a null DateTime.
        try (var stmt = c.prepareStatement("select max(zeit) as zeit from " + k.zielTabelle() + " where messtellen_nr=?")) {
            stmt.setLong(1, m.id());
            try (var rs = stmt.executeQuery()) {
                rs.next();
                return SQLHelpers.getUTCDateTime(rs, "zeit");
            }
        }
    }
}
