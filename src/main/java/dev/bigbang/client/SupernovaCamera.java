/*
 * Computes the cinematic camera for the local supernova cast. view() builds an authored position
 * and focus from the effect's phase and age, keeps them out of terrain, blends them with the
 * player's own view and smooths them across frames. The other public methods expose derived
 * weights and a clip focus from the same state. All state is static and belongs to one cast at a
 * time: begin() resets it when the cast id changes, skip() suppresses one effect instance, and
 * view() writes its smoothed result back so the next frame and clearanceFocus() can read it.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.SupernovaClientScope;
import dev.bigbang.SupernovaPresentation;

import java.util.UUID;

import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class SupernovaCamera {
    /**
     * Id of the cast whose camera state is held here; begin() compares against it.
     */
    private static UUID cast;
    /**
     * Effect id passed to skip(); active() is false for that instance only, so a later effect with
     * another id shows the camera again.
     */
    private static UUID suppressed;
    /**
     * Last position and focus returned by view(); they are set and cleared together, which is why
     * view() reads targetPrevious whenever previous is non-null.
     */
    private static class_243 previous;
    private static class_243 targetPrevious;
    /**
     * Camera position latched on the first phase 2+ frame so the impact move starts where the
     * camera was; only clear() resets it, skip() does not.
     */
    private static class_243 impactStart;
    /**
     * System.nanoTime of the last view() call; zero means no earlier frame, which makes dt one
     * second and the smoothing weight 1.
     */
    private static long frameTime;

    /** Resets the camera state when a different cast begins. */
    public static void begin(UUID id) {
        // A repeated begin() with the same id keeps the smoothing history and impact latch intact.
        if (!id.equals(cast)) {
            clear();
            cast = id;
        }
    }

    public static void clear() {
        cast = null;
        suppressed = null;
        previous = null;
        targetPrevious = null;
        impactStart = null;
        frameTime = 0L;
    }

    /** Suppresses the camera for the current effect instance without clearing the cast. */
    public static void skip() {
        SupernovaClient.Effect effect = SupernovaClient.local();
        if (effect != null) {
            suppressed = effect.id;
        }
        // Smoothing history is dropped, so a later return to the camera starts from the fresh
        // target rather than a stale frame.
        previous = null;
        targetPrevious = null;
        frameTime = 0L;
    }

    public static boolean active() {
        SupernovaClient.Effect effect = SupernovaClient.local();
        return effect != null
                && !ShatteredEarthSky.inWorld()
                && !effect.id.equals(suppressed)
                && CinematicController.permits(effect.owner);
    }

    /** Blends the charging world toward the orbital space view. */
    public static double spaceWeight(float delta) {
        class_310 client = class_310.method_1551();
        SupernovaClient.Effect effect = SupernovaClient.local();
        // Zero unless the camera is active, orbital cutaway and cinematic camera are both enabled,
        // and the player exists with method_5805 true; phases 0 and 1 read the charge age, later
        // phases the confirmed impact age.
        return effect == null || !active() || !BigBangMod.CONFIG.orbitalCutaway
                || !BigBangMod.CONFIG.cinematicCamera || client.field_1724 == null
                || !client.field_1724.method_5805()
                ? 0D
                : effect.phase <= 1
                        ? SupernovaPresentation.chargeSpace(effect.age(delta))
                        : SupernovaPresentation.space(SupernovaPresentation
                                .confirmedImpactAge(effect.phase, effect.impactAge(delta)));
    }

    /** Lens effect intensity; it fades as the camera returns to gameplay. */
    public static double lensBlend(float delta) {
        SupernovaClient.Effect effect = SupernovaClient.local();
        // A ramp whose input reaches 1 at age 22, multiplied by one minus the return weight, so
        // the lens fades out as the return after impact progresses.
        return effect == null || !active() ? 0D
                : SupernovaPresentation.ease(effect.age(delta) / 22F)
                        * (1D - SupernovaPresentation.returnWeight(effect.impactAge(delta)));
    }

    /**
     * Returns the point to use for clip-distance decisions, or null while inactive.
     */
    public static class_243 clearanceFocus(float delta) {
        SupernovaClient.Effect effect = SupernovaClient.local();
        if (effect == null || !active()) {
            return null;
        }
        // Phase 1 tracks the moving centre; other phases prefer the last smoothed focus and fall
        // back to 5 above the contact in phase 2+, or to the centre before that.
        if (effect.phase == 1) {
            return effect.centre(delta);
        }
        if (targetPrevious != null) {
            return targetPrevious;
        }
        return effect.phase >= 2
                ? effect.contact.method_1031(0D, 5D, 0D)
                : effect.centre(delta);
    }

    /** Returns the authored camera path while active, otherwise null. */
    public static CinematicController.View view(class_243 vanilla, float delta) {
        class_310 client = class_310.method_1551();
        SupernovaClient.Effect effect = SupernovaClient.local();
        if (effect == null || !active() || client.field_1724 == null || !BigBangMod.CONFIG.cinematicCamera) {
            return null;
        }

        // Horizontal reference axis from the cast direction; when its horizontal part is nearly
        // zero, as for a cast aimed straight up or down, the effect yaw supplies it.
        class_243 side = new class_243(effect.direction().field_1352, 0D, effect.direction().field_1350).method_1029();
        if (side.method_1027() < 0.01D) {
            side = class_243.method_1030(0F, effect.yaw);
        }
        // A quarter turn of side about the vertical, giving a horizontal basis together with side.
        class_243 rear = new class_243(-side.field_1350, 0D, side.field_1352);
        // Orbit angle in radians: 0.20 plus up to 0.72 scaled by growth, e.g. 0.92 rad (about 53
        // degrees) at growth 1; direction and perpendicular are the side/rear basis rotated by it.
        double angle = 0.20D + 0.72D * SupernovaPresentation.growth(effect.age(delta));
        class_243 direction = side.method_1021(Math.cos(angle)).method_1019(rear.method_1021(Math.sin(angle)));
        class_243 perpendicular = side.method_1021(-Math.sin(angle)).method_1019(rear.method_1021(Math.cos(angle)));
        double apparentRadius = effect.radius(delta);
        // The ease inputs below are age offsets over durations: pull runs from 0 at age 180 to 1
        // at 230, recall from 270 to 295, cameraRecall from 308 to 332, so charge framing, return
        // to the caster and the wide space view follow one another.
        double pull = SupernovaPresentation.ease((effect.age(delta) - 180F) / 50F);
        class_243 chargeFocus = effect.anchor.method_1031(0D, 1.60D, 0D)
                .method_35590(effect.centre(delta), 0.56D + 0.36D * pull);
        // Starts behind and above the anchor at distances scaled by the apparent radius, then
        // moves by pull toward a wider placement around the centre.
        class_243 chargeCamera = effect.anchor
                .method_1020(direction.method_1021(6D + apparentRadius * 2.85D))
                .method_1019(perpendicular.method_1021(3D + apparentRadius * 0.56D))
                .method_1031(0D, 3.0D + apparentRadius * 0.65D, 0D)
                .method_35590(effect.centre(delta)
                        .method_1020(direction.method_1021(apparentRadius * 3.10D + 20D))
                        .method_1019(perpendicular.method_1021(apparentRadius * 0.65D + 8D))
                        .method_1031(0D, apparentRadius * 0.50D + 8D, 0D), pull);
        double recall = SupernovaPresentation.ease((effect.age(delta) - 270F) / 25F);
        class_243 casterCamera = effect.anchor.method_1020(side.method_1021(7.5D))
                .method_1019(rear.method_1021(4.5D))
                .method_1031(0D, 3.6D, 0D);
        chargeCamera = chargeCamera.method_35590(casterCamera, recall);
        chargeFocus = chargeFocus.method_35590(effect.anchor.method_1031(0D, 1.8D, 0D), recall);

        double cameraRecall = SupernovaPresentation.ease((effect.age(delta) - 308F) / 24F);
        // Height of the centre above the anchor, at least 3, so low or small spheres still get a
        // raised wide shot.
        double casterHeight = Math.max(3D, effect.centre(delta).field_1351 - effect.anchor.field_1351);
        double visibleHeight = casterHeight + apparentRadius;
        class_243 fullSpaceFocus = effect.anchor.method_1031(0D, Math.max(2D, visibleHeight * 0.5D), 0D)
                .method_35590(effect.centre(delta), 0.12D);
        class_243 fullSpacePosition = effect.anchor
                .method_1020(side.method_1021(18D + apparentRadius * 2.4D + casterHeight * 0.7D))
                .method_1019(rear.method_1021(8D + apparentRadius * 0.72D))
                .method_1031(0D, 6D + casterHeight * 0.28D, 0D);
        // The wide space shot applies only while charging; phase 2+ frames take the impact path
        // below.
        if (effect.phase <= 1) {
            chargeCamera = chargeCamera.method_35590(fullSpacePosition, cameraRecall);
            chargeFocus = chargeFocus.method_35590(fullSpaceFocus, cameraRecall);
        }
        class_243 position;
        class_243 focus;
        if (effect.phase == 0) {
            position = chargeCamera;
            focus = chargeFocus;
        } else {
            if (effect.phase == 1) {
                // Phase 1 travels from the charge camera to a point offset from the centre by the
                // sphere radius; the input runs from 0 at age 360 to 1 at 382.
                double t = SupernovaPresentation.ease((effect.age(delta) - 360F) / 22F);
                class_243 travelStart = chargeCamera;
                class_243 travelEnd = effect.centre(delta)
                        .method_1020(side.method_1021(effect.sphereRadius * 2.80D + 14D))
                        .method_1019(rear.method_1021(effect.sphereRadius + 8D))
                        .method_1031(0D, effect.sphereRadius + 8D, 0D);
                position = travelStart.method_35590(travelEnd, t);
                focus = effect.centre(delta);
            } else {
                // Latched once, from the last smoothed camera or the charge camera if none, so the
                // impact move does not restart each frame.
                if (impactStart == null) {
                    impactStart = previous == null ? chargeCamera : previous;
                }
                // The move to the impact orbit spans 34 impact-age units; from impact age 270 to
                // 320 it settles to a lower, closer spot looking 4 below the contact.
                double t = SupernovaPresentation.ease(effect.impactAge(delta) / 34F);
                double severeScale = SupernovaClientScope.localExtent(effect.terrainRadius);
                // Orbit distance is at least 35, otherwise 1.1 times the local extent, e.g. extent
                // 100 gives 110.
                double orbit = Math.max(35D, severeScale * 1.10D);
                class_243 impactPosition = effect.contact.method_1020(side.method_1021(orbit))
                        .method_1019(rear.method_1021(orbit * 0.45D))
                        .method_1031(0D, Math.max(25D, severeScale * 0.85D), 0D);
                position = impactStart.method_35590(impactPosition, t);
                focus = effect.contact.method_1031(0D, 5D, 0D);
                double settled = SupernovaPresentation.ease((effect.impactAge(delta) - 270F) / 50F);
                class_243 settledFocus = effect.contact.method_1031(0D, -4D, 0D);
                class_243 settledAdjacent = effect.contact
                        .method_1020(side.method_1021(orbit * 0.80D))
                        .method_1019(rear.method_1021(orbit * 0.48D))
                        .method_1031(0D, Math.max(16D, severeScale * 0.45D), 0D);
                focus = focus.method_35590(settledFocus, settled);
                position = position.method_35590(settledAdjacent, settled);
            }
        }

        // First terrain pass on the raw target: lift above ground, then trace from the sphere
        // centre; a hit not right at the centre (method_1025 above 4) pulls the camera to the hit
        // point plus 0.8 back toward the centre.
        position = SpiritBombCamera.aboveGround(client, position);
        class_243 sphereCentre = effect.phase < 2
                ? effect.anchor.method_1031(0D, 1.60D, 0D)
                : effect.contact.method_1031(0D, Math.max(3D, effect.sphereRadius * 0.60D), 0D);
        class_3965 sphereHit = client.field_1687.method_17742(new class_3959(
                sphereCentre, position, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, client.field_1724));
        if (sphereHit.method_17783() != class_239.class_240.field_1333
                && sphereHit.method_17784().method_1025(sphereCentre) > 4D) {
            class_243 inward = sphereCentre.method_1020(position).method_1029().method_1021(0.80D);
            position = sphereHit.method_17784().method_1019(inward);
        }
        // Rises over the first 8 age units and falls with the return weight; at 0 the result is
        // the vanilla position with a focus 12 times method_5828(delta) beyond it.
        double authored = SupernovaPresentation.ease(effect.age(delta) / 8F)
                * (1D - SupernovaPresentation.returnWeight(effect.impactAge(delta)));
        position = vanilla.method_35590(position, authored);
        class_243 inertialFocus = vanilla.method_1019(client.field_1724.method_5828(delta).method_1021(12D))
                .method_35590(focus, authored);

        long now = System.nanoTime();
        double dt = frameTime == 0L ? 1D : (now - frameTime) / 1_000_000_000D;
        // Frame-rate independent smoothing: at 60 fps dt is about 0.0167, giving 1 - exp(-0.117),
        // about 0.11 per frame; gaps over 0.4 seconds snap to the target.
        double smoothing = dt > 0.4D ? 1D : 1D - Math.exp(-Math.max(0.0001D, dt) * 7D);
        if (previous != null) {
            position = previous.method_35590(position, smoothing);
            inertialFocus = targetPrevious.method_35590(inertialFocus, smoothing);
        }
        // Smoothing can swing the camera through terrain, so the lift and trace repeat on the
        // smoothed position, this time reacting to any hit.
        position = SpiritBombCamera.aboveGround(client, position);
        class_3965 inertialHit = client.field_1687.method_17742(new class_3959(
                sphereCentre, position, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, client.field_1724));
        if (inertialHit.method_17783() != class_239.class_240.field_1333) {
            position = inertialHit.method_17784().method_1019(
                    sphereCentre.method_1020(position).method_1029().method_1021(0.80D));
        }
        if (effect.phase == 1) {
            class_243 centre = effect.centre(delta);
            // The sphere radius padded by 23 percent; dividing by sin 29 degrees (about 0.485)
            // gives the distance at which it spans 29 degrees off the view axis, e.g. radius 10
            // gives 12.3 and about 25.4.
            double sphericalRadius = effect.sphereRadius * 1.23D;
            // Keep the star inside the view frustum with a small safety margin.
            double safeDistance = sphericalRadius / Math.sin(Math.toRadians(29D));
            class_243 rawOffset = position.method_1020(centre);
            // When too close, a spot beside the centre beyond that distance is tried and kept only
            // if the trace from the centre is clear and it is still far enough; otherwise the
            // position stays.
            if (rawOffset.method_1033() < safeDistance) {
                class_243 recovered = centre.method_1020(side.method_1021(safeDistance * 1.15D))
                        .method_1019(rear.method_1021(effect.sphereRadius * 0.65D))
                        .method_1031(0D, effect.sphereRadius * 0.85D, 0D);
                recovered = SpiritBombCamera.aboveGround(client, recovered);
                class_3965 recoveredGround = client.field_1687.method_17742(new class_3959(
                        centre, recovered, class_3959.class_3960.field_17558,
                        class_3959.class_242.field_1348, client.field_1724));
                if (recoveredGround.method_17783() == class_239.class_240.field_1333
                        && recovered.method_1022(centre) >= safeDistance) {
                    position = recovered;
                }
            }
            // Keep some independence, but cap the angular departure so the star
            // cannot leave the view.
            class_243 currentOffset = centre.method_1020(position);
            class_243 desiredOffset = inertialFocus.method_1020(position);
            double desiredDistance = currentOffset.method_1033();
            if (desiredDistance > sphericalRadius && desiredOffset.method_1027() > 1.0E-4D) {
                // desiredDirection here points at the star and currentDirection at the focus;
                // departure is the angle between them.
                class_243 desiredDirection = currentOffset.method_1029();
                class_243 currentDirection = desiredOffset.method_1029();
                double departure = Math.acos(Math.max(-1D,
                        Math.min(1D, currentDirection.method_1026(desiredDirection))));
                // 30 degrees minus the star's angular radius, e.g. radius 12.3 at distance 40
                // gives about 17.9 degrees and a limit near 12.1 degrees.
                double limit = Math.max(0D, Math.toRadians(30D)
                        - Math.asin(sphericalRadius / desiredDistance));
                if (departure > limit + 1.0E-5D) {
                    double sine = Math.sin(departure);
                    // These weights are spherical interpolation, giving the direction exactly
                    // limit away from the star toward the focus; near-opposite or degenerate cases
                    // look straight at the star.
                    class_243 limited = departure > 3.05D || Math.abs(sine) < 1.0E-4D
                            ? desiredDirection
                            : desiredDirection.method_1021(Math.sin(departure - limit) / sine)
                            .method_1019(currentDirection.method_1021(Math.sin(limit) / sine));
                    inertialFocus = position.method_1019(limited.method_1029().method_1021(
                            Math.max(12D, desiredOffset.method_1033())));
                }
            }
        }
        // Stored after every correction so the next frame smooths from what was actually shown.
        previous = position;
        targetPrevious = inertialFocus;
        frameTime = now;
        return CinematicController.lookAt(position, inertialFocus);
    }
}
