/*
 * Holds a length difference together with the interval it applies to, bounded by validFrom and
 * validUntil. The constructor stores all three as given without checking their order or nulls.
 */
package luwa.marlin.waterlock.model;

import javax.measure.Quantity;
import javax.measure.quantity.Length;

import org.joda.time.DateTime;

public class Nullpunktdifferenz {
    private final DateTime validFrom;
    private final DateTime validUntil;
    private final Quantity<Length> difference;

    public Nullpunktdifferenz(DateTime validFrom, DateTime validUntil, Quantity<Length> difference) {
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        this.difference = difference;
    }

    public DateTime validFrom() {
        return validFrom;
    }

    public DateTime validUntil() {
        return validUntil;
    }

    public Quantity<Length> difference() {
        return difference;
    }

}
