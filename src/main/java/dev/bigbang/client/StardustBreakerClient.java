/*
 * Keeps the client's copy of each Stardust Breaker effect received from the network and drives its
 * sounds, player pose, movement lock and target dissolve from the effect's age in world ticks. The
 * receivers create, update, confirm and remove Effect entries on the client thread. tick prunes
 * stale entries, follows the target until launch, and fires the throw and impact sounds at ages 60
 * and 92. Rendering and model code reads the shared EFFECTS map through casting, local, locked,
 * pose, effect and hidden, while clear resets everything along with the camera and material state.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.BlastSounds;
import dev.bigbang.PresentationLedger;
import dev.bigbang.StardustBreakerManager;
import dev.bigbang.StardustBreakerMath;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class StardustBreakerClient {
    /**
     * Keyed by effect id; insertion order makes casting and effect return the oldest matching
     * entry.
     */
    public static final Map<UUID, Effect> EFFECTS = new LinkedHashMap<>();
    /**
     * A start packet is stored only when LEDGER.accept returns true for its owner, id and start
     * tick.
     */
    private static final PresentationLedger LEDGER = new PresentationLedger();
    /**
     * Every sound started by play, so clear can stop them and tick can drop the finished ones.
     */
    private static final List<Sound> SOUNDS = new ArrayList<>();

    /**
     * Snapshot of one cast; final fields come from the start packet, and the rest change with
     * later packets and ticks.
     */
    public static final class Effect {
        public final UUID id;
        public final UUID owner;
        public final UUID targetUuid;
        public final long started;
        public final int target;
        public final float width;
        public final float height;
        public final boolean right;
        public final class_243 eye;
        public final class_243 origin;
        public final class_243 aim;
        /**
         * Follows the target each tick before age 60 and is replaced by update packets.
         */
        public class_243 contact;
        public boolean launched;
        public boolean impacted;
        public boolean lethal;
        public boolean confirmed;
        /**
         * base and the three axes are overwritten by prepare from the target's model matrix.
         */
        public final Vector3f base = new Vector3f();
        public final Vector3f up = new Vector3f(0, 1, 0);
        public final Vector3f rightAxis = new Vector3f(1, 0, 0);
        public final Vector3f forward = new Vector3f(0, 0, 1);

        public Effect(
                UUID id,
                UUID owner,
                long start,
                int target,
                UUID targetUuid,
                float width,
                float height,
                boolean right,
                class_243 eye,
                class_243 origin,
                class_243 aim,
                class_243 contact,
                boolean struck,
                boolean lethal
        ) {
            this.id = id;
            this.owner = owner;
            this.started = start;
            this.target = target;
            this.targetUuid = targetUuid;
            this.width = width;
            this.height = height;
            this.right = right;
            this.eye = eye;
            this.origin = origin;
            this.aim = aim;
            this.contact = contact;
            this.confirmed = struck;
            this.lethal = lethal;
        }

        /**
         * Ticks since start plus the partial tick; with no world it returns 177, which is past the
         * 176 start cutoff, the 108 pose cutoff and the 156 sound end.
         */
        public float age(float delta) {
            class_638 world = class_310.method_1551().field_1687;
            return world == null ? 177F : world.method_8510() - started + delta;
        }

        /**
         * Zero until the server confirms a lethal hit.
         */
        public float progress(float delta) {
            return confirmed && lethal
                    ? (float) StardustBreakerMath.dissolve(age(delta))
                    : 0F;
        }

        /**
         * Undoes the lift to 0.55 of the height applied in tick, which gives the target's base
         * when contact came from tracking.
         */
        public class_243 position() {
            return contact.method_1031(0D, -height * 0.55D, 0D);
        }
    }

    /**
     * Reads three doubles in order; the sender must write eye, origin, aim and contact the same
     * way.
     */
    private static class_243 vec(class_2540 buf) {
        return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static void initialize() {
        CoreShaderRegistrationCallback.EVENT.register(
                context -> context.register(
                        BigBangMod.id("stardust_orb"),
                        class_290.field_20887,
                        shader -> StardustBreakerRenderer.shader = shader
                )
        );
        CoreShaderRegistrationCallback.EVENT.register(
                context -> context.register(
                        BigBangMod.id("stardust_dissolve"),
                        class_290.field_1580,
                        shader -> StardustBreakerMaterial.shader = shader
                )
        );
        WorldRenderEvents.LAST.register(StardustBreakerRenderer::render);
        ClientPlayNetworking.registerGlobalReceiver(
                StardustBreakerManager.START,
                (mc, handler, buf, sender) -> {
                    // Fields are read from the buffer here, before execute, in exactly the order
                    // they are written; everything after that runs on the client thread.
                    Effect e = new Effect(
                            buf.method_10790(),
                            buf.method_10790(),
                            buf.readLong(),
                            buf.method_10816(),
                            buf.method_10790(),
                            buf.readFloat(),
                            buf.readFloat(),
                            buf.readBoolean(),
                            vec(buf),
                            vec(buf),
                            vec(buf),
                            vec(buf),
                            buf.readBoolean(),
                            buf.readBoolean()
                    );

                    mc.execute(() -> {
                        // Drops starts that arrive with no world, that are older than 176 ticks,
                        // or that the ledger refuses.
                        if (mc.field_1687 == null
                                || e.age(0.0F) > 176.0F
                                || !LEDGER.accept(e.owner, e.id, e.started, 0)) {
                            return;
                        }

                        EFFECTS.put(e.id, e);
                        CinematicController.charging(e.owner);

                        // The casting player's camera state is reset, so the new effect picks its
                        // side afresh and does not ease from an old pose.
                        if (mc.field_1724 != null
                                && mc.field_1724.method_5667().equals(e.owner)) {
                            StardustBreakerCamera.clear();
                        }

                        // The charge sound plays only for starts received within the first 10
                        // ticks.
                        if (e.age(0.0F) >= 0.0F && e.age(0.0F) < 10.0F) {
                            play(e, BlastSounds.SB_CHARGE, 0, e.origin);
                        }

                        // Marks phases that have already passed, so tick does not replay the throw
                        // or impact sounds for a late start.
                        e.launched = e.age(0.0F) >= 60.0F;
                        e.impacted = e.age(0.0F) >= 92.0F;
                    });
                }
        );

        ClientPlayNetworking.registerGlobalReceiver(
                StardustBreakerManager.UPDATE,
                (mc, handler, buf, sender) -> {
                    UUID id = buf.method_10790();
                    class_243 contact = vec(buf);

                    mc.execute(() -> {
                        Effect e = EFFECTS.get(id);
                        if (e != null) {
                            // Unknown ids are ignored here, as in IMPACT and STOP.
                            e.contact = contact;
                        }
                    });
                }
        );

        ClientPlayNetworking.registerGlobalReceiver(
                StardustBreakerManager.IMPACT,
                (mc, handler, buf, sender) -> {
                    UUID id = buf.method_10790();
                    boolean killed = buf.readBoolean();

                    mc.execute(() -> {
                        Effect e = EFFECTS.get(id);
                        if (e != null) {
                            e.confirmed = true;
                            e.lethal = killed;
                        }
                    });
                }
        );

        ClientPlayNetworking.registerGlobalReceiver(
                StardustBreakerManager.STOP,
                (mc, handler, buf, sender) -> {
                    UUID id = buf.method_10790();
                    mc.execute(() -> EFFECTS.remove(id));
                }
        );
    }

    public static Effect casting(UUID owner) {
        // First effect by this owner in insertion order, or null.
        return EFFECTS.values().stream().filter(e -> e.owner.equals(owner)).findFirst().orElse(null);
    }

    public static Effect local() {
        class_746 player = class_310.method_1551().field_1724;
        return player == null ? null : casting(player.method_5667());
    }

    public static void tick(class_310 mc) {
        if (mc.field_1687 == null) return;

        // Drops effects older than 186 ticks, more than 10 ticks in the future, or whose owner
        // method_18470 cannot find.
        EFFECTS.values().removeIf(effect ->
                effect.age(0F) > 186F
                        || effect.age(0F) < -10F
                        || mc.field_1687.method_18470(effect.owner) == null
        );

        for (Effect e : EFFECTS.values()) {
            float age = e.age(0F);

            if (age < 60F) {
                // Entity ids can be reused, so the UUID is checked before the target is followed;
                // contact sits at 0.55 of the target's height.
                class_1297 target = mc.field_1687.method_8469(e.target);

                if (target != null && target.method_5667().equals(e.targetUuid)) {
                    e.contact = target.method_19538().method_1031(
                            0D,
                            target.method_17682() * 0.55D,
                            0D
                    );
                }
            }

            if (!e.launched && age >= 60F) {
                e.launched = true;

                // Sounds play only if their moment passed recently: the throw within 6 ticks of
                // age 60, the impact within 6 ticks and the tail within 12 ticks of age 92; later
                // arrivals only set the flags.
                if (age < 66F) {
                    play(e, BlastSounds.SB_THROW, 1, e.origin);
                }
            }

            if (!e.impacted && age >= 92F) {
                e.impacted = true;

                if (age < 98F) {
                    play(e, BlastSounds.SB_IMPACT, 2, e.contact);
                }

                if (age < 104F) {
                    play(e, BlastSounds.SB_TAIL, 3, e.contact);
                }
            }
        }

        // Forgets sounds for which method_4793 is true.
        SOUNDS.removeIf(class_1101::method_4793);
        StardustBreakerMaterial.prune();
    }

    public static void clear(class_310 mc) {
        EFFECTS.clear();
        LEDGER.clear();

        // Stops every tracked sound through method_4870 before the list is emptied.
        for (Sound s : SOUNDS) {
            mc.method_1483().method_4870(s);
        }

        SOUNDS.clear();
        StardustBreakerCamera.clear();
        StardustBreakerMaterial.clear();
    }

    public static boolean locked(class_1297 entity) {
        if (entity == null) return false;

        for (Effect e : EFFECTS.values()) {
            // The caster stays locked until age 68; a target for which method_5805 holds, with
            // matching id and UUID, is locked from age 60 to 92.
            if (e.owner.equals(entity.method_5667()) && e.age(0F) < 68F) {
                return true;
            }

            if (entity.method_5805()
                    && e.target == entity.method_5628()
                    && e.targetUuid.equals(entity.method_5667())
                    && e.age(0F) >= 60F
                    && e.age(0F) < 92F) {
                return true;
            }
        }

        return false;
    }

    public static boolean pose(
            class_1657 p,
            class_630 right,
            class_630 left,
            class_630 head,
            class_630 body
    ) {
        Effect e = casting(p.method_5667());
        // The pose applies from the cast until age 108; returning false leaves the model as it is.
        if (e == null || e.age(0F) > 108F) return false;

        float age = e.age(0F);
        // The lift argument reaches 1 at age 25; throwing goes from 0 to 1 between ages 54 and 66,
        // and relax between ages 72 and 102.
        float lift = (float) StardustBreakerMath.smooth(age / 25F);

        float throwing = (float) StardustBreakerMath.smooth(
                (age - 60F + 6F) / 12F
        );

        float relax = (float) StardustBreakerMath.smooth(
                (age - 60F - 12F) / 30F
        );

        // The right flag picks the throwing arm and mirrors the side-dependent angles.
        class_630 lead = e.right ? right : left;
        class_630 support = e.right ? left : right;

        // Fully lifted before the throw, the lead arm sits at -2.85; after the throw with full
        // relax it is at -0.97.
        lead.field_3654 =
                (-0.30F - lift * 2.55F) * (1F - throwing)
                        + (-1.52F + relax * 0.55F) * throwing;

        lead.field_3675 =
                (e.right ? -0.20F : 0.20F) * (1F - throwing)
                        + head.field_3675 * 0.35F;

        lead.field_3674 =
                (e.right ? -0.12F : 0.12F) * (1F - throwing);

        support.field_3654 = -0.15F;
        support.field_3675 = e.right ? 0.12F : -0.12F;
        support.field_3674 = e.right ? 0.12F : -0.12F;

        // The body turns from -0.18 to +0.24, mirrored for the left arm, as the throw plays.
        body.field_3675 =
                (e.right ? -0.18F : 0.18F) * (1F - throwing)
                        + (e.right ? 0.24F : -0.24F) * throwing;

        return true;
    }

    public static Effect effect(class_1297 entity) {
        // Only effects confirmed lethal by IMPACT and at age 92 or later drive a target's
        // dissolve.
        return EFFECTS.values().stream()
                .filter(e ->
                        e.target == entity.method_5628()
                                && e.targetUuid.equals(entity.method_5667())
                                && e.confirmed
                                && e.lethal
                                && e.age(0F) >= 92F
                )
                .findFirst()
                .orElse(null);
    }

    public static boolean hidden(class_1297 entity) {
        Effect e = effect(entity);
        // The target is hidden once dissolve progress reaches 0.995.
        return e != null && e.progress(0F) >= 0.995;
    }

    /**
     * Stores the model matrix origin and the normalised up, right and forward directions into the
     * effect each time this runs; it does nothing when effect returns null.
     */
    public static void prepare(class_1297 entity, class_4587 matrices) {
        Effect e = effect(entity);
        if (e == null) return;

        Matrix4f m = matrices.method_23760().method_23761();
        m.transformPosition(new Vector3f(), e.base);

        m.transformDirection(new Vector3f(0, 1, 0), e.up);
        e.up.normalize();

        m.transformDirection(new Vector3f(1, 0, 0), e.rightAxis);
        e.rightAxis.normalize();

        m.transformDirection(new Vector3f(0, 0, 1), e.forward);
        e.forward.normalize();
    }

    private static void play(Effect e, class_3414 event, int phase, class_243 position) {
        Sound sound = new Sound(e, event, phase, position);
        SOUNDS.add(sound);
        class_310.method_1551().method_1483().method_4873(sound);
    }

    private static final class Sound extends class_1101 {
        final Effect effect;
        final int phase;
        /**
         * Base volume for the phase; only the charge phase changes volume before fading.
         */
        final float gain;
        /**
         * Stays at -1 until fading starts, then counts fading updates.
         */
        int fade = -1;
        float captured;

        Sound(
                Effect e,
                class_3414 event,
                int phase,
                class_243 pos
        ) {
            super(event, class_3419.field_15248, class_5819.method_43047());

            effect = e;
            this.phase = phase;

            // Phases 0 to 3 are the charge, throw, impact and tail sounds, in the order play is
            // called in initialize and tick.
            gain = phase == 0 ? 0.55F
                    : phase == 1 ? 0.62F
                    : phase == 2 ? 0.78F
                    : 0.36F;

            field_5442 = gain;
            field_5446 = false;
            field_5439 = pos.field_1352;
            field_5450 = pos.field_1351;
            field_5449 = pos.field_1350;

            class_746 player = class_310.method_1551().field_1724;

            // For the casting player the position is zeroed and field_18936 and field_5440 are
            // changed, which overrides the coordinates set above.
            if (player != null
                    && player.method_5667().equals(e.owner)) {
                field_18936 = true;
                field_5440 = class_1113.class_1114.field_5478;
                field_5449 = 0D;
                field_5450 = 0D;
                field_5439 = 0D;
            }
        }

        @Override
        public void method_16896() {
            double age = effect.age(0F);

            // The sound ends when its effect has been removed, when the charge sound reaches age
            // 60, or when any sound reaches age 156.
            boolean ending =
                    !EFFECTS.containsValue(effect)
                            || (phase == 0 && age >= 60D)
                            || age >= 156D;

            // The volume at that moment is captured once, then faded over 16 updates, after which
            // method_24876 is called.
            if (ending && fade < 0) {
                fade = 0;
                captured = field_5442;
            }

            if (fade >= 0) {
                field_5442 = captured * (float) (
                        1D - StardustBreakerMath.smooth(++fade / 16D)
                );

                if (fade >= 16) {
                    method_24876();
                }

                return;
            }

            // The charge volume ramps up from a quarter of gain; its argument goes from 0 at age 0
            // to 1 at age 45.
            if (phase == 0) {
                field_5442 = gain * (float) (
                        0.25D + 0.75D * StardustBreakerMath.smooth(age / 45D)
                );
            }
        }
    }
}
