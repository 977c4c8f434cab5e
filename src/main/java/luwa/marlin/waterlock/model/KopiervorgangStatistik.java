/*
 * Holds a Messstelle with a Duration in final fields; toString prints the Messstelle followed by
 * the Duration in ISO-8601 form in parentheses, such as PT3S.
 */
package luwa.marlin.waterlock.model;

import java.time.Duration;

public class KopiervorgangStatistik {
    private final Messstelle messstelle;
    private final Duration dauer;

    public KopiervorgangStatistik(Messstelle messstelle, Duration dauer) {
        this.messstelle = messstelle;
        this.dauer = dauer;
    }

    public Messstelle messstelle() {
        return messstelle;
    }

    public Duration dauer() {
        return dauer;
    }

    @Override
    public String toString() {
        return messstelle + " (" + dauer + ")";
    }
}
