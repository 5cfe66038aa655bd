/*
 * Builds the camera pose for the local player's active arcane effect each frame, and returns null
 * when there is none. view puts a focus point between the caster's eye and the target. It picks a
 * side yaw with establish once per effect, then moves the camera outward with framePair,
 * frameVortex or frameDragon, each of which sizes the distance with fitBox. The result is clipped
 * against blocks, blended with the vanilla camera by lensBlend and damped against the previous
 * frame through the shared static fields, which clear resets.
 */
package dev.bigbang.client;

import dev.bigbang.ArcaneMath;

import net.minecraft.class_1297;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/**
 * Cinematic camera for arcane effects. The caster's eye, the target's
 * footprint and (for Mafuba) the active vortex are fitted to the current
 * screen and field of view every frame.
 */
public final class ArcaneCamera {
    /**
     * Smoothing state from the last view call: the effect it was computed for, the damped position
     * and look point, their System.nanoTime stamp, and the side yaw establish chose for that
     * effect.
     */
    private static ArcaneClient.Effect tracked; private static class_243 previous; private static class_243 previousFocus; private static long frame; private static double sideYaw;
    public static boolean active() { return ArcaneClient.local() != null; }
    public static void clear() { tracked = null; previousFocus = previous = null; frame = 0L; sideYaw = 0.0; }
    /**
     * Multiplies a fade-in over the first 17 age units by a fade-out whose input runs from 0 at
     * end()-18 to 1 at end(); for example, at age 8.5 the first factor is smooth(0.5).
     */
    public static double lensBlend(float delta) { ArcaneClient.Effect e = ArcaneClient.local(); return e == null ? 0.0 : ArcaneClient.smooth(e.age(delta) / 17.0F) * (1.0 - ArcaneClient.smooth((e.age(delta) - e.end() + 18.0F) / 18.0F)); }

