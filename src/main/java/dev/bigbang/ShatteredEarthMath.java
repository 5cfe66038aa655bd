/*
 * Generates the island layout deterministically: islands() places exactly 289 fragments on a
 * golden-angle spiral around a home island at the origin. cells() expands one island into columns
 * of block cells tagged with a material code. Two checks bound stored return positions and the
 * rescue height. Nothing is cached and every call yields the same result, which lets preparation
 * resume by island index across ticks.
 */
package dev.bigbang;

import java.util.ArrayList;
import java.util.List;

public final class ShatteredEarthMath {
    public static final int SEED = 387_655;
    public static final int HOME_Y = 112;

    public record Island(int x, int y, int z, int radius, int thickness, int seed) {
    }

    public record Cell(int x, int y, int z, int material) {
    }

    private ShatteredEarthMath() {
    }

    public static List<Island> islands() {
        ArrayList<Island> out = new ArrayList<>();
        out.add(new Island(0, HOME_Y, 0, 12, 10, SEED));
        // The golden angle, about 2.39996 radians. Candidate k sits at angle k·golden + 0.72 and
        // distance 16√k, so k = 4 lies 32 blocks out and k = 16 lies 64 blocks out.
        double golden = Math.PI * (3 - Math.sqrt(5));
        // Starting at k = 4 keeps the first candidate clear of the home island, whose largest
        // required gap is 12 + 8 + 3 = 23 blocks. The k limit of 4096 keeps the loop finite.
        for (int k = 4; out.size() < 17 * 17 && k < 4096; k++) {
            long random = SupernovaMath.mix(0x5ea47L ^ k * -7046029254386353131L);
            double angle = k * golden + 0.72, distance = 16 * Math.sqrt(k);
            // Radius ranges over 4 to 8, thickness over 4 to 10, and each jitter component over -2
            // to 2, all taken from separate bit ranges of the same hash.
            int radius = 4 + Math.floorMod(random >>> 20, 5), thickness = 4 + Math.floorMod(random >>> 27, 7);
            double jx = Math.floorMod(random >>> 7, 5) - 2, jz = Math.floorMod(random >>> 13, 5) - 2;
            // Tries full, half and then no jitter. If all three overlap an earlier island, meaning
            // fewer than 3 blocks lie between their edges, candidate k is dropped.
            for (int trial = 0; trial < 3; trial++) {
                double jitter = trial == 0 ? 1 : trial == 1 ? 0.5 : 0;
                int x = (int) Math.round(Math.cos(angle) * distance + jx * jitter);
                int z = (int) Math.round(Math.sin(angle) * distance + jz * jitter);
                boolean clear = true;
                for (Island prior : out)
                    if (Math.hypot(prior.x() - x, prior.z() - z) < prior.radius() + radius + 3) {
                        clear = false;
                        break;
                    }
                if (clear) {
                    // Height varies smoothly with position, by up to about ±18 plus ±4 around
                    // HOME_Y, then rounded.
                    int y = HOME_Y + (int) Math.round(18 * Math.sin(x * 0.008) * Math.cos(z * 0.008)
                            + 4 * Math.sin((x + z) * 0.011));
                    out.add(new Island(x, y, z, radius, thickness, (int) random));
                    break;
                }
            }
        }
        if (out.size() != 17 * 17)
            throw new IllegalStateException("Shattered Earth bounded scatter could not prepare"
                    + 17 * 17 + " fragments");
        return List.copyOf(out);
    }

    /**
     * Scans a square of side 2r+1 and keeps offsets inside a wavy edge of r × (0.88 ± 0.11). The
     * top is flat within 2 blocks of the centre, otherwise offset by -1, 0 or 1. Depth tapers from
     * thickness at the centre towards the edge but never drops below 2. Each column is listed top
     * down: material 0 on top, 1 for the next two cells, 2 below.
     */
    public static List<Cell> cells(Island island) {
        ArrayList<Cell> out = new ArrayList<>();
        int r = island.radius();
        for (int x = -r; x <= r; x++)
            for (int z = -r; z <= r; z++) {
                double angle = Math.atan2(z, x), distance = Math.hypot(x, z);
                double edge = r * (0.88 + 0.065 * Math.sin(angle * 5 + island.seed() * 0.003)
                        + 0.045 * Math.cos(angle * 9 - island.seed() * 0.007));
                if (distance > edge)
                    continue;
                int top = island.y() + (distance < 2 ? 0
                        : (int) Math.round(Math.sin(x * 0.62 + island.seed() * 0.0001) * Math.cos(z * 0.47) * 0.8));
                int depth = Math.max(2, (int) Math.ceil(island.thickness()
                        * Math.pow(Math.max(0, 1 - distance * distance / (edge * edge)), 0.65)));
                for (int n = 0; n < depth; n++)
                    out.add(new Cell(island.x() + x, top - n, island.z() + z, n == 0 ? 0 : n < 3 ? 1 : 2));
            }
        return List.copyOf(out);
    }

    public static boolean validReturn(double x, double y, double z, float yaw, float pitch) {
        // All five values must be finite, each horizontal coordinate must be within 29,999,984 of
        // zero, and y must lie between -2048 and 4096 inclusive.
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && Float.isFinite(yaw)
                && Float.isFinite(pitch) && Math.abs(x) <= 29_999_984 && Math.abs(z) <= 29_999_984 && y >= -2048
                && y <= 4096;
    }

    public static boolean needsRescue(double y, int bottom) {
        // A non-finite y always counts as needing rescue.
        return !Double.isFinite(y) || y < bottom + 24;
    }
}
