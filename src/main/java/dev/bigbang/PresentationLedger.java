/*
 * Decides whether an incoming receipt is new, using the latest phase accepted per cast id and the
 * newest start tick seen per owner. A known cast needs a strictly higher phase. An unknown cast is
 * refused when its start is older than its owner's newest start.
 */
package dev.bigbang;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Bounded monotonic admission for client receipts; old ticks cannot rebirth an expired phase. */
public final class PresentationLedger {
    private record Entry(long tick, int phase) {}

    private final LinkedHashMap<UUID, Entry> entries = new LinkedHashMap<>();
    private final Map<UUID, Long> owners = new HashMap<>();

    /**
     * Example: with an owner's newest start at 100, an unseen cast started at 90 is refused, while
     * one started at 100 is accepted at any phase. Eviction removes the earliest-inserted cast,
     * since a put on an existing key keeps its place in the LinkedHashMap. Past 128 owners the
     * whole owner map is wiped, after which older starts pass the owner check again.
     */
    public boolean accept(UUID owner, UUID cast, long started, int phase) {
        Entry old = entries.get(cast);
        if (old == null && started < owners.getOrDefault(owner, Long.MIN_VALUE)
            || old != null && phase <= old.phase) return false;
        entries.put(cast, new Entry(started, phase));
        owners.merge(owner, started, Math::max);
        while (entries.size() > 128) {
            Iterator<Map.Entry<UUID, Entry>> it = entries.entrySet().iterator();
            it.next();
            it.remove();
        }
        if (owners.size() > 128) owners.clear();
        return true;
    }

    public void clear() {
        entries.clear();
        owners.clear();
    }
}
