/*
 * Computes the cataclysm phase's timing curves and geometry from phase seconds, keeping no state
 * beyond a table built once at class load. The scalar curves shift the clock by the constant phase
 * marks and scale it before passing it to SupernovaPresentation.ease, and fragmentDistance builds
 * on departureAge. Eight impactors are precomputed into that table. The per-index queries read the
 * table through a wrapped index and move each body linearly from launch to hit, after which
 * moonChipPosition throws chips out from the hit point. sphereSegmentHit is a separate
 * segment-against-sphere test.
 */
package dev.bigbang;

import dev.bigbang.SupernovaOrbitalPose.Vector;

/** Deterministic timing and geometry for the cataclysm phase. */
public final class SupernovaCataclysm {
    public static final double SETTLE_SECONDS = 0.4;
    public static final double CORE_SECONDS = 2.6;
    public static final double BURST_SECONDS = 3.0;
    public static final Vector MOON = new Vector(2.35, 0.9, -1.8);
    public static final double MOON_RADIUS = 0.32;
    public static final int IMPACTOR_COUNT = 8;

    private SupernovaCataclysm() {}
    /**
     * Non-finite input becomes 0 and negative input is raised to 0, so the clocks below never
     * start before zero.
     */
    private static double clean(double value) { return Double.isFinite(value) ? Math.max(0.0, value) : 0.0; }
    private static double dot(Vector left, Vector right) { return left.x() * right.x() + left.y() * right.y() + left.z() * right.z(); }
    private static Vector cross(Vector left, Vector right) { return new Vector(left.y() * right.z() - left.z() * right.y(), left.z() * right.x() - left.x() * right.z(), left.x() * right.y() - left.y() * right.x()); }

    /** Always zero. */
    public static double penetration(double seconds) { return 0.0; }

    /**
     * Fades in over the first 0.35 seconds and back out between 0.75 and
     * 1.7 seconds.
     */
    public static double atmosphere(double seconds) {
        double absolute = clean(seconds);
        // The first ease argument reaches 1 at 0.35 s; the second starts rising at 0.75 s and
        // reaches 1 at 1.7 s, so at 0.175 s the arguments are 0.5 and about -0.79.
        return SupernovaPresentation.ease(absolute / 0.35)
                * (1.0 - SupernovaPresentation.ease((absolute - 0.75) / 0.95));
    }

    /**
     * Pose-based variant of {@link #atmosphere(double)}: strongest when the
     * orb is near the surface but not too close to the centre.
     */
    public static double atmosphere(SupernovaOrbitalPose.Pose pose) {
        double distance = pose.orb().length();
        // distance minus pose.radius is the orb's gap outside the surface; the first argument is 1
        // at a gap of 1.0 and 0 at 1.3, and the second is 0 at distance 0.55 and 1 at 1.25.
        return SupernovaPresentation.ease((1.3 - (distance - pose.radius())) / 0.3)
                * SupernovaPresentation.ease((distance - 0.55) / 0.7);
    }

    /**
     * Seconds past CORE_SECONDS, floored at 0: 3.1 gives 0.5, and anything up to 2.6 gives 0.
     */
    public static double pressureClock(double seconds) { return Math.max(0.0, clean(seconds) - CORE_SECONDS); }
    /** Same as {@link #pressureClock(double)}. */
    public static double coreClock(double seconds) { return pressureClock(seconds); }
    /**
     * Passes the raw seconds on, so frame timing follows SupernovaCollision.TOUCH_SECONDS rather
     * than this class's constants.
     */
    public static int impactFrame(double seconds) { return SupernovaCollision.impactDrawing(seconds); }
    public static double burst(double seconds) { return SupernovaPresentation.ease((clean(seconds) - BURST_SECONDS) / 0.65); }

