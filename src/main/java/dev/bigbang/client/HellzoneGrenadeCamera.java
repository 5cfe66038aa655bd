/*
 * Computes the camera view for the local player's Hellzone Grenade effect. The eye orbits on a
 * widening arc around a point that slides from the launch origin toward the contact point, and it
 * is blended in and out of the normal camera position. On the first frame of a new effect, the
 * underground check and the orbit side are fixed in static state. Eye and focus are then eased
 * toward their targets frame by frame, using real elapsed time. `clear` resets this state so the
 * next effect starts without easing.
 */
package dev.bigbang.client;

import dev.bigbang.HellzoneGrenadeMath;

import net.minecraft.class_243;
import net.minecraft.class_310;

public final class HellzoneGrenadeCamera {
    private static class_243 previous;
    private static class_243 look;
    private static long stamp;
    private static HellzoneGrenadeClient.Effect tracked;
    /**
     * Sign of the orbit side: 1 or -1.
     */
    private static double handed = 1;
    private static boolean interior;

    public static boolean active() {
        return HellzoneGrenadeClient.local() != null;
    }

    public static void clear() {
        previous = look = null;
        stamp = 0L;
        tracked = null;
        interior = false;
    }

    public static CinematicController.View view(class_243 vanillaPosition, float delta) {
        HellzoneGrenadeClient.Effect effect = HellzoneGrenadeClient.local();
        class_310 mc = class_310.method_1551();
        if (effect == null || mc.field_1724 == null) return null;
        double age = effect.age(delta);
        double progress = HellzoneGrenadeMath.smooth((age - 30) / 105);
        class_243 origin = effect.origin.method_1031(0, -.4, 0);
        class_243 toward = new class_243(effect.aim.field_1352, 0, effect.aim.field_1350).method_1029();
        if (toward.method_1027() < .01) toward = new class_243(0, 0, 1);
        class_243 side = HellzoneGrenadeMath.side(toward);
        // Per-effect setup. The camera orbits on whichever side the visibility probe, 6 blocks
        // sideways and 3 back, ended up on.
        if (tracked != effect) {
            interior = CinematicVisibility.underground(mc);
            class_243 probe = origin.method_1019(side.method_1021(6)).method_1020(toward.method_1021(3)).method_1031(0, 2, 0);
            class_243 visible = SpiritBombCamera.establish(mc, origin, probe);
            handed = visible.method_1020(origin).method_1026(side) >= 0 ? 1 : -1;
        }
        // Blends from the long-range orbit to the close one between ages 132 and 180.
        double terminal = HellzoneGrenadeMath.smooth((age - 132) / 48);
        double pull = .52 * progress + .1 * terminal;
        // The orbit centre moves up to 0.62 of the way toward a point 1.9 blocks above the
        // contact, which drops to 1.35 at the end.
        class_243 target = origin.method_35590(effect.contact.method_1031(0, 1.9 - terminal * .55, 0), pull);
        double initialDistance = origin.method_1022(effect.contact);
        double longRange = 6 + progress * (8 + initialDistance * .38);
        // The close radius is at least 14 but never beyond the long radius.
        double closeRange = Math.min(longRange, Math.max(14, 6 + initialDistance * .85));
        double radius = longRange * (1 - terminal) + closeRange * terminal;
        double arc = handed * (.28 + progress * .7);
        class_243 arcPos = target.method_1019(side.method_1021(handed * radius * Math.cos(arc))).method_1020(toward.method_1021(radius * Math.sin(Math.abs(arc))));
        class_243 high = arcPos.method_1031(0, 2.4 + progress * 7 - terminal * 3.9, 0);
        // When underground, the eye is kept at most 1 block above the origin, so it does not rise
        // into the ceiling.
        if (interior) high = new class_243(high.field_1352, Math.min(origin.field_1351 + 1, high.field_1351), high.field_1350);
        else high = SpiritBombCamera.aboveGround(mc, high);
        // Control over the camera ramps in over the first 18 ticks and hands back to the normal
        // view between ages 203 and 226.
        double authority = HellzoneGrenadeMath.smooth(age / 18) * (1 - HellzoneGrenadeMath.smooth((age - 226 + 23) / 23));
        class_243 eye = vanillaPosition.method_35590(high, authority);
        class_243 focus = mc.field_1724.method_33571().method_1019(mc.field_1724.method_5828(delta).method_1021(6)).method_35590(target, authority);
        long current = System.nanoTime();
        if (tracked == effect && previous != null) {
            // Frame time in seconds, clamped to 0.001..0.075. At 60 fps, dt is about 0.0167, so
            // each frame moves about 12% of the way to the target.
            double dt = Math.max(.001, Math.min(.075, (current - stamp) / 1_000_000_000.));
            double smooth = 1 - Math.exp(-dt * 7.5);
            eye = previous.method_35590(eye, smooth);
            focus = look.method_35590(focus, smooth);
        }
        // Stored so the next frame eases from here. A changed effect skips easing once.
        previous = eye;
        look = focus;
        stamp = current;
        tracked = effect;
        return CinematicController.lookAt(eye, focus);
    }
}
