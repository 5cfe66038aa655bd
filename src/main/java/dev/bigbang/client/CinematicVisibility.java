/*
 * Keeps cinematic cameras out of solid blocks and, when terrain hides the subject, draws the
 * subject again over the wall. resolve takes a proposed View, limits it to 96 blocks from the
 * player's eye, sweeps a box along the path to stop short of the first hit, falls back to stepped
 * points towards the eye, and re-aims at focus(). initialize hooks reveal after translucent
 * rendering. reveal projects the actors and the effect bounds into a screen rectangle, clears
 * depth only inside it and renders the actors again. target and focus choose the subject by
 * checking each effect's local state in a fixed priority order.
 */
package dev.bigbang.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4597;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/** Near effects may pull the camera inside geometry; this cuts that wall away. */
public final class CinematicVisibility {
    /**
     * Incremented by resolve each time it returns a moved view; nothing in this class resets it.
     */
    public static int clippedFrames;
    /**
     * Incremented once for each reveal call that gets as far as the scissored redraw.
     */
    public static int cutawayFrames;
    /**
     * Incremented once per actor actually drawn in the cutaway, so the skipped local player is not
     * counted.
     */
    public static int actorDraws;
    /**
     * One shared buffer source for every actor; reveal flushes it after each actor, so no vertices
     * carry over between draws.
     */
    private static final class_4597.class_4598 ACTORS =
        class_4597.method_22991(new class_287(32768));

    private CinematicVisibility() {
    }

    public static void initialize() {
        // reveal runs after translucent geometry, so the redraw lands on top of water and glass
        // that are already drawn; registering twice would run it twice per frame.
        WorldRenderEvents.AFTER_TRANSLUCENT.register(CinematicVisibility::reveal);
    }

    /** True when something blocks the line from the eye to eight blocks above it. */
    public static boolean underground(class_310 mc) {
        // Without a player or a world there is nothing to test, so the answer is false.
        if (mc.field_1724 == null || mc.field_1687 == null) return false;
        class_243 eye = mc.field_1724.method_33571();
        // Only one straight vertical ray is tested, so an overhang off to the side is not
        // detected.
        return blocked(mc, eye, eye.method_1031(0.0, 8.0, 0.0));
    }

    /**
     * Casts a ray from from to to with the same shape and fluid modes that resolve uses, passing
     * the player as the context entity; any result type other than field_1333 counts as blocked.
     */
    private static boolean blocked(class_310 mc, class_243 from, class_243 to) {
        return mc.field_1687.method_17742(new class_3959(from, to, class_3959.class_3960.field_17558,
            class_3959.class_242.field_1348, mc.field_1724)).method_17783() != class_239.class_240.field_1333;
    }

    /**
     * A point passes when all three coordinates are finite, its block position passes
     * method_22340, and a 0.56-block cube centred on it passes method_8587 for the player; the
     * 0.28 half-size matches the sweep radius in resolve.
     */
    private static boolean safe(class_310 mc, class_243 point) {
        return Double.isFinite(point.method_10216()) && Double.isFinite(point.method_10214())
            && Double.isFinite(point.method_10220())
            && mc.field_1687.method_22340(class_2338.method_49638(point))
            && mc.field_1687.method_8587(mc.field_1724,
                new class_238(point.method_10216() - 0.28,
                    point.method_10214() - 0.28, point.method_10220() - 0.28,
                    point.method_10216() + 0.28, point.method_10214() + 0.28,
                    point.method_10220() + 0.28));
    }

