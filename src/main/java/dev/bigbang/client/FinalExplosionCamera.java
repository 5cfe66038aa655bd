/*
 * Computes a cinematic camera position and look angles for the local player's Final Explosion
 * cast, or returns null so the normal camera is used. The framing drifts back and out as the cast
 * charges and releases, with each frame easing from the normal view in and back out near the end.
 * Static fields carry the smoothed position, look target and yaw between frames, and a new cast id
 * reseeds them from the normal view.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.FinalExplosionMath;

import java.util.UUID;

import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/** Cinematic camera that frames the local player's Final Explosion cast. */
public final class FinalExplosionCamera {
    /**
     * Cast currently being framed; a different effect id triggers a reseed of all smoothing state.
     */
    private static UUID id;
    private static class_243 previous;
    private static class_243 targetPrevious;
    /**
     * Nanosecond time of the last frame; zero makes the next frame snap with no easing.
     */
    private static long stamp;
    /**
     * Accumulated yaw that only ever moves by a wrapped difference, so it changes continuously
     * instead of jumping at the wrap seam.
     */
    private static float previousYaw;

    /**
     * Leaves previousYaw alone; view reseeds it when it picks up the next cast.
     */
    public static void clear() { id = null; targetPrevious = null; previous = null; stamp = 0L; }
    /**
     * Does not check the config flag, so view can still return null while this is true.
     */
    public static boolean active() { return FinalExplosionClient.local() != null; }

    public static CinematicController.View view(class_243 vanilla, float delta) {
        class_310 client = class_310.method_1551();
        var effect = FinalExplosionClient.local();
        if (effect == null || client.field_1724 == null || !BigBangMod.CONFIG.cinematicCamera) return null;
        // Seeds the smoothed position at the normal camera and the target 8 units along the look
        // direction, so the first frame starts from the player's own view.
        if (!effect.id.equals(id)) {
            clear(); id = effect.id; previous = vanilla;
            targetPrevious = vanilla.method_1019(client.field_1724.method_5828(delta).method_1021(8.0));
            previousYaw = client.field_1724.method_36454();
        }
        double age = effect.age(delta), charge = FinalExplosionMath.smooth(age / 100.0);
        double front = FinalExplosionMath.front(age, effect.radius);
        class_243 away = class_243.method_1030(0.0F, effect.yaw), side = new class_243(-away.field_1350, 0, away.field_1352);
        double pull = FinalExplosionMath.smooth((age - 100.0) / 42.0);
        // With charge and pull both at 1 and radius 10, distance is 4 + 12 + (17.5 + 12) = 45.5.
        double distance = 4.0 + charge * 12.0 + pull * (effect.radius * 1.75 + 12.0);
        class_243 desired = effect.anchor.method_1020(away.method_1021(distance)).method_1019(side.method_1021(3.0 + charge * 4.0 + pull * effect.radius * 0.28))
            .method_1031(0, 3.0 + charge * 5.0 + pull * effect.radius * 0.85, 0);
        desired = SpiritBombCamera.aboveGround(client, desired);
        class_3965 hit = client.field_1687.method_17742(new class_3959(effect.anchor.method_1031(0, 1.6, 0), desired,
            class_3959.class_3960.field_17558, class_3959.class_242.field_1348, client.field_1724));
        // Pull the camera slightly back towards the anchor when terrain blocks the view
        if (hit.method_17783() != class_239.class_240.field_1333)
            desired = hit.method_17784().method_1019(effect.anchor.method_1031(0, 1.6, 0).method_1020(desired).method_1029().method_1021(0.6));

        double enter = FinalExplosionMath.smooth(age / 24.0);
        // Reaches zero at age 244 after ramping down from age 194, handing the view back to the
        // normal camera.
        double closing = 1.0 - FinalExplosionMath.smooth((age - 244.0 + 50.0) / 50.0);
        desired = vanilla.method_35590(desired, enter * closing);
        class_243 target = vanilla.method_1019(client.field_1724.method_5828(delta).method_1021(8.0)).method_35590(effect.centre.method_1031(0, front * 0.23, 0), enter * closing);
        long now = System.nanoTime();
        // Frame-rate independent easing at rate 6 per second: a 1/60 s frame gives alpha of about
        // 0.095, and a gap over half a second snaps straight to the goal.
        double dt = stamp == 0 ? 0 : (now - stamp) / 1e9, alpha = stamp == 0 || dt > 0.5 ? 1 : 1 - Math.exp(-Math.max(1e-4, dt) * 6.0);
        previous = previous.method_35590(desired, alpha); targetPrevious = targetPrevious.method_35590(target, alpha); stamp = now;
        var view = CinematicController.lookAt(previous, targetPrevious);
        previousYaw += class_3532.method_15393(view.yaw() - previousYaw);
        return new CinematicController.View(previous, previousYaw, view.pitch());
    }
}