    public static CinematicController.View view(class_243 vanilla, float delta) {
        class_310 mc = class_310.method_1551(); ArcaneClient.Effect e = ArcaneClient.local();
        if (e == null || mc.field_1687 == null || mc.field_1724 == null) return null;
        double age = e.age(delta), blend = lensBlend(delta), distance = e.origin.method_1022(e.feet);
        // capture ramps from age 6 to charge()+12 and finish across transform()±12; both scale the
        // focus shift and zoom below.
        double capture = ArcaneMath.stage(age, 6.0, e.charge() + 12);
        double finish = ArcaneMath.stage(age, e.transform() - 12, e.transform() + 12);
        boolean dragon = ArcaneDragonPresentation.dragon(e); double modelHeight = ArcaneDragonPresentation.height(e, delta);
        // From the transformation on, a donut effect follows the marked victim
        // itself rather than the recorded feet position.
        class_243 feet = e.kind == ArcaneClient.Kind.CANDY ? e.anchor(delta) : e.feet;
        // This local shadows the static field, so the static one is always written as
        // ArcaneCamera.tracked in this method.
        class_1297 tracked = mc.field_1687.method_8469(e.target);
        // The UUID check stops a reused entity id from moving the camera onto a different entity.
        if (e.kind == ArcaneClient.Kind.DONUTS && age >= e.transform() && tracked != null && e.targetUuid.equals(tracked.method_5667())) {
            feet = tracked.method_30950(delta);
        }
        // The aim point sits half the model height above the feet, capped at 3.5.
        class_243 eye = e.eye(delta), target = feet.method_1031(0.0, Math.min(3.5, modelHeight * 0.5), 0.0);
        class_243 pair = target.method_1020(eye), forward = new class_243(pair.field_1352, 0.0, pair.field_1350).method_1029();
        // When the target is almost straight above or below the eye, the normalized horizontal
        // vector is near zero, so the player's yaw gives the forward direction instead.
        if (forward.method_1027() < 0.01) forward = class_243.method_1030(0.0F, mc.field_1724.method_36454());
        class_243 side = new class_243(-forward.field_1350, 0.0, forward.field_1352);
        // The weight grows from 0.06 to 0.525 as capture and finish reach 1, sliding the focus
        // from just below the eye toward the target.
        double weight = 0.06 + 0.44 * capture + 0.025 * finish;
        class_243 focus = eye.method_1031(0.0, -0.2, 0.0).method_35590(target, weight);
        // Mafuba raises the focus by 1.75 at full capture, easing to 1.2 as finish completes.
        if (e.kind == ArcaneClient.Kind.MAFUBA) focus = focus.method_1031(0.0, (1.75 - 0.55 * finish) * capture, 0.0);

        // Math.max(1, ...) avoids dividing by a zero window height.
        double aspect = (double) mc.method_22683().method_4489() / Math.max(1, mc.method_22683().method_4506());
        final double horizontal = Math.tan(Math.toRadians(32.0)) * aspect;
        double halfWidth = distance * 0.5 + Math.max(1.4, e.width * 0.65) + (e.kind == ArcaneClient.Kind.MAFUBA ? 2.4 : 0.0);
        double vertical = e.kind == ArcaneClient.Kind.MAFUBA ? Math.max(5.2, e.height * 0.65 + 2.0) : Math.max(2.8, e.height * 0.65 + 1.0);
        // This is the distance at which the half extents fit a 32° half-angle, with 24% extra.
        // Example: distance 10, width 1, height 1, aspect 16/9. halfWidth 6.4 over horizontal
        // ≈1.11 gives 5.76, and vertical 2.8 over ≈0.625 gives 4.48. So fit ≈7.15 and lateral
        // becomes 4.8+3.4·capture.
        double fit = Math.max(halfWidth / Math.max(0.35, horizontal), vertical / Math.tan(Math.toRadians(32.0))) * 1.24;
        double lateral = 4.8 + Math.max(3.4, fit - 4.8) * capture;
        double back = 2.8 + Math.min(4.0, distance * 0.10) * capture, height = 1.65 + Math.min(2.8, e.height * 0.20) + 0.70 * capture;
        // Extra yaw in radians that eases in until end()-18; it is largest for donuts.
        double orbit = (e.kind == ArcaneClient.Kind.MAFUBA ? 0.24 : e.kind == ArcaneClient.Kind.DONUTS ? 0.40 : 0.18) * ArcaneClient.smooth(age / (e.end() - 18));

        // The side yaw is searched only when a different effect starts, so the camera never
        // switches sides partway through an effect.
        if (ArcaneCamera.tracked != e) sideYaw = establish(mc, eye, target, focus, side, forward, lateral, back, height);
        class_243 offset = side.method_1021(lateral).method_1020(forward.method_1021(back)).method_1024((float) (sideYaw + orbit));
        class_243 desired = SpiritBombCamera.aboveGround(mc, focus.method_1019(offset).method_1031(0.0, height, 0.0));
        // Underground, the height is pinned just above the caster's eye. It is pinned again after
        // framing, because moving outward can lift the point.
        if (CinematicVisibility.underground(mc)) desired = new class_243(desired.field_1352, eye.field_1351 + 0.12, desired.field_1350);
        // A dragon Mafuba goes through frameVortex and then frameDragon; framePair handles every
        // other case.
        if (e.kind == ArcaneClient.Kind.MAFUBA) desired = frameVortex(e, desired, focus, eye, aspect, capture);
        if (dragon) desired = frameDragon(e, desired, focus, eye, aspect, delta, ArcaneMath.stage(age, 0.0, e.contact() - 4));
        if (!dragon && e.kind != ArcaneClient.Kind.MAFUBA) desired = framePair(desired, focus, eye, feet, e.width, e.height, aspect, capture);
        if (CinematicVisibility.underground(mc)) desired = new class_243(desired.field_1352, eye.field_1351 + 0.12, desired.field_1350);
        desired = clip(mc, eye, desired);
        // Position blends from the vanilla camera, and the look point from 6 blocks along the
        // player's view, both by lensBlend, so the camera eases in and back out.
        class_243 position = vanilla.method_35590(desired, blend), look = eye.method_1019(mc.field_1724.method_5828(delta).method_1021(6.0)).method_35590(focus, blend);
        long now = System.nanoTime();
        // Exponential smoothing uses the frame gap clamped to 0.001–0.075 s. At 60 fps a 0.0167 s
        // gap gives damping ≈0.14. Smoothing is skipped after a half-second gap or when the effect
        // changed.
        if (ArcaneCamera.tracked == e && previous != null && now - frame < 500_000_000L) { double damping = 1.0 - Math.exp(-Math.max(0.001, Math.min(0.075, (now - frame) / 1.0e9)) * 9.0); position = previous.method_35590(position, damping); look = previousFocus.method_35590(look, damping); }
        // The result is clipped again because a point between two clipped positions can still lie
        // inside blocks.
        position = clip(mc, eye, position); ArcaneCamera.tracked = e; previous = position; previousFocus = look; frame = now;
        return CinematicController.lookAt(position, look);
    }

