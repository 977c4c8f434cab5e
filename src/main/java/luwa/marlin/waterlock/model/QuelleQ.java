package luwa.marlin.waterlock.model;

public enum QuelleQ {
	undefiniert(0),
	/** Pegelrohdaten */
	gemessen(1),
	/** aus Wasserstand und W/Q-Beziehung gewonnene Daten */
	berechnetAusW(2),
	/** aus Formel gewonnene Daten */
	ausFormel(3),
	/** Bearbeitung */
	bearbeitet(4),
	/** Komposition aus mehreren gemessenen Daten */
	addition(5);

	private final int databaseId;

	QuelleQ(int databaseId) {
		this.databaseId = databaseId;
	}

	/**
	 * Unknown ids fall back to undefiniert, so this never throws or returns null.
	 */
	public static QuelleQ fromDatabaseId(int databaseId) {
		for (QuelleQ quelleQ : values()) {
			if (quelleQ.databaseId() == databaseId) {
				return quelleQ;
			}
		}
		return undefiniert;
	}

	public int databaseId() {
		return databaseId;
	}
}