    /** Time since the burst, delayed by up to 0.35 seconds as the angle given by the cosine grows. */
    public static double departureAge(double seconds, double contactAngle) {
        // contactAngle is a cosine; non-finite values count as 1 (no delay), and clamping keeps
        // acos in its domain. Cosine 0 gives angle π/2 and a 0.175 s delay, so at 3.5 s the age is
        // 0.325.
        double clamped = Math.max(-1.0, Math.min(1.0, Double.isFinite(contactAngle) ? contactAngle : 1.0));
        double angle = Math.acos(clamped);
        return Math.max(0.0, clean(seconds) - BURST_SECONDS - 0.35 * angle / Math.PI);
    }

    /**
     * Distance travelled by a fragment: a linear term plus a saturating
     * acceleration term, scaled by speed.
     */
    public static double fragmentDistance(double seconds, double contactAngle, double velocity) {
        double age = departureAge(seconds, contactAngle);
        // Negative or non-finite velocity gives 0. At age 1 the bracket is 2.8 + 2/1.55 ≈ 4.09, so
        // velocity 2 travels about 8.18.
        return Math.max(0.0, Double.isFinite(velocity) ? velocity : 0.0) * (age * 2.8 + (2.0 * age * age) / (1.0 + 0.55 * age));
    }

    /** A precomputed body flying toward the Moon. */
    public record Impactor(Vector origin, Vector velocity, double launchSeconds, double hitSeconds,
            Vector hitPoint, Vector hitNormal, double radius) {}

    /**
     * Built during static initialisation from MOON, so this field must stay below MOON's
     * declaration or createImpactors would see MOON as null.
     */
    private static final Impactor[] IMPACTORS = createImpactors();

    private static Impactor[] createImpactors() {
        Impactor[] result = new Impactor[IMPACTOR_COUNT];
        Vector room = MOON.unit();
        Vector tangent = cross(room, new Vector(0.0, 1.0, 0.0)).unit();
        Vector bitangent = cross(tangent, room).unit();
        for (int i = 0; i < result.length; i++) {
            double azimuth = i * 2.399963229728653;
            // The target offset from the crater centre cycles 0.13, 0.185, 0.24 with i % 3, always
            // below MOON_RADIUS, so the square root below stays real.
            double disk = 0.13 + 0.055 * (i % 3);
            Vector origin = room.add(tangent.times(Math.cos(azimuth) * 0.32)).add(bitangent.times(Math.sin(azimuth) * 0.32)).unit().times(0.87);
            Vector normal = origin.add(MOON.times(-1.0)).unit();
            Vector u = cross(normal, new Vector(0.0, 1.0, 0.0)).unit();
            Vector v = cross(u, normal).unit();
            double r = disk;
            // u and v are perpendicular to normal, so the hit point satisfies (R² − r²) + r² = R²
            // and lies on the Moon's surface; r = 0.24 gives a lift along the normal of √0.0448 ≈
            // 0.212.
            Vector offset = u.times(Math.cos(azimuth) * r).add(v.times(Math.sin(azimuth) * r));
            // 0.1024 is the squared Moon radius.
            Vector hit = MOON.add(normal.times(Math.sqrt(0.1024 - r * r))).add(offset);
            // Launches step 0.2 s from 3.0 and arrivals step 0.4 s from 5.0, so flight time is 2.0
            // + 0.2i: 2.0 s for i = 0 and 3.4 s for i = 7, never zero.
            double launch = BURST_SECONDS + 0.2 * i;
            double arrival = 5.0 + 0.4 * i;
            // Displacement divided by flight time, so linear motion from origin reaches hit
            // exactly at arrival.
            Vector velocity = hit.add(origin.times(-1.0)).times(1.0 / (arrival - launch));
            result[i] = new Impactor(origin, velocity, launch, arrival, hit, hit.add(MOON.times(-1.0)).unit(), 0.066 + 0.008 * (i % 4));
        }
        return result;
    }

    public static Impactor impactor(int index) {
        // floorMod wraps any index into range: -1 maps to 7 and 9 maps to 1.
        return IMPACTORS[Math.floorMod(index, IMPACTOR_COUNT)];
    }