    /**
     * Pushes desired outward from focus until a box around the caster's eye and a box of radius
     * max(2.6, width+1.5) around the feet both fit the narrowed view. It moves only a blend
     * fraction of the extra distance and never comes closer, since fitBox only grows the distance.
     */
    private static class_243 framePair(class_243 desired, class_243 focus, class_243 eye, class_243 feet, double width, double height, double aspect, double blend) {
        class_243 offset = desired.method_1020(focus); double distance = offset.method_1033();
        if (distance < 0.01) return desired;
        // Camera basis: outward points from focus to camera, right is horizontal, and up is their
        // cross product.
        class_243 outward = offset.method_1021(1.0 / distance), right = new class_243(-outward.field_1350, 0.0, outward.field_1352).method_1029(), up = right.method_1036(outward).method_1029();
        // The 0.72 and 0.76 factors shrink the usable half-angles so the boxes keep a border.
        double horizontal = Math.max(0.25, Math.tan(Math.toRadians(32.0)) * aspect) * 0.72, vertical = Math.tan(Math.toRadians(32.0)) * 0.76;
        double r = Math.max(2.6, width + 1.5), required = fitBox(focus, outward, right, up, eye.method_1031(-0.8, -1.85, -0.8), eye.method_1031(0.8, 0.42, 0.8), horizontal, vertical, distance);
        required = fitBox(focus, outward, right, up, feet.method_1031(-r, -0.4, -r), feet.method_1031(r, height + 1.3, r), horizontal, vertical, required);
        return focus.method_1019(outward.method_1021(distance + (required - distance) * blend));
    }

    /**
     * Works like framePair, but the second box spans the vortex around the recorded feet. It is
     * sized from the dragon funnel when there is one, otherwise from the target's width and
     * height.
     */
    private static class_243 frameVortex(ArcaneClient.Effect e, class_243 desired, class_243 focus, class_243 eye, double aspect, double blend) {
        class_243 offset = desired.method_1020(focus); double distance = offset.method_1033();
        if (distance < 0.01) return desired;
        class_243 outward = offset.method_1021(1.0 / distance), right = new class_243(-outward.field_1350, 0.0, outward.field_1352).method_1029(), up = right.method_1036(outward).method_1029();
        // Reads the tick delta itself because view does not pass one in.
        float delta = class_310.method_1551().method_1488(); boolean dragon = ArcaneDragonPresentation.dragon(e);
        double radius = dragon ? Math.max(0.69 + ArcaneDragonPresentation.funnelRadius(e, delta), 2.25 + ArcaneDragonPresentation.radius(e, delta) * 0.65) : Math.max(0.69 + Math.max(2.9, Math.min(4.4, e.width * 0.65 + 2.6)), 2.25 + e.width * 0.75 + e.height * 0.20 + 0.25);
        double top = dragon ? Math.max(0.94 + ArcaneDragonPresentation.funnelHeight(e, delta), 4.2 + ArcaneDragonPresentation.height(e, delta) + 2.0) : Math.max(0.94 + Math.max(5.7, Math.min(9.0, e.height + 4.7)), 4.2 + e.height * 1.19 + 0.4), required = distance;
        double horizontal = Math.max(0.25, Math.tan(Math.toRadians(32.0)) * aspect) * 0.82, vertical = Math.tan(Math.toRadians(32.0)) * 0.80;
        required = fitBox(focus, outward, right, up, eye.method_1031(-0.8, -1.85, -0.8), eye.method_1031(0.8, 0.42, 0.8), horizontal, vertical, required);
        required = fitBox(focus, outward, right, up, e.feet.method_1031(-radius, -0.10, -radius), e.feet.method_1031(radius, top, radius), horizontal, vertical, required);
        return focus.method_1019(outward.method_1021(distance + (required - distance) * blend));
    }

    /**
     * The horizontal radius covers the dragon model's radius plus its offset from the anchor,
     * scaled by the visual scale. The height spans from anchor-0.6 to the scaled height+0.7. Here
     * blend ramps from age 0 to contact()-4.
     */
    private static class_243 frameDragon(ArcaneClient.Effect e, class_243 desired, class_243 focus, class_243 eye, double aspect, float delta, double blend) {
        class_243 offset = desired.method_1020(focus); double distance = offset.method_1033();
        if (distance < 0.01) return desired;
        class_243 outward = offset.method_1021(1.0 / distance), right = new class_243(-outward.field_1350, 0.0, outward.field_1352).method_1029(), up = right.method_1036(outward).method_1029();
        ArcaneDragonPresentation.Geometry g = ArcaneDragonPresentation.geometry(e, delta);
        double scale = ArcaneClient.visualScale(e, delta), radius = (g.radius() + Math.hypot(g.x(), g.z()) + 0.5) * scale;
        class_243 anchor = e.anchor(delta);
        double low = anchor.field_1351 - 0.6, high = anchor.field_1351 + g.height() * scale + 0.7;
        // Mafuba pads the radius and stretches the vertical span by 27% of it.
        if (e.kind == ArcaneClient.Kind.MAFUBA) { radius += 0.35; low -= radius * 0.27; high += radius * 0.27; }
        double horizontal = Math.max(0.25, Math.tan(Math.toRadians(32.0)) * aspect) * 0.82, vertical = Math.tan(Math.toRadians(32.0)) * 0.80;
        double required = fitBox(focus, outward, right, up, eye.method_1031(-0.8, -1.85, -0.8), eye.method_1031(0.8, 0.42, 0.8), horizontal, vertical, distance);
        required = fitBox(focus, outward, right, up, new class_243(anchor.field_1352 - radius, low, anchor.field_1350 - radius), new class_243(anchor.field_1352 + radius, high, anchor.field_1350 + radius), horizontal, vertical, required);
        return focus.method_1019(outward.method_1021(distance + (required - distance) * blend));
    }

