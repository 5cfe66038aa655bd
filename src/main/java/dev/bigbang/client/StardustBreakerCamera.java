/*
 * Computes the camera position and look point for the local player's Stardust Breaker effect, or
 * null when there is none. A wide shot beside the caster is shaped by the effect's age, swings
 * toward the contact point as impact nears, and is blended in and out against the normal camera.
 * Static fields keep the last output so that each frame eases toward the new pose. clear drops
 * that state, so the next effect picks its side again and snaps into place.
 */
package dev.bigbang.client;

import dev.bigbang.StardustBreakerMath;

import net.minecraft.class_243;
import net.minecraft.class_310;

public final class StardustBreakerCamera {
    /**
     * Last returned position and look point, which are the starting point for easing.
     */
    private static class_243 previous;

    private static class_243 target;

    private static long stamp;

    /**
     * Effect framed last time; compared by identity to detect a new cast.
     */
    private static StardustBreakerClient.Effect effect;

    /**
     * Either +1 or -1, multiplied into the sideways offset.
     */
    private static double sideChoice = 1D;

    public static boolean active() {
        return StardustBreakerClient.local() != null;
    }

    public static void clear() {
        target = null;
        previous = null;
        stamp = 0L;
        effect = null;
    }

    public static CinematicController.View view(class_243 vanilla, float delta) {
        StardustBreakerClient.Effect e = StardustBreakerClient.local();
        class_310 mc = class_310.method_1551();
        if (e == null || mc.field_1724 == null) {
            return null;
        }
        double age = e.age(delta);
        double reveal = StardustBreakerMath.smooth((age - 40D) / 60D);
        class_243 caster = e.eye.method_1031(0, -0.35D, 0);
        class_243 side = StardustBreakerMath.side(e.aim);

        // For a new effect the side is chosen once: a spot 5.4 to the side, 2.8 back and 2.6 up
        // goes through SpiritBombCamera.establish, and the side of the caster the result lands on
        // is kept.
        if (effect != e) {
            class_243 first = caster.method_1019(side.method_1021(5.4D))
                    .method_1020(e.aim.method_1021(2.8D))
                    .method_1031(0, 2.6D, 0);

            class_243 established = SpiritBombCamera.establish(mc, caster, first);

            sideChoice = established.method_1020(caster).method_1026(side) >= 0
                    ? 1D
                    : -1D;
        }

        double impactFocus = StardustBreakerMath.smooth((age - 72D) / 34D);
        // The weight rises to 0.48 with reveal, whose argument runs from 0 at age 40 to 1 at age
        // 100, then moves to 0.93 as the impactFocus argument goes from 0 at age 72 to 1 at age
        // 106.
        double focusWeight = 0.48D * reveal * (1D - impactFocus)
                + 0.93D * impactFocus;

        class_243 focus = caster.method_35590(e.contact, focusWeight);
        // Before impact, the shot widens with the caster-to-contact distance: 10 blocks at full
        // reveal gives 5.4 + 5.3 = 10.7 sideways; near impact it settles at 5.7.
        double lateral = (5.4D + caster.method_1022(e.contact) * 0.53D * reveal)
                * (1D - impactFocus)
                + 5.7D * impactFocus;
        double back = (2.8D + reveal * 5.5D) * (1D - impactFocus)
                + 2.8D * impactFocus;
        double height = (2.6D + reveal * 3.3D) * (1D - impactFocus)
                + 2.2D * impactFocus;

        class_243 offset = side.method_1021(sideChoice * lateral)
                .method_1020(e.aim.method_1021(back))
                .method_1031(0, height, 0);

        double orbit = (StardustBreakerMath.smooth(age / 80D) - 0.5D) * 0.34D;
        class_243 wide = focus.method_1019(offset.method_1024((float) orbit));

        wide = SpiritBombCamera.aboveGround(mc, wide);

        long now = System.nanoTime();
        // The first call after clear sees stamp 0 and a huge dt, but easing is skipped then and dt
        // is clamped.
        double dt = (now - stamp) / 1.0e9D;

        // The blend argument rises from age 0 to 20 and falls from age 152 to 176.
        double blend = StardustBreakerMath.smooth(age / 20D)
                * (1D - StardustBreakerMath.smooth((age - 176D + 24D) / 24D));

        class_243 position = vanilla.method_35590(wide, blend);

        class_243 look = mc.field_1724.method_33571()
                .method_1019(mc.field_1724.method_5828(delta).method_1021(7D))
                .method_35590(focus, blend);

        if (effect == e && previous != null) {
            // Easing that does not depend on frame rate, with dt clamped to 0.001 to 0.075 s; dt
            // 0.05 gives 1 - e^-0.4, about 0.33 of the way to the new pose.
            double eased = 1.0D - Math.exp(-Math.max(0.001D, Math.min(0.075D, dt)) * 8.0D);

            position = previous.method_35590(position, eased);
            look = target.method_35590(look, eased);
        }

        effect = e;
        previous = position;
        target = look;
        stamp = now;

        return CinematicController.lookAt(position, look);
    }
}
