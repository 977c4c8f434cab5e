/*
 * Tests Abstichnullpunkte.berechneDifferenzen, which turns Abstich and Pegel zero points into
 * differences of Abstich minus Pegel over time, on four days one apart. punkte builds a map from
 * alternating times and whole metres, and inMetern reads the results back as doubles.
 */
package luwa.marlin.waterlock.model;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.measure.Quantity;
import javax.measure.quantity.Length;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import tech.units.indriya.quantity.Quantities;
import tech.units.indriya.unit.Units;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbstichnullpunkteTest {
    private static final DateTime t0 = new DateTime(2020, 1, 1, 0, 0, DateTimeZone.UTC);
    private static final DateTime t1 = t0.plusDays(1);
    private static final DateTime t2 = t0.plusDays(2);
    private static final DateTime t3 = t0.plusDays(3);

    private static SortedMap<DateTime, Quantity<Length>> punkte(Object... zeitUndMeter) {
        final SortedMap<DateTime, Quantity<Length>> result = new TreeMap<>();
        for (int i = 0; i < zeitUndMeter.length; i += 2) {
            result.put((DateTime) zeitUndMeter[i], Quantities.getQuantity((Integer) zeitUndMeter[i + 1], Units.METRE));
        }
        return result;
    }

    private static Map<DateTime, Double> inMetern(SortedMap<DateTime, Quantity<Length>> differenzen) {
        final Map<DateTime, Double> result = new TreeMap<>();
        differenzen.forEach((zeit, differenz) -> result.put(zeit, differenz.to(Units.METRE).getValue().doubleValue()));
        return result;
    }

    @Test
    void differenzenAnAllenAbstichzeitenUndDenSpäterenPegelzeiten() {
        // t1: 10 - 2 = 8; t2: the Pegel change to 3 gives 10 - 3 = 7; t3: the new Abstich gives 12
        // - 3 = 9; t0 has no Abstich yet.
        var differenzen = Abstichnullpunkte.berechneDifferenzen(punkte(t1, 10, t3, 12), punkte(t0, 2, t2, 3));

        assertEquals(Map.of(t1, 8.0, t2, 7.0, t3, 9.0), inMetern(differenzen));
    }

    @Test
    void zeitenVorDemErstenPegelnullpunktEntfallen() {
        // The Abstich from t0 has no Pegel zero until t1, so only t1 gets 10 - 2 = 8.
        var differenzen = Abstichnullpunkte.berechneDifferenzen(punkte(t0, 10), punkte(t1, 2));

        assertEquals(Map.of(t1, 8.0), inMetern(differenzen));
    }

    @Test
    void ohneAbstichnullpunkteKeineDifferenzen() {
        // Pegel points alone yield nothing.
        assertTrue(Abstichnullpunkte.berechneDifferenzen(punkte(), punkte(t0, 2)).isEmpty());
    }
}
