/*
 * Computes a cinematic camera pose each frame for the local player's black hole effect. It returns
 * null when there is no effect, the effect was skipped, the player or world is missing, or the
 * cinematic camera option is off. All state lives in static fields: the first frame of a new
 * effect id captures a horizontal basis, the eye anchor and a starting pose from the vanilla
 * camera. Later frames orbit the effect centre, ease in from the vanilla pose, freeze once phase
 * passes 0, and smooth by wall-clock time. clear resets all of it.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.PrettyBlackHoleDebrisMath;

import java.util.UUID;

import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_746;

/** Cinematic camera orbiting the local player's black hole effect. */
public final class PrettyBlackHoleCamera {
    private static UUID cast;
    private static class_243 horizontal;
    private static class_243 side;
    private static class_243 anchorEye;
    private static class_243 lastPosition;
    private static class_243 lastTarget;
    private static class_243 heldPosition;
    private static class_243 heldTarget;
    private static float lastYaw;
    /**
     * Holds System.nanoTime of the last smoothed frame, where 0 means no frame yet.
     */
    private static long frameTime;

    public static void clear() {
        cast = null;
        heldTarget = null;
        heldPosition = null;
        lastTarget = null;
        lastPosition = null;
        anchorEye = null;
        side = null;
        horizontal = null;
        frameTime = 0L;
        lastYaw = 0.0f;
    }

    public static boolean active() {
        return PrettyBlackHoleClient.active();
    }

    public static CinematicController.View view(class_243 vanilla, float delta) {
        class_310 client = class_310.method_1551();
        PrettyBlackHoleClient.Effect effect = PrettyBlackHoleClient.local();
        class_746 player = client.field_1724;
        if (effect == null || effect.skipped || player == null || client.field_1687 == null
                || !BigBangMod.CONFIG.cinematicCamera) {
            return null;
        }
        // A different effect id resets all state, so a new cast never inherits the previous held
        // pose or smoothing history.
        if (!effect.id.equals(cast)) {
            clear();
            cast = effect.id;
            class_243 aim = player.method_5828(delta);
            horizontal = new class_243(aim.field_1352, 0.0, aim.field_1350).method_1029();
            // A nearly vertical aim leaves a flattened vector with squared length under 0.01, too
            // short to steer by, so a vector from method_1030 is used instead.
            if (horizontal.method_1027() < 0.01) {
                horizontal = class_243.method_1030(0.0f, player.method_36454());
            }
            // (-z, 0, x) is horizontal rotated a quarter turn about the vertical axis, which gives
            // the sideways offset direction.
            side = new class_243(-horizontal.field_1350, 0.0, horizontal.field_1352);
            lastPosition = vanilla;
            lastTarget = vanilla.method_1019(aim.method_1021(8.0));
            anchorEye = player.method_5836(delta);
            lastYaw = player.method_36454();
        }
        class_243 eye = anchorEye;
        class_243 target = eye.method_35590(effect.centre, 0.68);
        double radius = effect.radius(delta);
        // blast's input runs from 0 at radius 0.65 to 1 at radius 10. cameraIn's input runs from 0
        // at age 0 to 1 at age 38.
        double blast = PrettyBlackHoleClient.smooth((radius - 0.65) / 9.35);
        double cameraIn = PrettyBlackHoleClient.smooth(effect.age(delta) / 38.0);
        // With radius 2, the offset before rotation is 16.5 + 7 × blast back and 6.3 to the side,
        // at eye height plus 5.64.
        double distance = 10.0 + radius * 3.25 + blast * 7.0;
        double angle = PrettyBlackHoleDebrisMath.orbitAngle(
                effect.age(delta), effect.feedTicks, effect.visualMass(delta));
        class_243 back = horizontal.method_1021(-distance)
                .method_1019(side.method_1021(5.0 + radius * 0.65));
        // back is rotated about the vertical axis by angle and placed around the effect centre, so
        // the orbit follows orbitAngle.
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        class_243 desired = new class_243(
                effect.centre.field_1352 + back.field_1352 * cos - back.field_1350 * sin,
                eye.field_1351 + 4.0 + radius * 0.82,
                effect.centre.field_1350 + back.field_1352 * sin + back.field_1350 * cos);
        desired = SpiritBombCamera.aboveGround(client, desired);
        class_239 cover = client.field_1687.method_17742(new class_3959(
                eye, desired, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, player));
        // When the ray from the anchor eye toward the desired spot hits something, the camera
        // moves to the hit point, offset by 0.55 along the normalized eye.method_1020(desired)
        // vector.
        if (cover.method_17783() != class_239.class_240.field_1333) {
            desired = cover.method_17784()
                    .method_1019(eye.method_1020(desired).method_1029().method_1021(0.55));
        }
        // cameraIn weights the cinematic pose against the vanilla position and against a point 8
        // blocks along the current aim.
        desired = vanilla.method_35590(desired, cameraIn);
        target = vanilla.method_1019(player.method_5828(delta).method_1021(8.0))
                .method_35590(target, cameraIn);
        desired = SpiritBombCamera.aboveGround(client, desired);
        // Once phase is above 0, the previous frame's pose is captured once and reused until
        // clear.
        if (effect.phase > 0) {
            if (heldPosition == null) {
                heldPosition = lastPosition;
                heldTarget = lastTarget;
            }
            desired = heldPosition;
            target = heldTarget;
        }

        long now = System.nanoTime();
        double dt = frameTime == 0L ? 0.0 : (now - frameTime) / 1_000_000_000.0;
        // A first frame, or a gap of 0.5 s or more, takes the new pose without smoothing.
        // Otherwise ease = 1 − exp(−3.4 dt), about 0.055 at 60 fps, so the lag does not depend on
        // frame rate.
        if (frameTime == 0L || dt >= 0.5) {
            frameTime = now;
        } else {
            double ease = 1.0 - Math.exp(-Math.max(0.0001, dt) * 3.4);
            desired = SpiritBombCamera.aboveGround(client, lastPosition.method_35590(desired, ease));
            target = lastTarget.method_35590(target, ease);
            frameTime = now;
        }
        lastPosition = desired;
        lastTarget = target;
        CinematicController.View targeted = CinematicController.lookAt(desired, target);
        // Yaw adds the method_15393 result of the difference onto lastYaw instead of taking
        // targeted.yaw() directly, so it continues from the previous frame. Only pitch is blended
        // from the player's value by cameraIn.
        float yaw = lastYaw + class_3532.method_15393(targeted.yaw() - lastYaw);
        lastYaw = yaw;
        float pitch = player.method_36455()
                + (targeted.pitch() - player.method_36455()) * (float) cameraIn;
        return new CinematicController.View(desired, yaw, pitch);
    }
}
