/*
 * Scales block coordinates down by 96 per unit and builds a pinhole view Frame from an eye, three
 * axes and two projection factors. ray maps normalized screen coordinates to a unit direction, and
 * project maps a fixed point back to screen coordinates plus depth. A screen value of ±1 reaches
 * the edge of the view.
 */
package dev.bigbang;

public final class ShatteredEarthProjection {
    public static final double BLOCKS_PER_UNIT = 96;

    public record Screen(double x, double y, double depth) {
    }

    public record Frame(SupernovaOrbitalPose.Vector eye, SupernovaOrbitalPose.Vector forward,
            SupernovaOrbitalPose.Vector right, SupernovaOrbitalPose.Vector up, double horizontalTan,
            double verticalTan) {
        public SupernovaOrbitalPose.Vector ray(double x, double y) {
            // For example, x = 1 tilts the ray by horizontalTan along right before normalizing.
            return forward.add(right.times(x * horizontalTan)).add(up.times(y * verticalTan)).unit();
        }

        /**
         * Depth is floored at 1e-9 only for the division, so points at or behind the eye give no
         * division by zero. The returned depth keeps its sign so callers can reject such points.
         * Example: depth 2, right offset 1 and horizontalTan 0.5 give x = 1 / 2 / 0.5 = 1.
         */
        public Screen project(SupernovaOrbitalPose.Vector fixedPoint) {
            var relative = fixedPoint.add(eye.times(-1));
            double depth = dot(relative, forward);
            return new Screen(dot(relative, right) / Math.max(1e-9, depth) / horizontalTan,
                    dot(relative, up) / Math.max(1e-9, depth) / verticalTan, depth);
        }
    }

    private ShatteredEarthProjection() {
    }

    private static double dot(SupernovaOrbitalPose.Vector a, SupernovaOrbitalPose.Vector b) {
        return a.x() * b.x() + a.y() * b.y() + a.z() * b.z();
    }

    public static SupernovaOrbitalPose.Vector eye(double x, double y, double z) {
        // For example, block (96, 192, 0) becomes (1, 2, 0).
        return new SupernovaOrbitalPose.Vector(x / BLOCKS_PER_UNIT, y / BLOCKS_PER_UNIT, z / BLOCKS_PER_UNIT);
    }

    public static Frame frame(SupernovaOrbitalPose.Vector eye, SupernovaOrbitalPose.Vector forward,
            SupernovaOrbitalPose.Vector right, SupernovaOrbitalPose.Vector up, double projectionX,
            double projectionY) {
        // Signs are dropped, and each factor must be finite and at least 0.001, so its reciprocal
        // stays bounded. For example, projectionX 2 gives horizontalTan 0.5.
        double x = Math.abs(projectionX), y = Math.abs(projectionY);
        if (!SupernovaPresentation.finite(x, y) || x < 0.001 || y < 0.001)
            throw new IllegalArgumentException("Invalid world projection");
        return new Frame(eye, forward.unit(), right.unit(), up.unit(), 1 / x, 1 / y);
    }
}
