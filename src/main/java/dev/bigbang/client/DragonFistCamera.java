/*
 * Builds a cinematic camera view for the local player's DragonFist effect, or returns null when
 * there is none. The view blends from the given normal camera position to a wide shot beside the
 * caster, which pulls back and rises as the reveal grows. The look point blends from a spot ahead
 * of the player to a focus between the caster and the contact point. Static fields carry the last
 * position, look target, time stamp, side choice and effect between frames. clear resets them, and
 * each call eases toward the new pose by real elapsed time.
 */
package dev.bigbang.client;

import dev.bigbang.DragonFistMath;

import net.minecraft.class_243;
import net.minecraft.class_310;

public final class DragonFistCamera {
    private static class_243 previous;
    private static class_243 target;
    private static long stamp;
    /**
     * Sign, +1 or -1, for the side of the caster the wide shot sits on; chosen once per effect.
     */
    private static double sideChoice = 1.0;
    private static DragonFistClient.Effect effect;

    public static boolean active() {
        return DragonFistClient.local() != null;
    }

    public static void clear() {
        previous = target = null;
        stamp = 0;
        effect = null;
    }

    public static CinematicController.View view(final class_243 normal, final float delta) {
        DragonFistClient.Effect current = DragonFistClient.local();
        class_310 client = class_310.method_1551();
        if (current == null || client.field_1724 == null) return null;

        final double age = current.age(delta);
        // The reveal argument is 0 at age 32 and 1 at age 84.
        final double reveal = DragonFistMath.smooth((age - 32.0) / 52.0);
        final class_243 caster = current.origin.method_1031(0, -0.4, 0);
        final class_243 side = DragonFistMath.side(current.aim);
        final class_243 focus = caster.method_35590(current.contact, 0.44 * reveal);
        // Pick the side of the caster once per effect, based on where the established shot lands.
        if (effect != current) {
            final class_243 first = caster.method_1019(side.method_1021(7.0)).method_1020(current.aim.method_1021(3.0)).method_1031(0, 3.0, 0);
            final class_243 established = SpiritBombCamera.establish(client, caster, first);
            // +1 when the established shot lies along the positive side direction from the caster,
            // otherwise -1.
            sideChoice = established.method_1020(caster).method_1026(side) >= 0 ? 1.0 : -1.0;
        }
        class_243 wide = focus.method_1019(side.method_1021(sideChoice * (7.0 + caster.method_1022(current.contact) * 0.65 * reveal)))
                .method_1020(current.aim.method_1021(3.0 + reveal * 6.0)).method_1031(0, 3.0 + reveal * 5.0, 0);
        wide = SpiritBombCamera.aboveGround(client, wide);

        long now = System.nanoTime();
        double dt = (now - stamp) / 1_000_000_000.0;
        // The rising term's argument reaches 1 at age 18. The falling term's argument goes from 0
        // at age 132 to 1 at age 154.
        double blend = DragonFistMath.smooth(age / 18.0) * (1.0 - DragonFistMath.smooth((age - 154.0 + 22.0) / 22.0));
        class_243 position = normal.method_35590(wide, blend);
        class_243 look = client.field_1724.method_33571().method_1019(client.field_1724.method_5828(delta).method_1021(7.0)).method_35590(focus, blend);
        if (effect == current && previous != null) {
            // dt is clamped to 0.001–0.075 s; at 60 frames per second eased is about 0.125, and at
            // the cap about 0.45. Easing is skipped on an effect's first frame, so the large dt
            // after clear() sets stamp to 0 never applies.
            double eased = 1.0 - Math.exp(-Math.max(0.001, Math.min(0.075, dt)) * 8.0);
            position = previous.method_35590(position, eased);
            look = target.method_35590(look, eased);
        }
        effect = current;
        previous = position;
        target = look;
        stamp = now;
        return CinematicController.lookAt(position, look);
    }
}