    /**
     * Returns view itself when nothing changes: a null view, no player or world, or a result
     * within about 0.003 blocks of the request. Otherwise it returns a new View at the cleared
     * position, aimed at focus() or keeping the old yaw and pitch when focus is null.
     */
    public static CinematicController.View resolve(CinematicController.View view, float delta) {
        class_310 mc = class_310.method_1551();
        if (view == null || mc.field_1724 == null || mc.field_1687 == null) return view;
        class_243 eye = mc.field_1724.method_5836(delta);
        // Half-size of the box swept along the camera path.
        final double radius = 0.28;
        class_243 desired = view.position();
        // A non-finite request collapses to the eye, so the sweep below has a zero offset.
        if (!Double.isFinite(desired.method_10216()) || !Double.isFinite(desired.method_10214())
            || !Double.isFinite(desired.method_10220())) desired = eye;
        // Keep the desired camera within 96 blocks of the eye.
        class_243 motion = desired.method_1020(eye);
        double length = motion.method_1033();
        // Example: a request 120 blocks out is scaled by 96/120 = 0.8 and keeps its direction.
        if (length > 96.0) {
            desired = eye.method_1019(motion.method_1021(96.0 / length));
        }
        class_243 offset = desired.method_1020(eye);
        double fraction = 1.0;
        // Sweep each of the box's eight corners and stop short of the nearest hit.
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick the sign on x, y and z, so i from 0 to 7 covers each
            // corner exactly once.
            class_243 corner = new class_243((i & 1) == 0 ? -radius : radius,
                (i & 2) == 0 ? -radius : radius, (i & 4) == 0 ? -radius : radius);
            class_243 start = eye.method_1019(corner);
            class_243 end = desired.method_1019(corner);
            class_3965 hit = mc.field_1687.method_17742(new class_3959(start, end,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348,
                mc.field_1724));
            if (hit.method_17783() != class_239.class_240.field_1333) {
                fraction = Math.min(fraction,
                    Math.max(0.0, (start.method_1022(hit.method_17784()) - 0.12)
                        / Math.max(0.001, offset.method_1033())));
            }
        }
        class_243 position = eye.method_1019(offset.method_1021(fraction));
        // If that spot is still not free, step back along the path towards the eye.
        if (!safe(mc, position)) {
            position = eye;
            // Tries 19/20, 18/20 and so on down to 0/20 of the way from the eye to desired (not to
            // the swept point) and keeps the farthest point that passes; if none passes, not even
            // step 0, which is the eye itself, position stays at the eye.
            for (int step = 19; step >= 0; step--) {
                class_243 candidate = eye.method_35590(desired, step / 20.0);
                if (safe(mc, candidate)) {
                    position = candidate;
                    break;
                }
            }
        }
        // A squared distance below 1e-5, about 0.003 blocks, counts as unchanged, so the caller's
        // orientation is left untouched.
        if (position.method_1025(view.position()) < 1.0e-5) return view;
        clippedFrames++;
        class_243 focus = focus(mc, delta);
        return focus == null
            ? new CinematicController.View(position, view.yaw(), view.pitch())
            : CinematicController.lookAt(position, focus);
    }

    /** Entity targeted by the local player's active effect, if any. */
    private static class_1297 target(class_310 mc) {
        // The first active effect in this fixed order supplies the id, so an arcane effect
        // outranks all the others; with no active effect, id stays -1 and null is returned.
        int id = -1;
        ArcaneClient.Effect arcane = ArcaneClient.local();
        PrecisionClient.Effect precision = PrecisionClient.local();
        StardustBreakerClient.Effect stardust = StardustBreakerClient.local();
        TimeSkipClient.Effect timeSkip = TimeSkipClient.local();
        HellzoneGrenadeClient.Effect hellzone = HellzoneGrenadeClient.local();
        DragonFistClient.Effect dragonFist = DragonFistClient.local();
        HakaiClient.Effect hakai = HakaiClient.local();
        if (arcane != null) id = arcane.target;
        else if (precision != null) id = precision.target;
        else if (stardust != null) id = stardust.target;
        else if (timeSkip != null) id = timeSkip.target;
        else if (hellzone != null) id = hellzone.target;
        else if (dragonFist != null) id = dragonFist.target;
        else if (hakai != null) id = hakai.targetId;
        return id < 0 ? null : mc.field_1687.method_8469(id);
    }

    /**
     * Checked in order: the Supernova camera's own focus; a point 56% of the way from the eye to
     * the target at 0.6 of its height; then the black hole, the disc, and the spirit bomb charge
     * (47% when SpiritBombCamera.interior() is true, else 55%). A bomb gives its centre while
     * impacted is negative and 2 blocks above its contact after that. The last fallback is 1.5
     * blocks ahead along method_5828.
     */
    private static class_243 focus(class_310 mc, float delta) {
        if (SupernovaCamera.active()) return SupernovaCamera.clearanceFocus(delta);
        class_243 eye = mc.field_1724.method_5836(delta);
        class_1297 target = target(mc);
        if (target != null) return eye.method_35590(
            target.method_30950(delta).method_1031(0.0, target.method_17682() * 0.6, 0.0),
            0.56);
        PrettyBlackHoleClient.Effect hole = PrettyBlackHoleClient.local();
        if (hole != null) return eye.method_35590(hole.centre, 0.68);
        DiscClient.Charge disc = DiscClient.localCharge();
        if (disc != null) return eye.method_35590(disc.centre(delta), 0.60);
        SpiritBombClient.Charge spirit = SpiritBombClient.localCharge();
        if (spirit != null) return eye.method_35590(spirit.centre(delta), SpiritBombCamera.interior() ? 0.47 : 0.55);
        SpiritBombClient.Bomb bomb = SpiritBombClient.localBomb();
        if (bomb != null) return bomb.impacted < 0L ? bomb.centre(delta) : bomb.contact.method_1031(0, 2, 0);
        return eye.method_1019(mc.field_1724.method_5828(delta).method_1021(1.5));
    }

    /** Draws the subject after translucents using a screen-space ROI, not fullscreen. */
    private static void reveal(WorldRenderContext context) {
        class_310 mc = class_310.method_1551();
        // Only runs during an active cinematic, with both a player and a world present.
        if (mc.field_1724 == null || mc.field_1687 == null || !CinematicController.active()) return;
        // A black hole past phase 0 suppresses the cutaway entirely.
        if (PrettyBlackHoleClient.local() != null && PrettyBlackHoleClient.local().phase != 0) {
            return;
        }
        class_1297 target = target(mc);
        // The pass is cancelled if the target fails method_5805 or is more than 64 blocks from the
        // player (4096 squared).
        if (target != null && (!target.method_5805()
            || target.method_5858(mc.field_1724) > 4096.0)) return;
        // With no target, at least one untargeted effect must be present: a disc charge, a black
        // hole, a pending Big Bang charge, or an active spirit bomb.
        if (target == null && DiscClient.localCharge() == null
            && PrettyBlackHoleClient.local() == null
            && BigBangClient.CHARGES.isEmpty()
            && !SpiritBombClient.active()) return;
        class_243 camera = context.camera().method_19326();
        class_243 body = target == null ? focus(mc, context.tickDelta())
            : target.method_30950(context.tickDelta()).method_1031(0.0,
                target.method_17682() * 0.55, 0.0);
        // Skipped when both the subject point and the player's eye are visible from the camera; if
        // either one is blocked, the cutaway runs.
        if (!blocked(mc, camera, body) && !blocked(mc, camera,
            mc.field_1724.method_5836(context.tickDelta()))) return;
        List<class_1297> actors = target == null
            ? List.of(mc.field_1724)
            : List.of(mc.field_1724, target);
        int width = mc.method_22683().method_4489();
        int height = mc.method_22683().method_4506();
        // Projection times model-view, so multiplying a camera-relative point by it gives clip
        // space.
        Matrix4f clip = new Matrix4f(context.projectionMatrix())
            .mul(context.matrixStack().method_23760().method_23761());
        // The bounds start inverted (left = width, right = 0) so that the first projected point
        // sets them; points counts the corners that land in front of the camera.
        double left = width;
        double right = 0;
        double bottom = height;
        double top = 0;
        int points = 0;
        for (class_1297 actor : actors) {
            for (int i = 0; i < 8; i++) {
            // Corners of a box 1.6 blocks wide that runs from the feet to 0.4 above the entity's
            // height, taken relative to the camera.
            class_243 v = actor.method_30950(context.tickDelta()).method_1031(
                (i & 1) == 0 ? -0.8 : 0.8, (i & 2) == 0 ? 0.0 : actor.method_17682() + 0.4,
                (i & 4) == 0 ? -0.8 : 0.8).method_1020(camera);
            Vector4f q = new Vector4f((float) v.field_1352, (float) v.field_1351,
                (float) v.field_1350, 1).mul(clip);
            // Points with w at or below 0.01 lie at or behind the camera and would project
            // mirrored, so they are dropped.
            if (q.w <= 0.01) continue;
            // The perspective divide maps -1..1 onto 0..width; for example, 0.5 on a frame 1920
            // wide gives 1440. y grows upward, which matches the bottom-left origin that the
            // scissor rectangle uses.
            double x = (q.x / q.w * 0.5 + 0.5) * width;
            double y = (q.y / q.w * 0.5 + 0.5) * height;
            left = Math.min(left, x); right = Math.max(right, x);
            bottom = Math.min(bottom, y); top = Math.max(top, y); points++;
            }
        }
        // With no target, the effect's own cube is added as well; when none of the listed effects
        // is present (only a Big Bang charge, say), a 2-block half-size cube around body is used
        // instead.
        if (target == null) {
            class_243 centre = body;
            double radius = 2.0;
            PrettyBlackHoleClient.Effect hole = PrettyBlackHoleClient.local();
            DiscClient.Charge disc = DiscClient.localCharge();
            if (hole != null) {
                centre = hole.centre;
                radius = hole.radius(context.tickDelta()) * 1.8;
            } else if (disc != null) {
                centre = disc.centre(context.tickDelta());
                radius = disc.radius() * 1.25;
            } else if (SpiritBombClient.localCharge() != null) {
                SpiritBombClient.Charge spirit = SpiritBombClient.localCharge();
                centre = spirit.centre(context.tickDelta());
                radius = spirit.radius(context.tickDelta()) * 1.1;
            } else if (SpiritBombClient.localBomb() != null) {
                SpiritBombClient.Bomb bomb = SpiritBombClient.localBomb();
                centre = bomb.centre(context.tickDelta());
                radius = bomb.radius * 1.1;
            }
            for (int i = 0; i < 8; i++) {
                class_243 v = centre.method_1031((i & 1) == 0 ? -radius : radius,
                    (i & 2) == 0 ? -radius : radius, (i & 4) == 0 ? -radius : radius).method_1020(camera);
                Vector4f q = new Vector4f((float) v.field_1352, (float) v.field_1351,
                    (float) v.field_1350, 1).mul(clip);
                if (q.w <= 0.01) continue;
                double px = (q.x / q.w * 0.5 + 0.5) * width;
                double py = (q.y / q.w * 0.5 + 0.5) * height;
                left = Math.min(left, px); right = Math.max(right, px);
                bottom = Math.min(bottom, py); top = Math.max(top, py); points++;
            }
        }
        // Include the Mafuba funnel so the cut region covers the effect being cast.
        ArcaneClient.Effect arcane = ArcaneClient.local();
        // The funnel box has a horizontal half-width of at least 4.8, starts 0.2 below the feet
        // and reaches at least 11.2 high.
        if (arcane != null && arcane.kind == ArcaneClient.Kind.MAFUBA) {
            double radius = Math.max(4.8, arcane.width * 0.8);
            double funnelHeight = Math.max(11.2, arcane.height + 6.0F);
            for (int i = 0; i < 8; i++) {
                class_243 v = arcane.feet.method_1031(
                    (i & 1) == 0 ? -radius : radius, (i & 2) == 0 ? -0.2 : funnelHeight,
                    (i & 4) == 0 ? -radius : radius).method_1020(camera);
                Vector4f q = new Vector4f((float) v.field_1352,
                    (float) v.field_1351, (float) v.field_1350, 1).mul(clip);
                if (q.w <= 0.01) continue;
                double px = (q.x / q.w * 0.5 + 0.5) * width;
                double py = (q.y / q.w * 0.5 + 0.5) * height;
                left = Math.min(left, px); right = Math.max(right, px);
                bottom = Math.min(bottom, py); top = Math.max(top, py); points++;
            }
        }
        // If no point lies in front of the camera, there is no rectangle to cut.
        if (points == 0) return;
        // Pads the rectangle by 48 pixels on each side and clips it to the screen; left 100 and
        // right 300 give x 52 and w 296. If every point lies past one edge, w or h becomes
        // non-positive and the pass is skipped.
        int x = Math.max(0, (int) left - 48), y = Math.max(0, (int) bottom - 48);
        int w = Math.min(width - x, (int) Math.ceil(right - left) + 96);
        int h = Math.min(height - y, (int) Math.ceil(top - bottom) + 96);
        if (w <= 0 || h <= 0) return;
        // try-with-resources closes the pass even if rendering throws.
        try (CinematicScreenPass pass = new CinematicScreenPass()) {
            RenderSystem.enableScissor(x, y, w, h);
            RenderSystem.depthMask(true);
            // Saves the current depth clear value, clears depth to 1.0 only inside the scissor and
            // then restores the value, so the terrain in that rectangle no longer hides the
            // actors.
            double depth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
            GL11.glClearDepth(1.0);
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, class_310.field_1703);
            GL11.glClearDepth(depth);
            RenderSystem.enableDepthTest();
            // Depth testing stays on so the actors' own surfaces still sort against each other;
            // blending is off for this opaque redraw.
            RenderSystem.disableBlend();
            for (class_1297 actor : actors) {
                // Skip the local player while the camera is within 1.2 blocks of their eye.
                if (actor == mc.field_1724 && camera.method_1025(mc.field_1724.method_5836(context.tickDelta())) < 1.44) continue;
                // Positions are passed relative to the camera, matching the camera-relative
                // matrices used for the projection above.
                class_243 p = actor.method_30950(context.tickDelta()).method_1020(camera);
            mc.method_1561().method_3954(actor, p.method_10216(), p.method_10214(), p.method_10220(),
                    actor.method_36454(), context.tickDelta(), context.matrixStack(), ACTORS, 0xF000F0);
            // Flushing per actor draws it while the scissor and the cleared depth are still in
            // effect.
            ACTORS.method_22993(); actorDraws++;
            }
            cutawayFrames++;
        }
    }
}
