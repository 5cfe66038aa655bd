/*
 * Computes a camera eye, a look target and an orb position from the animation age and the flight
 * and impact progress. Every result is a pure function of the arguments, so any tick can be
 * sampled directly. sample first builds a base pose from curves on age, then the flight stage
 * pulls the orb toward the site. The impact stage then rebuilds the camera and starts the crack
 * clock; Vector supplies the immutable arithmetic the blends use.
 */
package dev.bigbang;

/** Deterministic orbital camera and orb trajectory. */
public final class SupernovaOrbitalPose {
    public static final double CRACK_SPEED = 1.35;
    public static final double CONTACT_SETTLE_TICKS = 8.0;
    public static final double DEPARTURE_DELAY = 2.6;

    public record Vector(double x, double y, double z) {
        public Vector add(Vector value) { return new Vector(x + value.x, y + value.y, z + value.z); }
        public Vector times(double scale) { return new Vector(x * scale, y * scale, z * scale); }
        public Vector mix(Vector value, double t) { return times(1.0 - t).add(value.times(t)); }
        public double length() { return Math.sqrt(x * x + y * y + z * z); }
        /**
         * The length is floored at 1e-6, so a zero vector stays zero instead of dividing by zero.
         */
        public Vector unit() { return times(1.0 / Math.max(1.0e-6, length())); }
    }

    public record Pose(Vector eye, Vector target, Vector orb, double radius,
            Vector site, double crackClock) {}

    private SupernovaOrbitalPose() {}

    /** Unit direction of the impact site, varied slightly by the contact position. */
    public static Vector site(double spawnZ) {
        // The spawnZ term only moves x between −0.215 and −0.105 before normalizing, completing a
        // full cycle about every 209,440 units of spawnZ.
        return new Vector(-0.16 + 0.055 * Math.sin(spawnZ * 0.00003), 0.26, 0.95).unit();
    }

    /**
     * Rotates about the y axis; a quarter turn takes (1, 0, 0) to (0, 0, −1).
     */
    private static Vector rotateY(Vector value, double radians) {
        double c = Math.cos(radians);
        double s = Math.sin(radians);
        return new Vector(value.x * c + value.z * s, value.y,
                -value.x * s + value.z * c);
    }

    public static double departureAge(double impactAgeSeconds, double cosine) {
        return SupernovaCataclysm.departureAge(impactAgeSeconds, cosine);
    }

    public static Pose sample(double age, int flightStage, double flightTicks,
            double impactTicks, double spawnZ) {
        // Non-finite or negative age and flight ticks collapse to 0, so later blends get finite
        // inputs.
        age = Double.isFinite(age) ? Math.max(0.0, age) : 0.0;
        flightTicks = Double.isFinite(flightTicks) ? Math.max(0.0, flightTicks) : 0.0;
        impactTicks = SupernovaPresentation.confirmedImpactAge(flightStage, impactTicks);
        Vector site = site(spawnZ);
        // charge and the eye's yaw share one curve on age capped at 360, so both stop changing
        // after that age; birth and tear begin at 190 and 235.
        double charge = SupernovaPresentation.ease((Math.min(age, 360.0) - 190.0) / 60.0);
        double birth = SupernovaPresentation.ease((age - 190.0) / 55.0);
        double tear = SupernovaPresentation.ease((age - 235.0) / 35.0);

        double birthRadius = 0.08 + 0.74 * birth;
        // The torn orb is pushed out along the site by the birth radius plus 1.8 times tear, and
        // shifted sideways on x by 0.48 times tear.
        Vector tornOrb = site.times(1.05 + birthRadius + tear * 1.80)
                .add(new Vector(0.48 * tear, 0.0, 0.0));
        // 1.07 + 5.73 gives 6.8, the base distance that the flight and impact branches scale from.
        Vector eye = rotateY(new Vector(0.16, 0.27, 1.0).unit().times(1.07 + 5.73 * charge),
                0.64 * SupernovaPresentation.ease((Math.min(age, 360.0) - 190.0) / 60.0));

        double recapture = 0.55 * SupernovaPresentation.ease((Math.min(age, 360.0) - 300.0) / 60.0);
        Vector target = site.times(1.0 - 0.76 * charge);
        // recapture, 0.55 times a curve that starts at age 300, pulls the torn orb back toward the
        // site surface.
        Vector orb = tornOrb.mix(site.times(1.025 + birthRadius), recapture);
        double crackClock = -1.0;

        if (flightStage >= 1) {
            double travel = SupernovaPresentation.ease(flightTicks / 20.0);
            // approach starts at recapture and reaches 1 when travel does; the orb then sits on
            // the site at offset 1.025 + birthRadius.
            double approach = recapture + (1.0 - recapture) * travel;
            orb = tornOrb.mix(site.times(1.025 + birthRadius), approach);
            eye = eye.times((6.8 - 1.35 * travel) / 6.8);
        }
        if (flightStage >= 2 && impactTicks >= 0.0) {
            double impactSeconds = impactTicks / 20.0;
            double touch = SupernovaPresentation.ease(impactTicks / 8.0);
            Vector contact = site.times(1.0 + birthRadius);
            orb = orb.mix(contact, touch);
            // Stays -1 for the first CONTACT_SETTLE_TICKS, then counts the remaining ticks divided
            // by 20; impactTicks 28 gives 1.0.
            crackClock = impactTicks < CONTACT_SETTLE_TICKS ? -1.0
                    : (impactTicks - CONTACT_SETTLE_TICKS) / 20.0;

            double pressure = SupernovaPresentation.ease(impactSeconds / 2.20);
            double breath = SupernovaPresentation.ease((impactSeconds - 2.4) / 3.40);
            // The impact camera is rebuilt from scratch out of the flight pull-in of 1.35, a press
            // of 0.25 times pressure, and 6 times a pull-back curve starting at impactSeconds 2.4.
            double distance = 6.8 - 1.35
                    * SupernovaPresentation.ease(flightTicks / 20.0) - 0.25 * pressure
                    + 6.0 * breath;
            double yaw = 0.64 - 0.28 * SupernovaPresentation.ease(impactSeconds / 6.0);
            eye = rotateY(new Vector(0.16, 0.27, 1.0).unit().times(distance), yaw);
            // The target first drifts toward a point just above the origin, then from
            // impactSeconds 3.1 toward a scaled SupernovaCataclysm.MOON.
            target = target.mix(new Vector(0.0, 0.04, 0.0), SupernovaPresentation.ease(impactSeconds / 3.8));
            target = target.mix(SupernovaCataclysm.MOON.times(0.36),
                    SupernovaPresentation.ease((impactSeconds - 3.1) / 3.1));
        }
        return new Pose(eye, target, orb, Math.max(0.0, birthRadius), site, crackClock);
    }
}
