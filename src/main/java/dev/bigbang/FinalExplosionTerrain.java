/*
 * Walks crater offsets outward, ring by ring. Within a ring it visits every annulus point on one y
 * level, then steps down, from top to -depth(ring). next returns null while the next ring lies
 * beyond reach, so the caller can resume once the front grows.
 */
package dev.bigbang;

import java.util.ArrayList;
import java.util.List;

/** Ring-by-ring cursor over the terrain offsets of a final explosion. */
public final class FinalExplosionTerrain {
    public record Offset(int x, int y, int z) {}

    public static final class Cursor {
        private final int radius, top;
        private int ring, index, y;
        private List<Offset> points = List.of(new Offset(0, 0, 0));
        /**
         * The radius is clamped to 1..48, and every ring starts at top = min(28, radius). Ring 0
         * is the single origin column.
         */
        public Cursor(int radius) { this.radius = Math.max(1, Math.min(48, radius)); this.top = Math.min(28, this.radius); y = top; }
        public Offset next(int reach) {
            if (ring > Math.min(radius, reach)) return null;
            Offset p = points.get(index++); Offset result = new Offset(p.x, y, p.z);
            if (index == points.size()) {
                index = 0;
                // After the last ring, points are not reloaded because the guard at the start of
                // next already returns null.
                if (--y < -FinalExplosionMath.depth(ring, radius)) {
                    ring++; y = top;
                    if (ring <= radius) points = annulus(ring);
                }
            }
            return result;
        }
        public int ring() { return ring; }
    }

    /**
     * Collects the points with (r-1)² < x² + z² ≤ r², mirrored from one octant. r = 2 gives 4 axis
     * points and 4 diagonal points.
     */
    static List<Offset> annulus(int r) {
        List<Offset> out = new ArrayList<>();
        for (int x = r; x >= 1; x--) for (int z = 0; z <= x; z++) {
            int q = x * x + z * z;
            if (q <= r * r && q > (r - 1) * (r - 1)) {
                out.add(new Offset(x, 0, z)); out.add(new Offset(-x, 0, -z));
                out.add(new Offset(-z, 0, x)); out.add(new Offset(z, 0, -x));
                // The four reflections are added only for points off the axes and off the
                // diagonal, since there they would repeat points already added.
                if (z != 0 && z != x) { out.add(new Offset(x, 0, -z)); out.add(new Offset(-x, 0, z)); out.add(new Offset(z, 0, x)); out.add(new Offset(-z, 0, -x)); }
            }
        }
        return out;
    }
}
