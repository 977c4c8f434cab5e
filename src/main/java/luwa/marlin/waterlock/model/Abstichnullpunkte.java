package luwa.marlin.waterlock.model;

import java.util.Optional;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.measure.Quantity;
import javax.measure.quantity.Length;

import org.joda.time.DateTime;

public class Abstichnullpunkte {

    /**
     * Berechnet für jeden Zeitpunkt ab dem ersten Abstich-Nullpunkt die Differenz zwischen dem zu diesem
     * Zeitpunkt gültigen Abstich-Nullpunkt und dem zu diesem Zeitpunkt gültigen Pegel-Nullpunkt.
     *
     * @param abstichnullpunkte die Abstich-Nullpunktmesswerte, geordnet nach Zeit
     * @param pegelnullpunkte   die Pegel-Nullpunktmesswerte, geordnet nach Zeit
     * @return die Differenzen zur Korrektur der Abstich-Nullpunkte, geordnet nach Zeit
     */
    public static SortedMap<DateTime, Quantity<Length>> berechneDifferenzen(
            SortedMap<DateTime, Quantity<Length>> abstichnullpunkte,
            SortedMap<DateTime, Quantity<Length>> pegelnullpunkte) {
        // Empty Abstich points give an empty result whatever the Pegel points are.
        SortedMap<DateTime, Quantity<Length>> differenzen = new TreeMap<>();
        if (abstichnullpunkte.isEmpty()) {
            return differenzen;
        }
        // Time points are all Abstich times plus Pegel times strictly after the first Abstich
        // time, so earlier Pegel changes never get an entry of their own.
        final SortedSet<DateTime> zeiten = new TreeSet<>(abstichnullpunkte.keySet());
        for (DateTime zp : pegelnullpunkte.keySet()) {
            if (!zeiten.contains(zp) && zp.isAfter(zeiten.first())) {
                zeiten.add(zp);
            }
        }
        // Example: Abstich {t1: 10 m}, Pegel {t0: 2 m, t2: 3 m} yields t1: 8 m and t2: 7 m.
        for (DateTime zeit : zeiten) {
            final Optional<Quantity<Length>> pegelnullpunkt = lastBeforeOrEqual(pegelnullpunkte, zeit);
            final Optional<Quantity<Length>> abstichnullpunkt = lastBeforeOrEqual(abstichnullpunkte, zeit);
            // Times before the first Pegel point have no Pegel value in force and are skipped.
            if (pegelnullpunkt.isPresent() && abstichnullpunkt.isPresent()) {
                differenzen.put(zeit, abstichnullpunkt.get().subtract(pegelnullpunkt.get()));
            }
        }
        return differenzen;
    }

    /**
     * Returns the value at the latest key not after timestamp, or empty when every key is later.
     */
    private static Optional<Quantity<Length>> lastBeforeOrEqual(
            SortedMap<DateTime, Quantity<Length>> map, DateTime timestamp) {
        Optional<Quantity<Length>> result = Optional.ofNullable(map.get(timestamp));
        if (result.isPresent()) {
            return result;
        }
        Optional<DateTime> last = Optional.empty();
        // Relies on ascending key order to stop at the first later key.
        for (DateTime key : map.keySet()) {
            if (key.isAfter(timestamp)) {
                return last.map(map::get);
            }
            last = Optional.of(key);
        }
        return last.map(map::get);
    }

}
