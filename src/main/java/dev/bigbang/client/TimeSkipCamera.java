/*
 * Builds the cinematic view for the local Time Skip effect. The camera sits beside a point between
 * the caster's eye and the contact, drifts a little around it, and blends in from and back out to
 * the fallback position over the cast. Static tracked, last, look and stamp carry state between
 * calls; a new effect picks its side again, and later frames smooth toward the new view with a
 * filter keyed to wall-clock time.
 */
package dev.bigbang.client;

import dev.bigbang.TimeSkipMath;

import net.minecraft.class_243;
import net.minecraft.class_310;

/** Presents Time Skip as a broad shot that tightens as the cast progresses. */
public final class TimeSkipCamera {
    public static boolean active() { return TimeSkipClient.local() != null; }
    public static void clear() { tracked = null; look = null; last = null; stamp = 0L; }
    private static TimeSkipClient.Effect tracked;
    private static class_243 last, look;
    private static long stamp;
    private static double sign = 1.0;

    public static CinematicController.View view(class_243 fallbackPosition, float delta) {
        var effect = TimeSkipClient.local();
        class_310 mc = class_310.method_1551();
        var player = mc.field_1724;
        if (effect == null || player == null) return null;
        // The tightening input runs from 0 at age 18 to 1 at age 42.
        double age = effect.age(delta), close = TimeSkipMath.smooth((age - 18.0) / 24.0);
        class_243 side = TimeSkipMath.side(effect.aim), forward = TimeSkipMath.horizontal(effect.aim);
        // The framed point moves from 0.58 to 0.92 of the way from the eye to the contact as the
        // shot tightens.
        class_243 eye = effect.anchor.method_1031(0, 1.2, 0), contact = eye.method_35590(effect.contact, .58 + .34 * close);
        double distance = eye.method_1022(effect.contact);
        // Distance 20 gives established 16, easing to 7.6 when fully tight; distance 2 gives 6.1,
        // which stays put because it is already under 7.6.
        double established = 5.0 + Math.min(14.0, distance * .55), wide = established
                + (Math.min(established, 7.6) - established) * close;
        // The side is chosen only for a newly seen effect, from where establish placed the camera
        // relative to the contact.
        if (tracked != effect) {
            class_243 wanted = contact.method_1019(side.method_1021(wide)).method_1020(forward.method_1021(3.0)).method_1031(0, 2.6, 0);
            class_243 choice = SpiritBombCamera.establish(mc, eye, wanted);
            sign = choice.method_1020(contact).method_1026(side) >= 0 ? 1.0 : -1.0;
        }
        double orbit = TimeSkipMath.smooth(age / 100.0) * .30;
        class_243 desired = contact.method_1019(side.method_1021(sign * wide * Math.cos(orbit)))
                .method_1020(forward.method_1021(3.0 + wide * Math.sin(orbit)))
                .method_1031(0, 2.8 - 1.0 * close, 0);
        desired = SpiritBombCamera.aboveGround(mc, desired);
        // Input to the blend in rises over ages 0 to 17; input to the blend out runs from age 114
        // to 140.
        double gameplay = TimeSkipMath.smooth(age / 17.0) * (1.0 - TimeSkipMath.smooth((age - 140.0 + 26.0) / 26.0));
        class_243 position = fallbackPosition.method_35590(desired, gameplay);
        class_243 target = player.method_33571().method_1019(player.method_5828(delta).method_1021(6.0)).method_35590(contact, gameplay);
        long now = System.nanoTime(); if (tracked == effect && last != null) {
            // The frame time is clamped to 0.001–0.075 s, giving alpha = 1 − exp(−8·dt); at 60 fps
            // that is about 0.125, and at the 0.075 cap about 0.45.
            double alpha = 1 - Math.exp(-Math.max(.001, Math.min(.075, (now - stamp) / 1e9)) * 8.0);
            position = last.method_35590(position, alpha); target = look.method_35590(target, alpha);
        } tracked = effect; last = position; look = target; stamp = now;
        return CinematicController.lookAt(position, target);
    }
}