    /**
     * Returns the largest of distance and what each of the 8 corners needs. A corner needs its
     * depth toward the camera, plus the distance at which its sideways offset fits the half-angle
     * tangents, plus 0.35. Bits 0, 1 and 2 of i pick the maximum x, y and z. Example: a corner 1
     * toward the camera, 3 right and 0 up, with horizontal 0.6, needs 1+5+0.35 = 6.35.
     */
    private static double fitBox(class_243 focus, class_243 outward, class_243 right, class_243 up, class_243 minimum, class_243 maximum, double horizontal, double vertical, double distance) {
        for (int i = 0; i < 8; i++) {
            class_243 point = new class_243((i & 1) == 0 ? minimum.field_1352 : maximum.field_1352, (i & 2) == 0 ? minimum.field_1351 : maximum.field_1351, (i & 4) == 0 ? minimum.field_1350 : maximum.field_1350).method_1020(focus);
            double needed = point.method_1026(outward) + Math.max(Math.abs(point.method_1026(right)) / horizontal, Math.abs(point.method_1026(up)) / vertical) + 0.35;
            distance = Math.max(distance, needed);
        }
        return distance;
    }

    /**
     * Probes 8 yaws at 45° steps from a point farther out than the real camera; turn 4 equals turn
     * -4, so it is tried only once. Each score is 2 if both sight lines are fully clear, plus the
     * smaller clearance, plus 0.45 times the sine between the eye-to-target line and the camera
     * direction. A tiny penalty per turn makes ties favour smaller rotations, and the strict >
     * keeps the earlier one.
     */
    private static double establish(class_310 mc, class_243 eye, class_243 target, class_243 focus, class_243 side, class_243 forward, double lateral, double back, double height) {
        double best = Double.NEGATIVE_INFINITY, yaw = 0.0; int[] turns = {0, 1, -1, 2, -2, 3, -3, 4};
        boolean cave = CinematicVisibility.underground(mc);
        for (int turn : turns) {
            double angle = turn * Math.PI / 4.0;
            class_243 offset = side.method_1021(lateral + 5.0).method_1020(forward.method_1021(back + 2.0)).method_1024((float) angle);
            class_243 point = SpiritBombCamera.aboveGround(mc, focus.method_1019(offset).method_1031(0.0, height + 1.0, 0.0));
            if (cave) point = new class_243(point.field_1352, eye.field_1351 + 0.12, point.field_1350);
            double a = clearance(mc, eye, point), b = clearance(mc, target, point), separation = target.method_1020(eye).method_1029().method_1036(point.method_1020(focus).method_1029()).method_1033();
            double score = (a > 0.999 && b > 0.999 ? 2.0 : 0.0) + Math.min(a, b) + separation * 0.45 - Math.abs(turn) * 0.002;
            if (score > best) { best = score; yaw = angle; }
        }
        return yaw;
    }
    /**
     * Fraction of the segment free of blocks: 1 on a miss, otherwise the hit distance over the
     * segment length.
     */
    private static double clearance(class_310 mc, class_243 start, class_243 end) { class_3965 hit = mc.field_1687.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mc.field_1724)); return hit.method_17783() == class_239.class_240.field_1333 ? 1.0 : Math.min(1.0, hit.method_17784().method_1022(start) / Math.max(0.001, end.method_1022(start))); }
    /**
     * On a hit, returns the hit point moved 0.38 back toward start; a near-zero segment returns
     * end without a raycast.
     */
    private static class_243 clip(class_310 mc, class_243 start, class_243 end) { if (start.method_1025(end) < 0.000001) return end; class_3965 hit = mc.field_1687.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mc.field_1724)); return hit.method_17783() == class_239.class_240.field_1333 ? end : hit.method_17784().method_1019(start.method_1020(end).method_1029().method_1021(0.38)); }
}
