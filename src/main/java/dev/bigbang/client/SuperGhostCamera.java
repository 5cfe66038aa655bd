/*
 * Produces a cinematic camera pose for the local SuperGhost effect during its first 100 ticks, and
 * null otherwise, which also clears all cached state. Up to age 60 the camera curves from the
 * vanilla position to a vantage ahead of and beside the player. There its yaw and pitch blend from
 * the player's angles toward looking at a point just in front of them, with the position and
 * target eased each frame against wall-clock time. At age 60 it latches the last eased pose and,
 * over 40 ticks, curves back to the vanilla position while the angles blend back to the player's
 * live angles. All state is static and tied to the current effect; a different effect object
 * resets it.
 */
package dev.bigbang.client;

import dev.bigbang.SuperGhostMath;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

public final class SuperGhostCamera {
    /**
     * Matches the 40-tick length of the return phase computed in view.
     */
    public static final int RETURN = 40;

    /**
     * Compared by identity; a different Effect object triggers a reset and new initial angles.
     */
    private static SuperGhostClient.Effect current;
    private static class_243 previousPosition;
    private static class_243 previousTarget;
    /**
     * A value of 0 after clear makes the first dt large, and previousPosition is null then anyway,
     * so the first entry frame is not eased.
     */
    private static long frameTime;

    /**
     * Set once when age first reaches 60 and kept for the whole return.
     */
    private static class_243 returnPosition;
    private static float returnYaw;
    private static float returnPitch;
    private static float initialYaw;
    private static float initialPitch;
    private static float previousYaw;
    private static float previousPitch;

    public static void clear() {
        // The angle fields are not reset here; the initial ones are reassigned as soon as a new
        // effect is seen.
        previousPosition = previousTarget = returnPosition = null;
        frameTime = 0;
        current = null;
    }

    public static boolean active() {
        var e = SuperGhostClient.local();
        return e != null && e.age(0) < 100.0F;
    }

    /**
     * A cubic Bézier with weights (1−t)³, 3(1−t)²t, 3(1−t)t² and t³. For example, t = .5 weights
     * the points .125, .375, .375 and .125, and t = 0 or 1 returns p0 or p3.
     */
    private static class_243 bezier(
        class_243 p0,
        class_243 p1,
        class_243 p2,
        class_243 p3,
        double t
    ) {
        double q = 1 - t;

        return p0.method_1021(q * q * q)
            .method_1019(p1.method_1021(3 * q * q * t))
            .method_1019(p2.method_1021(3 * q * t * t))
            .method_1019(p3.method_1021(t * t * t));
    }

