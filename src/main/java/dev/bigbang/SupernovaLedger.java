/*
 * Tracks an original state and an expected state for each block position. Each position is split
 * into a section key and a 12-bit local index, so every section keeps 4096 slots in flat int
 * arrays plus a bitmap of occupied slots. add records a position once and keeps overwriting its
 * expected state; remove clears the position and drops sections that become empty. A version
 * counter changes only on insert and delete, which lets forEach and the view iterators detect
 * structural changes. The two public maps are live views over the same storage, one for original
 * states and one for expected states.
 */
package dev.bigbang;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/** Block-level ownership ledger with constant-time membership updates. */
public final class SupernovaLedger {
    /**
     * Covers exactly the three 4-bit fields that local reads, bits 0–3, 12–15 and 38–41; every
     * other bit of a position belongs to its section key.
     */
    private static final long LOCAL_MASK = 0x0003c00000f00fL;
    private final Long2ObjectOpenHashMap<Section> sections = new Long2ObjectOpenHashMap<>();
    private int size;
    private int version;

    /**
     * Both views share this ledger's storage, so removing a key through either one removes the
     * position from both; neither overrides put, so AbstractMap rejects it.
     */
    public final Map<Long, Integer> original = new View(false);
    public final Map<Long, Integer> expected = new View(true);

    public int size() { return size; }
    public int sectionCount() { return sections.size(); }
    public boolean hasSection(long position) { return sections.containsKey(section(position)); }

    /** Primitive storage footprint: two int arrays and the occupancy bitmap per section. */
    public long retainedPrimitiveBytes() { return sections.size() * 33280L; }

    /**
     * Clearing the local bits leaves the section key, so positions that differ only in those
     * twelve bits share one Section.
     */
    static long section(long position) { return position & ~LOCAL_MASK; }
    /**
     * Packs bits 38–41, 12–15 and 0–3 as the high, middle and low nibbles of an index from 0 to
     * 4095; for example nibbles 2, 3 and 5 give 0x235 = 565.
     */
    static int local(long position) {
        return (int) (((position >>> 38) & 15L) << 8
                | ((position >>> 12) & 15L) << 4
                | (position & 15L));
    }
    /**
     * Inverse of local: ORs each nibble back into its bit field, which is exact only because
     * section keys have those bits cleared.
     */
    static long position(long section, int local) {
        return section
                | (long) (local >>> 8) << 38
                | (long) ((local >>> 4) & 15) << 12
                | (long) (local & 15);
    }

    /**
     * A negative original marks an empty slot, so membership is read from the original array
     * alone.
     */
    public boolean contains(long position) {
        Section section = sections.get(section(position));
        return section != null && section.original[local(position)] >= 0;
    }

    public int original(long position, int fallback) {
        Section section = sections.get(section(position));
        return section == null || section.original[local(position)] < 0 ? fallback : section.original[local(position)];
    }

    public int expected(long position, int fallback) {
        Section section = sections.get(section(position));
        // Presence is tested on the original slot, the same rule contains uses; the fallback
        // covers both a missing section and an empty slot.
        return section == null || section.original[local(position)] < 0 ? fallback : section.expected[local(position)];
    }

    /** Records the original state only once; the expected state is overwritten on every call. */
    public void add(long position, int original, int expected) {
        // -1 is the empty sentinel in both arrays, so storing a negative state would make an
        // occupied slot read as empty.
        if (original < 0 || expected < 0) throw new IllegalArgumentException("Negative state identity");
        long key = section(position);
        int local = local(position);
        Section section = sections.get(key);
        if (section == null) {
            // Only a new section counts toward this limit of 10000, about 333 MB of arrays at
            // 33280 bytes each; the check runs before allocation, so a rejected call changes
            // nothing.
            if (sections.size() >= 10000) throw new IllegalArgumentException("Section ownership memory ceiling");
            section = new Section();
            sections.put(key, section);
        }
        // Only the first add for a position sets the original, the bitmap bit and the counters.
        // Later adds keep that first original and leave version alone, so they never break an
        // iteration in progress.
        if (section.original[local] < 0) {
            section.original[local] = original;
            // local >>> 6 picks one of 64 words and local & 63 picks the bit inside it; index 565
            // lands in word 8, bit 53.
            section.occupied[local >>> 6] |= 1L << (local & 63);
            section.count++;
            size++;
            version++;
        }
        section.expected[local] = expected;
    }

    public void remove(long position) {
        long key = section(position);
        Section section = sections.get(key);
        if (section == null) return;
        int local = local(position);
        if (section.original[local] < 0) return;
        int[] originalArray = section.original;
        // Both slots go back to -1 and the bitmap bit is cleared, so contains, the accessors and
        // forEach all stop seeing the position.
        section.expected[local] = -1;
        originalArray[local] = -1;
        section.occupied[local >>> 6] &= ~(1L << (local & 63));
        section.count--;
        size--;
        version++;
        // Empty sections are dropped, so sectionCount and retainedPrimitiveBytes count only
        // sections that hold positions; a later add allocates a fresh one.
        if (section.count == 0) sections.remove(key);
    }

