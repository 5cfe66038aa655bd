/*
 * Converts block coordinates into inclusive chunk rectangles and checks whether a padded point
 * fits one. It also counts the cells a planned column touches between a base and a cap. corridor
 * and cells both throw for rectangles above the chunk ceiling.
 */
package dev.bigbang;

/** Side-effect-free chunk geometry for region planning. */
public final class SupernovaRegionMath {
    private SupernovaRegionMath() {
    }

    public record Bounds(int minX, int maxX, int minZ, int maxZ) {
        public long count() {
            // Long arithmetic keeps wide bounds from overflowing; minX 0, maxX 9, minZ 0, maxZ 4
            // gives 50.
            return (maxX - minX + 1L) * (maxZ - minZ + 1L);
        }

        public boolean contains(double x, double z, int radius) {
            // Pads the point by radius plus 5 blocks on each side; x 100 with radius 20 spans
            // chunks floor(75/16)=4 to floor(125/16)=7.
            return Math.floor((x - radius - 5.0) / 16.0) >= minX
                    && Math.floor((x + radius + 5.0) / 16.0) <= maxX
                    && Math.floor((z - radius - 5.0) / 16.0) >= minZ
                    && Math.floor((z + radius + 5.0) / 16.0) <= maxZ;
        }
    }

    public static Bounds corridor(double ax, double az, double tx, double tz, int radius) {
        // Rejects non-finite coordinates and any beyond ±29,999,984 blocks before they are
        // converted to int.
        if (!Double.isFinite(ax) || !Double.isFinite(az) || !Double.isFinite(tx) || !Double.isFinite(tz)
                || Math.abs(ax) > 29_999_984 || Math.abs(az) > 29_999_984
                || Math.abs(tx) > 29_999_984 || Math.abs(tz) > 29_999_984) {
            throw new IllegalArgumentException("Invalid impact region");
        }
        // Pads by radius plus 48 blocks; ax 0, tx 100 and radius 280 give x chunks
        // floor(-328/16)=-21 to floor(428/16)=26.
        final int padding = radius + 48;
        final var b = new Bounds((int) Math.floor((Math.min(ax, tx) - padding) / 16.0),
                (int) Math.floor((Math.max(ax, tx) + padding) / 16.0),
                (int) Math.floor((Math.min(az, tz) - padding) / 16.0),
                (int) Math.floor((Math.max(az, tz) + padding) / 16.0));
        if (b.count() > SupernovaScale.MAX_REGION_CHUNKS) throw new IllegalArgumentException("Impact region exceeds bounded chunk lease");
        return b;
    }

    public static Bounds cells(int minX, int maxX, int minZ, int maxZ) {
        // floorDiv keeps negative blocks in the right chunk, so -1 maps to -1 and 15 to 0. A
        // maximum below its minimum makes count less than 1 and throws.
        final var b = new Bounds(Math.floorDiv(minX, 16), Math.floorDiv(maxX, 16),
                Math.floorDiv(minZ, 16), Math.floorDiv(maxZ, 16));
        if (b.count() < 1 || b.count() > SupernovaScale.MAX_REGION_CHUNKS) throw new IllegalArgumentException(
                "Recovery region exceeds bounded chunk lease");
        return b;
    }

    /**
     * Counts the cells of one column between its base (the surface for a rim
     * column, otherwise the contact height plus the floor offset) and its cap
     * (the surface, at most 80 above contact and below the world top).
     */
    public static long verticalCeiling(int surface, int contactY, int floor, int bottom, int top, boolean rim) {
        // With surface 70, contact 64, floor -10, bottom -64, top 320 and no rim, the cap is 70
        // and the base 54, giving 17 cells. With rim the base is 70, giving 1. A base above the
        // cap gives 0.
        final int cap = Math.min(top - 1, Math.min(contactY + 80, surface));
        final int base = Math.max(bottom + 1, rim ? surface : contactY + floor);
        return Math.max(0, cap - base + 1L);
    }
}