    public static CinematicController.View view(
        class_243 vanilla,
        float delta
    ) {
        var client = class_310.method_1551();
        var e = SuperGhostClient.local();
        if (
            client.field_1724 == null ||
                client.field_1687 == null ||
                e == null ||
                e.age(delta) >= 100.0F
        ) {
            clear();
            return null;
        }

        if (current != e) {
            clear();
            current = e;
            initialYaw = client.field_1724.method_36454();
            initialPitch = client.field_1724.method_36455();
        }

        double age = e.age(delta);
        double p = SuperGhostMath.smooth(age / 60.0);
        // Entry uses a 28-tick span while the drift term p uses 60, so the camera reaches its
        // vantage early and then keeps creeping outward.
        double entry = SuperGhostMath.smooth(age / 28.0);

        class_243 eye = client.field_1724.method_5836(delta);
        class_243 forward = new class_243(
            e.aim.field_1352,
            0,
            e.aim.field_1350
        ).method_1029();

        // Looking nearly straight up or down leaves almost no horizontal aim, so a fixed +z
        // direction is used instead.
        if (forward.method_1027() < 0.01) {
            forward = new class_243(0, 0, 1);
        }

        // forward rotated a quarter turn in the horizontal plane, for example forward (0,0,1)
        // gives side (1,0,0).
        class_243 side = new class_243(
            forward.field_1350,
            0,
            -forward.field_1352
        );

        class_243 desired = eye
            .method_1019(forward.method_1021(12.0 + p * 1.5))
            .method_1019(side.method_1021(8.5 + p * 1.5))
            .method_1031(0, 4.2 + p * 0.9, 0);

        class_243 target = eye
            .method_1019(forward.method_1021(2.7))
            .method_1031(0, 0.45, 0);

        desired = SpiritBombCamera.establish(client, target, desired);

        if (age >= 60.0) {
            // Starts the return from the last eased entry pose when one exists, so the handoff
            // does not jump. If the effect was first seen after age 60, it uses the raw vantage
            // and a direct look-at instead.
            if (returnPosition == null) {
                returnPosition = previousPosition != null
                    ? previousPosition
                    : desired;
                var initial = CinematicController.lookAt(
                    returnPosition,
                    previousTarget != null
                        ? previousTarget
                        : target
                );
                returnYaw = previousPosition != null
                    ? previousYaw
                    : initial.yaw();
                returnPitch = previousPosition != null
                    ? previousPitch
                    : initial.pitch();
            }

            double t = SuperGhostMath.smooth((age - 60.0) / 40.0);
            class_243 c1 = eye
                .method_1019(forward.method_1021(9.0))
                .method_1019(side.method_1021(11.0))
                .method_1031(0, 6.0, 0);
            class_243 c2 = eye
                .method_1020(forward.method_1021(7.0))
                .method_1019(side.method_1021(10.0))
                .method_1031(0, 4.0, 0);
            class_243 moved = bezier(
                returnPosition,
                c1,
                c2,
                vanilla,
                t
            );
            moved = SpiritBombCamera.aboveGround(client, moved);

            // Over the last 18% of the return, blends from the ground-adjusted point back toward
            // the raw curve point, whose end is the vanilla position, with weight smooth((t − .82)
            // / .18).
            if (t > 0.82) {
                class_243 exact = bezier(
                    returnPosition,
                    c1,
                    c2,
                    vanilla,
                    t
                );
                moved = moved.method_35590(
                    exact,
                    SuperGhostMath.smooth((t - 0.82) / 0.18)
                );
            }

            // Yaw and pitch move from the latched return angles toward the player's live angles in
            // proportion to t.
            float yaw =
                returnYaw +
                    class_3532.method_15393(
                        client.field_1724.method_36454() - returnYaw
                    ) *
                        (float) t;

            float pitch =
                returnPitch +
                (client.field_1724.method_36455() - returnPitch) * (float) t;

            return new CinematicController.View(moved, yaw, pitch);
        }

        var view = CinematicController.lookAt(desired, target);
        float base =
            initialYaw +
                class_3532.method_15393(
                    CinematicController.lookAt(
                        eye,
                        eye.method_1019(forward)
                    ).yaw() -
                        initialYaw
                );

        // goal carries the look-at yaw's offset from base + 180, and base is built on initialYaw,
        // so the blend below starts exactly from the player's own yaw value.
        float goal =
            base + 180 + class_3532.method_15393(view.yaw() - (base + 180));

        // At entry 0 these are the player's angles; as entry grows they move toward the look-at
        // angles.
        float yaw = initialYaw + (goal - initialYaw) * (float) entry;
        float pitch = initialPitch + (view.pitch() - initialPitch) * (float) entry;

        class_243 c1 = eye
            .method_1019(side.method_1021(10.5))
            .method_1031(0, 4.0, 0);
        class_243 c2 = eye
            .method_1019(forward.method_1021(12.0))
            .method_1019(side.method_1021(11.0))
            .method_1031(0, 6.0, 0);

        // Moves the position from vanilla to the vantage along a curve through points to the side
        // and ahead, rather than along a straight line.
        desired = bezier(vanilla, c1, c2, desired, entry);

        long now = System.nanoTime();
        double dt = (now - frameTime) / 1e9;

        if (previousPosition != null && dt < 0.5) {
            // Exponential easing at a rate of 8 per second: a 1/60-second frame moves about 12.5%
            // of the way. A gap of 0.5 seconds or more skips easing and snaps to the new pose.
            double t = 1.0 - Math.exp(-Math.max(0.001, dt) * 8.0);
            desired = previousPosition.method_35590(desired, t);
            target = previousTarget.method_35590(target, t);
        }

        // Only entry frames store the pose; return frames leave it untouched, so the latch at age
        // 60 sees the final entry pose.
        previousPosition = desired;
        previousTarget = target;
        frameTime = now;
        previousYaw = yaw;
        previousPitch = pitch;

        return new CinematicController.View(desired, yaw, pitch);
    }
}
