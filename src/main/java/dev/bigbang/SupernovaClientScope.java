/*
 * Keeps a bounded, insertion-ordered record of retired cast IDs and an epoch counter that each
 * transition and each disconnect advances. Callers can drop work tagged with an older epoch by
 * checking current.
 */
package dev.bigbang;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.UUID;

/** Client lifecycle guards: tracks retired casts and an epoch bumped on each transition. */
public final class SupernovaClientScope {
    private static final int RETIRED_LIMIT = 128;

    private final LinkedHashSet<UUID> retired = new LinkedHashSet<>();
    private volatile long epoch;

    public long epoch() { return epoch; }
    public boolean current(long candidate) { return candidate == epoch; }
    public boolean retired(UUID castId) { return retired.contains(castId); }

    /**
     * Active casts are retired too. Once the set holds more than 128 entries, the oldest inserted
     * IDs are evicted first.
     */
    public void transition(Collection<UUID> active, Collection<UUID> retiredCasts) {
        retired.addAll(retiredCasts);
        retired.addAll(active);
        while (retired.size() > RETIRED_LIMIT) {
            Iterator<UUID> iterator = retired.iterator();
            iterator.next();
            iterator.remove();
        }
        epoch++;
    }

    public void disconnect() {
        retired.clear();
        epoch++;
    }

    /**
     * Accepts finite radii from 0 to 320 inclusive.
     */
    public static boolean validTerrainRadius(double radius) {
        return Double.isFinite(radius) && radius >= 0.0 && radius <= 320.0;
    }

    /** Clamps a local extent to [0, 96]; non-finite values become 0. */
    public static double localExtent(double candidate) {
        return Double.isFinite(candidate) ? Math.max(0.0, Math.min(96.0, candidate)) : 0.0;
    }
}
