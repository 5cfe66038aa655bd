/*
 * Pure numeric helpers for the supernova effect: clamping and easing curves, threshold tests for
 * contact, protection and restoration, an exact swept-sphere test against a box, a procedural
 * crater, and a 64-bit mixer. No method keeps state, so results depend only on the arguments. The
 * crater comes from a wobbling boundary, a bowl-shaped floor and a heat field. columns combines
 * those three, sampling them at block centres to build a distance-sorted list of crater columns.
 */
package dev.bigbang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public final class SupernovaMath {
    private SupernovaMath() {}

    public static final double SPHERE_RADIUS = 32.0;
    public static final int IMPACT = 340;
    public static final int CHARGE = 360;
    public static final int RECOVERY = 0;

    /**
     * NaN and both infinities map to 0, so even positive infinity yields 0 rather than 1.
     */
    public static double clamp(double x) { return Double.isFinite(x) ? Math.max(0.0, Math.min(1.0, x)) : 0.0; }
    /**
     * Cubic 3x² − 2x³ on the clamped input; 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    public static double smooth(double x) { x = clamp(x); return x * x * (3.0 - 2.0 * x); }

    /**
     * Grows from 0.25 at charge 0 to SPHERE_RADIUS at charge 1; charge 0.5 gives 0.25 + 31.75 ×
     * 0.5 = 16.125.
     */
    public static double sphere(double charge) { return 0.25 + (SPHERE_RADIUS - 0.25) * smooth(charge); }

    public static double chargeElevation(double age, double anchorY, int worldTop) {
        double normalAshcrawler = 3.0 + 39.0 * SupernovaPresentation.growth(age);
        // Headroom below the world top after subtracting 33 and anchorY + 42, clamped to 0..120;
        // with worldTop 200 and anchorY 64 it is 200 − 33 − 106 = 61.
        double knownLeviathanTop = Math.min(120.0, Math.max(0.0, worldTop - 33 - (anchorY + 42.0)));
        return normalAshcrawler + knownLeviathanTop * SupernovaPresentation.ascent(age);
    }

    public static boolean canTransfer(long contactAge, boolean genuineContact, boolean terrainDone, boolean originalAliveBody) {
        // Every flag must hold, and contact must have lasted at least 300.
        return contactAge >= 300L && genuineContact && terrainDone && originalAliveBody;
    }

    public static double height(double topY) { return topY + 5.5; }
    /**
     * Reaches the full radius at age 100 and half of it at age 50, because smooth clamps age /
     * 100.
     */
    public static double front(double age, double radius) { return radius * smooth(age / 100.0); }
    /**
     * Starts at 0.5 and rises by 0.12 per unit of age, capping at 4.5, which is first reached at
     * age 34.
     */
    public static double speed(int age) { return Math.min(4.5, 0.5 + age * 0.12); }

    /** True only strictly beyond the protected interior, including its margin. */
    public static boolean outside(double x, double z, double center, double front) {
        // Non-finite coordinates count as inside. The test is strict, so with center 10 and front
        // 5 a point exactly 22 from the axis is not outside.
        return Double.isFinite(x)
                && Double.isFinite(z)
                && Math.hypot(x, z) > center + 7.0 + front;
    }
    /**
     * A position is fresh when it still holds the expected state from the ledger
     * and is not protected right now.
     */
    public static boolean fresh(int expected, int current, boolean protectedNow) {
        return !protectedNow && expected == current;
    }

    /** The original state is put back only if it was changed and the expected state is still in place. */
    public static boolean restore(int original, int expected, int current) {
        return original != expected && expected == current;
    }

    /** Common body-identity predicate: same body, same dimension, current gravity and within six blocks. */
    public static boolean chargeBodyMatches(boolean sameIdentity, boolean sameDimension,
            boolean currentGravity, double dx, double dy, double dz) {
        // The squared distance is compared strictly, so an offset of exactly 6 along one axis does
        // not match.
        return sameIdentity
                && sameDimension
                && currentGravity
                && Double.isFinite(dx)
                && Double.isFinite(dy)
                && Double.isFinite(dz)
                && dx * dx + dy * dy + dz * dz < 36.0;
    }

    public record SphereContact(double fraction, double x, double y, double z,
            double nx, double ny, double nz) {}

    /**
     * Finite sweep of a center point against an axis-aligned box inflated by the sphere radius.
     * The distance is piecewise quadratic; its zeros are solved in every axis interval rather
     * than discovered by sampling.
     */
    public static Optional<SphereContact> sweepSphereBox(double sx, double sy, double sz,
            double ex, double ey, double ez, double radius,
            double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // A zero radius is allowed; the test then asks whether the center path touches the box
        // itself.
        if (!Double.isFinite(radius) || radius < 0.0) return Optional.empty();
        double[] s = {sx, sy, sz};
        double[] e = {ex, ey, ez};
        double[] minimum = {minX, minY, minZ};
        double[] maximum = {maxX, maxY, maxZ};
        double[] knots = new double[8];
        int count = 0;
        // Knots 0 and 1, plus at most two face crossings per axis, fill at most the eight slots.
        knots[count++] = 0.0;
        knots[count++] = 1.0;

        for (int axis = 0; axis < 3; axis++) {
            if (!Double.isFinite(s[axis]) || !Double.isFinite(e[axis] - s[axis])
                    || !Double.isFinite(minimum[axis]) || !Double.isFinite(maximum[axis])
                    || minimum[axis] > maximum[axis]) return Optional.empty();
            double velocity = e[axis] - s[axis];
            if (velocity != 0.0) {
                // These are the fractions where the center crosses this axis's min and max planes.
                // Only crossings strictly inside (0, 1) become knots, and an axis with zero
                // velocity adds none.
                double at = (minimum[axis] - s[axis]) / velocity;
                double leave = (maximum[axis] - s[axis]) / velocity;
                if (at > 0.0 && at < 1.0) knots[count++] = at;
                if (leave > 0.0 && leave < 1.0) knots[count++] = leave;
            }
        }
        // Between consecutive knots each axis stays below, inside or above its slab, so the
        // squared distance to the box is a single quadratic per interval.
        Arrays.sort(knots, 0, count);

        double radiusSquared = radius * radius;
        if (!Double.isFinite(radiusSquared)) return Optional.empty();
        // The tolerance scales with radius squared, with a floor of 1e-9 for radii up to 1.
        double ulp = Math.max(1.0, radiusSquared);
        double tolerance = 1.0e-9 * ulp;
        for (int i = 0; i < count - 1; i++) {
            double a = knots[i];
            double b = knots[i + 1];
            double width = b - a;
            // Duplicate knots produce empty intervals, which are skipped.
            if (width < 1.0e-15) continue;
            // The midpoint only classifies each axis; the quadratic is built in time measured from
            // a, so its roots are offsets within the interval.
            double sample = (a + b) * 0.5;
            double qa = 0.0;
            double qb = 0.0;
            double qc = -radiusSquared;
            for (int axis = 0; axis < 3; axis++) {
                double c = s[axis] + (e[axis] - s[axis]) * sample;
                double bound;
                if (c < minimum[axis]) bound = minimum[axis];
                else if (c > maximum[axis]) bound = maximum[axis];
                else continue;
                // dc is the signed gap to the nearest face at time a and dv is its rate. Summing
                // (dc + dv·t)² over outside axes gives the quadratic; axes inside their slab add
                // nothing.
                double dc = (s[axis] - bound) + (e[axis] - s[axis]) * a;
                double dv = e[axis] - s[axis];
                qa += dv * dv;
                qb += 2.0 * dc * dv;
                qc += dc * dc;
            }
            // qc is distance² − radius² at the interval start. If the sphere already touches
            // there, that start is returned, so a sweep that begins in contact reports fraction 0.
            if (qc <= tolerance) return Optional.of(sphereContact(a, s, e, minimum, maximum));
            // When no outside axis is moving, the distance is constant over the interval and
            // already exceeds the radius.
            if (qa == 0.0) continue;
            // A discriminant that is negative only within rounding error is treated as a double
            // root rather than a miss.
            double disc = qb * qb - 4.0 * qa * qc;
            double discError = 1.0e-12 * Math.max(1.0, qb * qb + Math.abs(4.0 * qa * qc));
            if (disc < -discError) continue;
            disc = Math.max(0.0, disc);
            double root = Math.sqrt(disc);
            // This stable form gives q the sign of qb and takes the roots as q/qa and qc/q, which
            // avoids cancellation. q is zero only when qb and the discriminant both are, which is
            // a single double root.
            double q = -0.5 * (qb + Math.copySign(root, qb));
            double t0 = q / qa;
            double t1 = q == 0.0 ? t0 : qc / q;
            if (t0 > t1) { double swap = t0; t0 = t1; t1 = swap; }
            // Example: sweeping from x −5 to 5 against the box [−1, 1]³ with radius 1, the first
            // interval [0, 0.4] gives qa 100, qb −80 and qc 15, with roots 0.3 and 0.5. Contact is
            // at fraction 0.3 with the center at −2. Returning the first accepted root of the
            // earliest interval yields the first contact.
            if (t0 >= -1.0e-12 && t0 <= width + 1.0e-12) {
                return Optional.of(sphereContact(a + Math.max(0.0, Math.min(width, t0)), s, e, minimum, maximum));
            }
            if (t1 >= -1.0e-12 && t1 <= width + 1.0e-12) {
                return Optional.of(sphereContact(a + Math.max(0.0, Math.min(width, t1)), s, e, minimum, maximum));
            }
        }
        return Optional.empty();
    }

    /**
     * Puts the center at fraction, finds the closest box point by clamping, and uses the
     * normalized offset as the normal; a center on or inside the box snaps to the nearest face
     * instead.
     */
    private static SphereContact sphereContact(double fraction, double[] s, double[] e,
            double[] minimum, double[] maximum) {
        double[] c = new double[3];
        double[] p = new double[3];
        double[] n = new double[3];
        double distance2 = 0.0;
        for (int axis = 0; axis < 3; axis++) {
            c[axis] = s[axis] + (e[axis] - s[axis]) * fraction;
            p[axis] = Math.max(minimum[axis], Math.min(maximum[axis], c[axis]));
            n[axis] = c[axis] - p[axis];
            distance2 += n[axis] * n[axis];
        }
        if (distance2 > 1.0e-24) {
            double distance = Math.sqrt(distance2);
            for (int axis = 0; axis < 3; axis++) n[axis] /= distance;
        } else {
            // Faces are encoded as axis × 2 for the minimum side and axis × 2 + 1 for the maximum;
            // the strict comparison keeps the lower code on ties.
            int nearestFace = 0;
            double nearest = Double.POSITIVE_INFINITY;
            for (int axis = 0; axis < 3; axis++) {
                double low = c[axis] - minimum[axis];
                double high = maximum[axis] - c[axis];
                if (low < nearest) { nearest = low; nearestFace = axis * 2; }
                if (high < nearest) { nearest = high; nearestFace = axis * 2 + 1; }
            }
            int axis = nearestFace / 2;
            p[axis] = (nearestFace & 1) == 0 ? minimum[axis] : maximum[axis];
            n[axis] = (nearestFace & 1) == 0 ? -1.0 : 1.0;
        }
        return new SphereContact(fraction, p[0], p[1], p[2], n[0], n[1], n[2]);
    }

    /**
     * The two sine terms add at most ±0.06, so the boundary stays between 0.88 and 1.0 of
     * calendarRadius, with 5 and 11 bumps around the circle shifted by seed.
     */
    public static double boundary(double angle, double calendarRadius, int seed) {
        return calendarRadius * (0.94
                + 0.035 * Math.sin(angle * 5.0 + seed * 0.07)
                + 0.025 * Math.sin(angle * 11.0 - seed * 0.03));
    }

    public static double floor(double x, double z, double calendarRadius, double targetDepth, int seed) {
        double d = Math.hypot(x, z);
        double a = Math.atan2(z, x);
        double localBoundary = boundary(a, calendarRadius, seed);
        // t is the distance as a fraction of the local boundary; at or beyond the boundary the
        // floor is level at 0.
        double t = d / localBoundary;
        if (t >= 1.0) return 0.0;
        // The bowl is full depth at the centre and zero at the boundary; with targetDepth 20 and t
        // 0.5 it is 20 × 0.75^1.35 ≈ 13.6.
        double bowl = targetDepth * Math.pow(Math.max(0.0, 1.0 - t * t), 1.35);
        // Raising cos to the 20th power leaves nine narrow ridges, worth 13% of the depth at the
        // centre and fading linearly to the edge.
        double fissure = Math.pow(Math.max(0.0, Math.cos(a * 9.0 + seed * 0.013)), 20.0)
                * targetDepth * 0.13 * (1.0 - t);
        // Any point inside the boundary is at least 1 below zero.
        return -Math.max(1.0, bowl + fissure);
    }

    public static double heat(double x, double z, double calendarRadius, int seed) {
        double r = Math.hypot(x, z) / calendarRadius;
        double a = Math.atan2(z, x);
        double s = seed * 0.00017;
        // The amplitudes 0.55, 0.3 and 0.15 sum to 1, so field stays within −1..1; the inner sines
        // warp the phase of the first wave.
        double field = 0.55 * Math.sin((x + Math.sin(z * 0.065 + s) * 3.0
                        + Math.sin(x * 0.047 - s) * 2.0) * 0.115 + s)
                + 0.3 * Math.cos(z * 0.087 - s)
                + 0.15 * Math.sin((x - z) * 0.053 + s * 2.0);
        double fissure = Math.pow(Math.max(0.0,
                        Math.cos(a * 9.0 + s + Math.sin(r * 8.0) * 0.18)), 22.0)
                * Math.max(0.0, 1.0 - r);
        // Up to r 0.65 the island term lies between −0.1 and 0.9, and beyond that it drops by 1.8
        // per unit of r. The nine fissure ridges can still reach 0.95 × (1 − r).
        double island = field * 0.5 + 0.4 - Math.max(0.0, r - 0.65) * 1.8;
        return Math.max(island, fissure * 0.95);
    }

    public record Column(int x, int z, double distance, int floor, boolean lava, boolean rim) {}

    public static List<Column> columns(int calendarRadius, int targetDepth, int seed) {
        ArrayList<Column> values = new ArrayList<>();
        // The square extends 5 past calendarRadius on each side, so it covers the rim band up to 4
        // beyond the largest possible boundary; samples are taken at block centres.
        for (int x = -calendarRadius - 5; x <= calendarRadius + 5; x++) {
            for (int z = -calendarRadius - 5; z <= calendarRadius + 5; z++) {
                double d = Math.hypot(x + 0.5, z + 0.5);
                double a = Math.atan2(z + 0.5, x + 0.5);
                double b = boundary(a, calendarRadius, seed);
                if (d > b + 4.0) continue;
                // Columns at or past the local boundary are rim with floor 0; columns more than 4
                // past it are dropped.
                boolean rim = d >= b;
                int y = rim ? 0 : (int) Math.floor(floor(x + 0.5, z + 0.5, calendarRadius, targetDepth, seed));
                // Lava needs an interior column within 70% of calendarRadius and heat above 0.72.
                boolean lava = !rim && d < calendarRadius * 0.7
                        && heat(x + 0.5, z + 0.5, calendarRadius, seed) > 0.72;
                values.add(new Column(x, z, d, y, lava, rim));
            }
        }
        // List.sort is stable, so columns at equal distance keep scan order, x then z ascending;
        // the result is an unmodifiable copy.
        values.sort(Comparator.comparingDouble(Column::distance));
        return List.copyOf(values);
    }

    /** Deterministic 64-bit finalizing mixer. */
    public static long mix(long value) {
        // Each xor-shift and each multiplication by an odd constant is invertible, so distinct
        // inputs give distinct outputs, and 0 maps to 0.
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }
}