    public void forEach(Visitor visitor) {
        // If the visitor adds a new position or removes one, version changes and the loop throws
        // once that visitor call returns; overwriting an existing expected state is allowed.
        int initial = version;
        for (Long2ObjectMap.Entry<Section> entry : sections.long2ObjectEntrySet()) {
            long key = entry.getLongKey();
            Section section = entry.getValue();
            for (int word = 0; word < 64; word++) {
                // bits &= bits - 1 clears the lowest set bit, so only occupied slots are visited,
                // in ascending local order within a section; sections come in the hash map's
                // order.
                for (long bits = section.occupied[word]; bits != 0L; bits &= bits - 1L) {
                    int local = word * 64 + Long.numberOfTrailingZeros(bits);
                    visitor.accept(position(key, local), section.original[local], section.expected[local]);
                    if (version != initial) throw new ConcurrentModificationException();
                }
            }
        }
    }

    /**
     * Receives each stored position with its original and expected state during forEach.
     */
    @FunctionalInterface
    public interface Visitor { void accept(long position, int original, int expected); }

    /**
     * Holds one slot per local index; count tracks the set bitmap bits, and reaching zero makes
     * remove drop the section.
     */
    private static final class Section {
        final int[] original = new int[4096];
        final int[] expected = new int[4096];
        final long[] occupied = new long[64];
        int count;

        /**
         * Slots start at -1 so a fresh section reads as empty.
         */
        Section() {
            Arrays.fill(original, -1);
            Arrays.fill(expected, -1);
        }
    }

    /**
     * replacement picks the expected array instead of the original one; a key that is not a Long
     * is reported absent rather than causing an exception.
     */
    private final class View extends AbstractMap<Long, Integer> {
        private final boolean replacement;
        View(boolean replacement) { this.replacement = replacement; }
        public int size() { return SupernovaLedger.this.size(); }
        public boolean containsKey(Object key) { return key instanceof Long position && SupernovaLedger.this.contains(position); }
        public Integer get(Object key) {
            if (!(key instanceof Long position)) return null;
            int state = replacement
                    ? SupernovaLedger.this.expected(position, -1)
                    : SupernovaLedger.this.original(position, -1);
            return state < 0 ? null : state;
        }
        /**
         * The previous value is read before the ledger removal, because afterwards the slot would
         * read as absent.
         */
        public Integer remove(Object key) {
            Integer previous = get(key);
            if (key instanceof Long position) SupernovaLedger.this.remove(position);
            return previous;
        }
        public Set<Entry<Long, Integer>> entrySet() {
            return new AbstractSet<>() {
                public int size() { return SupernovaLedger.this.size(); }
                public Iterator<Entry<Long, Integer>> iterator() { return new LedgerIterator(View.this.replacement); }
            };
        }
    }

    /**
     * Walks a snapshot of the section keys taken at creation and scans each section's original
     * array slot by slot. next caches the found position, so repeated hasNext calls do not
     * advance.
     */
    private final class LedgerIterator implements Iterator<Map.Entry<Long, Integer>> {
        final boolean replacement;
        final long[] keys = sections.keySet().toLongArray();
        int sectionIndex;
        int local;
        int expectedVersion = version;
        Long next;
        Long last;

        LedgerIterator(boolean replacement) { this.replacement = replacement; }

        /**
         * A structural change made outside this iterator throws here; this iterator's own remove
         * resets expectedVersion.
         */
        private void check() { if (version != expectedVersion) throw new ConcurrentModificationException(); }

        public boolean hasNext() {
            check();
            if (next != null) return true;
            while (sectionIndex < keys.length) {
                Section section = sections.get(keys[sectionIndex]);
                // A section can vanish after this iterator's own remove empties it, so a missing
                // key is skipped rather than dereferenced.
                if (section != null) {
                    while (local < 4096) {
                        if (section.original[local] >= 0) {
                            // Post-increment leaves local just past the found slot, so the next
                            // scan resumes after it.
                            next = position(keys[sectionIndex], local++);
                            return true;
                        }
                        local++;
                    }
                }
                sectionIndex++;
                local = 0;
            }
            return false;
        }

        /**
         * next works without a prior hasNext because it runs the scan itself; the entry holds the
         * state read at this moment and does not follow later ledger changes.
         */
        public Map.Entry<Long, Integer> next() {
            if (!hasNext()) throw new NoSuchElementException();
            long position = next;
            next = null;
            last = position;
            return new AbstractMap.SimpleImmutableEntry<>(position, replacement
                    ? SupernovaLedger.this.expected(position, -1)
                    : SupernovaLedger.this.original(position, -1));
        }

        /**
         * Only one remove is allowed per next: last is cleared afterwards, so a second call throws
         * IllegalStateException.
         */
        public void remove() {
            check();
            if (last == null) throw new IllegalStateException();
            SupernovaLedger.this.remove(last);
            expectedVersion = version;
            last = null;
        }
    }
}
