/*
 * Holds one period in which a rating curve applies to a Messstelle: the curve, an optional curve
 * it blends into, the start and an optional end. istAusfall and istÜbergang classify the period by
 * which ids are present. zeitraum turns the period into a Joda Interval.
 */
package luwa.marlin.waterlock.model;

import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public class Kurvengueltigkeit {
    private final Messstelle messstelle;
    private final Optional<Long> kurveId;
    private final Optional<Long> übergangZuKurveId;
    /**
     * Start of the period. zeitraum uses it as the Interval start, which Joda counts as inclusive,
     * while the end is exclusive.
     */
    private final DateTime von;
    private final Optional<DateTime> bis;

    public Kurvengueltigkeit(Messstelle messstelle,
                             Optional<Long> kurveId, Optional<Long> übergangZuKurveId, DateTime von, Optional<DateTime> bis) {
        this.messstelle = messstelle;
        this.kurveId = kurveId;
        this.übergangZuKurveId = übergangZuKurveId;
        this.von = von;
        this.bis = bis;
    }

    public Messstelle messstelle() {
        return messstelle;
    }

    public Optional<Long> kurveId() {
        return kurveId;
    }

    public Optional<Long> übergangZuKurveId() {
        return übergangZuKurveId;
    }

    public DateTime von() {
        return von;
    }

    public Optional<DateTime> bis() {
        return bis;
    }

    /**
     * An open validity ends at the current time, so each call can give a different end; a von
     * later than now makes Interval throw.
     */
    public Interval zeitraum() {
        return new Interval(von(), bis().orElse(new DateTime()));
    }

    /**
     * A validity without a curve marks an outage.
     */
    public boolean istAusfall() {
        return kurveId.isEmpty();
    }

    /**
     * Needs both ids; without a curve the validity is an outage instead, whatever
     * übergangZuKurveId holds.
     */
    public boolean istÜbergang() {
        return kurveId.isPresent() && übergangZuKurveId.isPresent();
    }

    @Override
    public String toString() {
        return "Kurvengültigkeit{" +
                "messstelle=" + messstelle +
                ", kurveId=" + kurveId +
                ", übergangZuKurveId=" + übergangZuKurveId +
                ", von=" + von +
                ", bis=" + bis +
                '}';
    }

}
