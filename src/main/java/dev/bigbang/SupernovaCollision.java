/*
 * Derives contact visuals from phase seconds alone. contactAge counts from TOUCH_SECONDS and
 * impactDrawing picks a flash frame from it. Each ejecta particle's birth, lifetime, size and path
 * come from its integer id through a sine-based hash, so the same id and time give the same
 * particle.
 */
package dev.bigbang;

import dev.bigbang.SupernovaOrbitalPose.Vector;

/** Deterministic contact presentation derived only from phase time. */
public final class SupernovaCollision {
    /** Delay before contact begins. */
    public static final double TOUCH_SECONDS = 0.4;
    public static final int MAX_EJECTA = 96;

    private SupernovaCollision() {}

    private static double hash(int value) {
        double x = Math.sin(value * 127.1 + 311.7) * 43758.5453;
        // Keeps the fractional part, so results lie in [0, 1).
        return x - Math.floor(x);
    }

    private static Vector cross(Vector a, Vector b) {
        return new Vector(a.y() * b.z() - a.z() * b.y(), a.z() * b.x() - a.x() * b.z(), a.x() * b.y() - a.y() * b.x());
    }

    /** Seconds since contact, or {@code -1} before contact. */
    public static double contactAge(double seconds) {
        return Double.isFinite(seconds) && seconds >= TOUCH_SECONDS ? seconds - TOUCH_SECONDS : -1.0;
    }

    public static int impactDrawing(double seconds) {
        double age = contactAge(seconds);
        // Frames 1 to 4 are separated by 0.025 s gaps that return 0: age 0.1 gives 0, 0.15 gives
        // 2, and from 0.48 on the result is 0 again.
        if (age < 0.0 || age >= 0.48) return 0;
        if (age < 0.09) return 1;
        if (age < 0.115) return 0;
        if (age < 0.2) return 2;
        if (age < 0.225) return 0;
        if (age < 0.34) return 3;
        if (age < 0.365) return 0;
        return 4;
    }

    public static int ejectaCount(int detail) {
        // Detail 0 or less gives 32, detail 1 gives 64, and anything higher gives 96.
        return detail <= 0 ? 32 : detail == 1 ? 64 : MAX_EJECTA;
    }

    public static double ejectaBirth(int id) {
        // Births repeat every 24 ids in 0.012 s steps, so id 25 is born with id 1 at 0.412 s.
        return TOUCH_SECONDS + 0.012 * Math.floorMod(id, 24);
    }

    public static boolean ejectaVisible(int id, double seconds) {
        return Double.isFinite(seconds) && seconds >= ejectaBirth(id) && seconds < ejectaBirth(id) + 3.7;
    }

    public static double ejectaRadius(int id) { return 0.018 + 0.045 * hash(id * 3 + 7); }

    /** Position of an ejecta particle launched from a ring around the contact direction. */
    public static Vector ejectaPosition(int id, double seconds, Vector normal) {
        Vector n = normal.unit();
        Vector u = cross(n, new Vector(0.0, 1.0, 0.0));
        // Falls back to the X axis when the normal is nearly parallel to Y and the first cross
        // product almost vanishes.
        if (u.length() < 0.01) u = cross(n, new Vector(1.0, 0.0, 0.0));
        u = u.unit();
        Vector v = cross(n, u);
        double azimuth = id * 2.399963229728653;
        double ring = 0.035 + 0.115 * hash(id * 11 + 5);
        double age = Math.max(0.0, (Double.isFinite(seconds) ? seconds : TOUCH_SECONDS) - ejectaBirth(id));
        Vector radial = u.times(Math.cos(azimuth)).add(v.times(Math.sin(azimuth)));
        // Particles start just outside the unit sphere, at 1.008, on a ring around the contact
        // direction.
        Vector origin = n.add(radial.times(ring)).unit().times(1.008);
        double speed = 0.42 + 1.12 * hash(id * 7 + 3);
        double along = 0.10 + 0.42 * hash(id * 5 + 2);
        return origin.add(radial.times(speed * age)).add(n.times(along * age + 0.035 * age * age));
    }
}
