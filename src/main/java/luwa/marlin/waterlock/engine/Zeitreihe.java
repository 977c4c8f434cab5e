/*
 * Pairs each discharge series with the water level table it is computed from, and says whether it
 * is continuous. In KopiervorgangTest an outage at 07:30 leaves a null row in q, which is
 * continuous, but no row in q_max, which is not.
 */
package luwa.marlin.waterlock.engine;

/**
 * A discharge series and the water level series it is computed from.
 */
public enum Zeitreihe {
    Q("w", "q", true),
    Q_MAX("w_max", "q_max", false),
    Q_SCHEITEL("w_scheitel", "q_scheitel", false);

    private final String tabellennameW;
    private final String tabellennameQ;
    private final boolean kontinuierlich;

    Zeitreihe(String tabellennameW, String tabellennameQ, boolean kontinuierlich) {
        this.tabellennameW = tabellennameW;
        this.tabellennameQ = tabellennameQ;
        this.kontinuierlich = kontinuierlich;
    }

    public String tabellennameW() {
        return tabellennameW;
    }

    public String tabellennameQ() {
        return tabellennameQ;
    }

    /**
     * A continuous series keeps a row for every W time; a discrete one only where Q is known.
     */
    public boolean istKontinuierlich() {
        return kontinuierlich;
    }
}
