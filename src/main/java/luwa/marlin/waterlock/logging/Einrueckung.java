/*
 * Builds the indentation prefix for log lines, for example level 2 for each component in
 * Kopiervorgang.
 */
package luwa.marlin.waterlock.logging;

public final class Einrueckung {
    private Einrueckung() {}

    /**
     * Two spaces per level, e.g. 3 gives six spaces; a negative level throws.
     */
    public static String einrückung(int ebenen) {
        return "  ".repeat(ebenen);
    }
}
