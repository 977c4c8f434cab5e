// Stand-in for the maker's shared library luwa.marlin.web.health, which no registry serves.
package luwa.marlin.web.health.periodic;

import java.time.ZonedDateTime;

public abstract class BootTimeAware {
    private final ZonedDateTime bootedAt = ZonedDateTime.now();

    /**
     * The moment this object was made.
     */
    public ZonedDateTime bootedAt() {
        return bootedAt;
    }
}
