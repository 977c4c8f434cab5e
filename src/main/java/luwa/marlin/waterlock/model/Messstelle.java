/*
 * Identifies a Messstelle by its numeric id and QuelleQ, optionally with other Messstelle
 * instances as summanden. equals and hashCode use only id and quelleQ, so two instances with
 * different summanden lists compare equal.
 */
package luwa.marlin.waterlock.model;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Messstelle {
    private final long id;
    private final QuelleQ quelleQ;
    private final List<Messstelle> summanden;

    public Messstelle(long id, QuelleQ quelleQ, List<Messstelle> summanden) {
        this.id = id;
        this.quelleQ = quelleQ;
        // The list is stored as given, not copied.
        this.summanden = summanden;
    }

    public Messstelle(long id, QuelleQ quelleQ) {
        // Collections.emptyList() is immutable, so adding to summanden() of such an instance
        // throws UnsupportedOperationException.
        this(id, quelleQ, Collections.emptyList());
    }

    public long id() {
        return id;
    }

    public QuelleQ quelleQ() {
        return quelleQ;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Messstelle messstelle = (Messstelle) o;
        return id == messstelle.id && quelleQ == messstelle.quelleQ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, quelleQ);
    }

    @Override
    public String toString() {
        return "Messstelle{" +
                "id=" + id +
                ", quelleQ=" + quelleQ +
                '}';
    }

    public List<Messstelle> summanden() {
        return summanden;
    }

}
