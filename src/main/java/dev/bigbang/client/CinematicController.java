/*
 * Decides, each frame, where the client camera sits and where it looks while the local player's
 * abilities play out. view() asks each ability camera in a fixed priority order and returns the
 * first non-null View. When none claims the frame, it follows the local player's Big Bang charge
 * or fired shot, and when those end it glides back to the vanilla camera over 12 units of world
 * time. The static fields carry this between frames: lastView and lastLensBlend are the start
 * point of that glide, and suppressed (set by skip(), cleared by charging() or clear()) silences
 * ability cameras until the next charge.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.CinematicTimeline;

import java.util.UUID;

import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;

public final class CinematicController {
    /**
     * Set only by the supernova, black hole, disc and fired-shot branches of view(); every other
     * branch leaves NONE.
     */
    public enum Cutaway {
        NONE,
        BIG_BANG,
        DISC,
        BLACK_HOLE,
        SUPERNOVA
    }

    /**
     * The local player's fired blast being followed; it counts as firing while its age stays below
     * 285.
     */
    private static ClientBlast shot;
    private static View lastView;
    /**
     * World time at which the glide back to vanilla began, or -1 when no glide runs; every
     * override branch resets it to -1.
     */
    private static long returnStarted = -1L;
    private static boolean suppressed;
    /**
     * Lens blend of the latest override frame, and the copy taken from it when the glide starts so
     * lensBlend() can fade it to zero.
     */
    private static double lastLensBlend = 1, returnLensStart = 1;
    private static Cutaway cutaway = Cutaway.NONE;

    /**
     * Returns NONE once active() is false, so a stale value from the last view() call is not seen
     * after the camera lets go.
     */
    public static Cutaway cutaway() {
        return active() ? cutaway : Cutaway.NONE;
    }

    public record View(class_243 position, float yaw, float pitch) {}

    /**
     * Only the local player's own blasts are followed, and not while skipped; a new shot also
     * cancels a glide in progress.
     */
    public static void fired(ClientBlast blast) {
        var client = class_310.method_1551();
        if (!suppressed && client.field_1724 != null && client.field_1724.method_5667().equals(blast.owner)) {
            shot = blast;
            returnStarted = -1L;
        }
    }

    /**
     * A new charge by the local player lifts a skip and drops the old shot, so the next fired() is
     * followed again.
     */
    public static void charging(UUID owner) {
        var client = class_310.method_1551();
        if (client.field_1724 != null && client.field_1724.method_5667().equals(owner)) {
            suppressed = false;
            shot = null;
        }
    }

    public static void skip() {
        suppressed = true;
        shot = null;
    }

    public static boolean permits(UUID owner) {
        var client = class_310.method_1551();
        return !suppressed && BigBangMod.CONFIG.cinematicCamera && client.field_1687 != null && client.field_1724 != null
                && client.field_1724.method_5667().equals(owner) && client.field_1724.method_5805() && !client.field_1724.method_7325();
    }

    /**
     * Resets all shared state and each ability camera listed here, so the next view() starts from
     * vanilla with no glide; view() calls it whenever the player checks fail.
     */
    public static void clear() {
        cutaway = Cutaway.NONE;
        shot = null;
        lastView = null;
        returnStarted = -1L;
        suppressed = false;
        returnLensStart = lastLensBlend = 1;
        ArcaneCamera.clear();
        PrecisionCamera.clear();
        StardustBreakerCamera.clear();
        TimeSkipCamera.clear();
        HellzoneGrenadeCamera.clear();
        SpiritBombCamera.clear();
        DeathBeamCamera.clear();
        DragonFistCamera.clear();
        FinalExplosionCamera.clear();
        SuperGhostCamera.clear();
        SupernovaCamera.clear();
    }

    /**
     * Past the player checks, a skip hides every ability and charge, but a shot younger than 285
     * or a running glide still keeps the camera active.
     */
    public static boolean active() {
        var client = class_310.method_1551();
        if (!BigBangMod.CONFIG.cinematicCamera || client.field_1724 == null || client.field_1687 == null || client.field_1724.method_7325()
                || !client.field_1724.method_5805()) {
            return false;
        }
        return !suppressed && (SupernovaCamera.active() || ArcaneCamera.active() || PrecisionCamera.active()
                || StardustBreakerCamera.active() || TimeSkipCamera.active() || HellzoneGrenadeCamera.active()
                || DragonFistCamera.active() || FinalExplosionCamera.active() || SuperGhostCamera.active()
                || PrettyBlackHoleClient.active() || DiscCamera.active() || DeathBeamCamera.active()
                || HakaiClient.local() != null || SpiritBombClient.active()
                || BigBangClient.CHARGES.containsKey(client.field_1724.method_5667())) || (shot != null && age(0) < 285)
                || returnStarted >= 0;
    }

    public static ClientBlast shot() {
        return shot;
    }

    /**
     * Priority mirrors view(): supernova, then the arcane and precision lenses, then the glide,
     * which fades returnLensStart to zero over the same 12-unit ramp; any other active frame gets
     * 1.
     */
    public static double lensBlend(float delta) {
        var client = class_310.method_1551();
        if (!active()) {
            return 0;
        }
        if (!suppressed && SupernovaCamera.active()) {
            return SupernovaCamera.lensBlend(delta);
        }
        if (!suppressed && ArcaneClient.local() != null) {
            return ArcaneCamera.lensBlend(delta);
        }
        if (!suppressed && PrecisionClient.local() != null) {
            return PrecisionCamera.lensBlend(delta);
        }
        if (returnStarted >= 0 && client.field_1687 != null) {
            return returnLensStart * (1 - CinematicTimeline.smooth((client.field_1687.method_8510() - returnStarted + delta) / 12f));
        }
        return 1;
    }

    /**
     * -1 when there is no shot or no world.
     */
    public static float age(float delta) {
        var client = class_310.method_1551();
        return shot == null || client.field_1687 == null ? -1 : shot.age(client.field_1687.method_8510(), delta);
    }

    public static View view(class_243 vanilla, float vanillaYaw, float vanillaPitch, float delta) {
        // Cleared every frame so that only the branch that returns a view can set it.
        cutaway = Cutaway.NONE;
        var client = class_310.method_1551();
        if (!BigBangMod.CONFIG.cinematicCamera || client.field_1724 == null || client.field_1687 == null || client.field_1724.method_7325() || !client.field_1724.method_5805()) {
            clear();
            return null;
        }
        var player = client.field_1724;
        // A skip bypasses every ability camera and the charge, leaving only a fired shot or the
        // glide.
        if (!suppressed) {
            var supernova = SupernovaCamera.view(vanilla, delta);
            if (supernova != null) {
                // The supernova counts as a cutaway only while its space view has weight.
                cutaway = SupernovaCamera.spaceWeight(delta) > 0 ? Cutaway.SUPERNOVA : Cutaway.NONE;
                lastLensBlend = SupernovaCamera.lensBlend(delta);
                lastView = supernova;
                returnStarted = -1;
                return supernova;
            }
            // The first legendary camera to return a view wins, so reordering this chain changes
            // which ability owns the screen when several run at once.
            View legendary = ArcaneCamera.view(vanilla, delta);
            legendary = legendary == null ? PrecisionCamera.view(vanilla, delta) : legendary;
            legendary = legendary == null ? StardustBreakerCamera.view(vanilla, delta) : legendary;
            legendary = legendary == null ? TimeSkipCamera.view(vanilla, delta) : legendary;
            legendary = legendary == null ? HellzoneGrenadeCamera.view(vanilla, delta) : legendary;
            legendary = legendary == null ? DragonFistCamera.view(vanilla, delta) : legendary;
            legendary = legendary == null ? FinalExplosionCamera.view(vanilla, delta) : legendary;
            legendary = legendary == null ? SuperGhostCamera.view(vanilla, delta) : legendary;
            if (legendary != null) {
                // Only the arcane and precision cameras carry their own lens blend; the other
                // legendary cameras record 1.
                lastLensBlend = ArcaneClient.local() != null ? ArcaneCamera.lensBlend(delta) : PrecisionClient.local() != null ? PrecisionCamera.lensBlend(delta) : 1;
                lastView = legendary; returnStarted = -1; return legendary;
            }
            View blackHole = PrettyBlackHoleCamera.view(vanilla, delta);
            if (blackHole != null) {
                cutaway = Cutaway.BLACK_HOLE; lastLensBlend = 1; lastView = blackHole; returnStarted = -1; return blackHole;
            }
            View disc = DiscCamera.view(vanilla, delta);
            if (disc != null) {
                cutaway = Cutaway.DISC; lastLensBlend = 1; lastView = disc; returnStarted = -1; return disc;
            }
            View death = DeathBeamCamera.view(vanilla, delta);
            if (death != null) {
                lastLensBlend = 1; lastView = death; returnStarted = -1; return death;
            }
            View hakai = HakaiCamera.view(vanilla, delta);
            if (hakai != null) {
                lastLensBlend = 1; lastView = hakai; returnStarted = -1; return hakai;
            }
            View spirit = SpiritBombCamera.view(vanilla, delta);
            if (spirit != null) {
                lastLensBlend = 1; lastView = spirit; returnStarted = -1; return spirit;
            }
        }
        var charge = suppressed ? null : BigBangClient.CHARGES.get(player.method_5667());
        var eye = player.method_5836(delta);
        var aim = player.method_5828(delta);
        float age = age(delta);
        boolean firing = shot != null && age < 285;
        // Nothing left to follow: with no earlier override the vanilla camera is used, otherwise
        // the last override glides back to it.
        if (charge == null && !firing) {
            if (lastView == null) {
                shot = null;
                return null;
            }
            if (returnStarted < 0) {
                // The glide starts on the first frame without an override and captures the lens
                // blend from that moment.
                returnStarted = client.field_1687.method_8510();
                returnLensStart = lastLensBlend;
            }
            // At progress 1 the glide is done and all follow state is dropped, so the next frame
            // returns null.
            float progress = CinematicTimeline.smooth((client.field_1687.method_8510() - returnStarted + delta) / 12f);
            if (progress >= 1) {
                shot = null;
                lastView = null;
                returnStarted = -1;
                return null;
            }
            // Yaw moves along the wrapped difference, so going from 170 to -170 turns 20 degrees
            // rather than 340.
            return new View(lastView.position().method_35590(vanilla, progress),
                    lastView.yaw() + class_3532.method_15393(vanillaYaw - lastView.yaw()) * progress,
                    lastView.pitch() + (vanillaPitch - lastView.pitch()) * progress);
        }
        if (firing) {
            cutaway = Cutaway.BIG_BANG;
        }
        returnStarted = -1;
        // A fired shot is framed along its own direction, a charge along the player's aim.
        var axis = firing ? shot.direction : aim;
        // If the axis points almost straight up or down its flattened length is near zero, so the
        // player's yaw gives the direction instead.
        var horizontal = new class_243(axis.field_1352, 0, axis.field_1350).method_1029();
        if (horizontal.method_1027() < 0.01) {
            horizontal = class_243.method_1030(0, player.method_36454());
        }
        // Horizontal perpendicular of the axis, (-z, 0, x), used as the sideways direction for the
        // offsets below.
        var right = new class_243(-axis.field_1350, 0, axis.field_1352).method_1029();
        if (right.method_1027() < 0.01) {
            right = new class_243(1, 0, 0);
        }
        float blend;
        class_243 desired;
        class_243 target;
        if (charge != null) {
            // progress spans the whole charge while blend ramps in over the first 15 units, so the
            // camera reaches its orbit early and keeps moving afterwards.
            float progress = CinematicTimeline.smooth((client.field_1687.method_8510() - charge.started() + delta) / charge.duration());
            blend = CinematicTimeline.smooth((client.field_1687.method_8510() - charge.started() + delta) / 15f);
            // The camera swings from 0.22 to 0.90 radians around the player and pulls back
            // geometrically from 4 to 13 (about 7.2 halfway, the square root of 52). It shifts
            // sideways by 2.8 plus up to 2.4 more at mid-charge and rises from 1.5 to 4.1.
            double arc = Math.sin(progress * Math.PI) * 2.4;
            double turn = 0.22 + progress * 0.68;
            var turnedBack = horizontal.method_1021(Math.cos(turn)).method_1019(right.method_1021(Math.sin(turn)));
            var turnedSide = horizontal.method_1021(-Math.sin(turn)).method_1019(right.method_1021(Math.cos(turn)));
            desired = eye.method_1020(turnedBack.method_1021(Math.exp(Math.log(4) + (Math.log(13) - Math.log(4)) * progress)))
                    .method_1019(turnedSide.method_1021(2.8 + arc)).method_1031(0, 1.5 + progress * 2.6, 0);
            target = eye.method_1019(aim.method_1021(0.9));
        } else {
            // Over the first 75 of age the camera moves to a point 55 behind the origin, 39 to the
            // side and 30 up.
            float progress = CinematicTimeline.smooth(age / 75f);
            // Glide from the release position out to a wide, raised overview of the blast.
            var releaseBack = horizontal.method_1021(Math.cos(0.9)).method_1019(right.method_1021(Math.sin(0.9)));
            var releaseStart = shot.origin.method_1020(axis.method_1021(1.8)).method_1020(releaseBack.method_1021(13)).method_1019(
                    horizontal.method_1021(-Math.sin(0.9)).method_1019(right.method_1021(Math.cos(0.9))).method_1021(2.8)
            ).method_1031(0, 4.1, 0);
            var wide = shot.origin.method_1020(horizontal.method_1021(55))
                    .method_1019(right.method_1021(39)).method_1031(0, 30, 0);
            desired = releaseStart.method_35590(wide, progress);
            // The look target runs ahead along the axis at 2 per unit of age, capped at 35% of the
            // range; with range 100 the cap of 35 is reached at age 17.5.
            target = shot.origin.method_1019(axis.method_1021(Math.min(shot.range * 0.35, age * 2)));
            // As returnProgress rises, blend falls and the shot camera hands back to vanilla.
            blend = 1 - CinematicTimeline.returnProgress(age);
        }
        // A ray from the eye to the desired point; on a hit the camera sits 0.45 short of the hit,
        // toward the eye, instead of inside the block.
        var collision = client.field_1687.method_17742(new class_3959(eye, desired, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, player));
        if (collision.method_17783() != class_239.class_240.field_1333) {
            desired = collision.method_17784().method_1019(eye.method_1020(desired).method_1029().method_1021(0.45));
        }
        // Position and angles are mixed with vanilla by blend, so blend 0 gives exactly the
        // vanilla camera.
        var position = vanilla.method_35590(desired, blend);
        var aimed = lookAt(position, target);
        float yaw = vanillaYaw + class_3532.method_15393(aimed.yaw() - vanillaYaw) * blend;
        float pitch = vanillaPitch + (aimed.pitch() - vanillaPitch) * blend;
        lastLensBlend = 1;
        lastView = new View(position, yaw, pitch);
        return lastView;
    }

    /**
     * Yaw is atan2(z, x) minus 90, so looking along +Z gives 0; pitch is negative when the target
     * is above, reaching -90 straight up.
     */
    static View lookAt(class_243 eye, class_243 target) {
        var d = target.method_1020(eye);
        return new View(eye, (float) (Math.toDegrees(Math.atan2(d.field_1350, d.field_1352)) - 90), (float) -Math.toDegrees(Math.atan2(d.field_1351, Math.sqrt(d.field_1352 * d.field_1352 + d.field_1350 * d.field_1350))));
    }
}