    public static double impactorHitTime(int index) { return impactor(index).hitSeconds; }
    public static Vector impactorImpactPoint(int index) { return impactor(index).hitPoint; }

    /** Deterministic camera-independent position. */
    public static Vector impactorPosition(int index, double seconds) {
        Impactor impactor = impactor(index);
        double absolute = clean(seconds);
        // Time is clamped first, so non-finite seconds resolve to 0 and the body sits at its
        // origin; from hitSeconds on it rests at hitPoint.
        if (absolute >= impactor.hitSeconds) return impactor.hitPoint;
        if (absolute <= impactor.launchSeconds) return impactor.origin;
        return impactor.origin.add(impactor.velocity.times(absolute - impactor.launchSeconds));
    }

    public static double impactorImpactAge(int index, double seconds) {
        // Not floored: this is negative before the hit, for example -1.0 for index 0 at 4.0 s.
        return clean(seconds) - impactor(index).hitSeconds;
    }

    public static boolean impactorVisible(int index, double seconds) {
        Impactor impactor = impactor(index);
        double absolute = clean(seconds);
        // A half-open window, visible from launch and hidden from the hit onward, which matches
        // where impactorPosition stops moving.
        return absolute >= impactor.launchSeconds && absolute < impactor.hitSeconds;
    }

    /**
     * Fraction along the segment where it first enters the sphere; 0 if it
     * starts inside, -1 if it misses or the input is invalid.
     */
    public static double sphereSegmentHit(Vector start, Vector end, Vector center, double radius) {
        if (!SupernovaPresentation.finite(start.x(), start.y(), start.z(), end.x(), end.y(),
                end.z(), center.x(), center.y(), center.z(), radius) || radius <= 0.0) return -1.0;
        Vector d = end.add(start.times(-1.0));
        // Solves |m + t·d|² = radius² as a·t² + 2b·t + c = 0. Here c ≤ 0 means the start is
        // already inside, and it is checked before the zero-length test so that a degenerate
        // segment inside still returns 0.
        Vector m = start.add(center.times(-1.0));
        double a = dot(d, d);
        double c = dot(m, m) - radius * radius;
        if (c <= 0.0) return 0.0;
        if (a < 1e-16) return -1.0;
        double b = dot(m, d);
        double discriminant = b * b - a * c;
        if (discriminant < 0.0) return -1.0;
        // The smaller root is the entry point. With start (-2,0,0), end (2,0,0), centre at the
        // origin and radius 1: a = 16, b = -8, c = 3, discriminant 16, t = 0.25.
        double t = (-b - Math.sqrt(discriminant)) / a;
        return t >= 0.0 && t <= 1.000_000_001 ? Math.min(1.0, t) : -1.0;
    }

    /** Position of a chip thrown out of an impactor's crater. */
    public static Vector moonChipPosition(int impactorIndex, int chipIndex, double seconds) {
        Impactor impactor = impactor(impactorIndex);
        // Floored at 0, so chips stay at the hit point until the impactor lands.
        double age = Math.max(0.0, impactorImpactAge(impactorIndex, seconds));
        Vector normal = impactor.hitNormal;
        Vector u = cross(normal, new Vector(0.0, 1.0, 0.0)).unit();
        Vector v = cross(u, normal).unit();
        double azimuth = chipIndex * 2.3999632297 + impactorIndex * 0.73;
        Vector direction = normal.times(0.45 + 0.10 * Math.floorMod(chipIndex, 3))
                .add(u.times(Math.cos(azimuth))).add(v.times(Math.sin(azimuth))).unit();
        // Speed steps 0.045 from 0.12 to 0.345 over the six values of the combined index mod 6.
        double speed = 0.12 + 0.045 * Math.floorMod(chipIndex + impactorIndex, 6);
        return impactor.hitPoint.add(direction.times(speed * age));
    }
}
