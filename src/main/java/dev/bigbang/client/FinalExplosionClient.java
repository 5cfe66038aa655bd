/*
 * Tracks Final Explosion casts announced by the server and plays their charge, release and tail
 * sounds on the client. START packets are decoded on the network thread and then checked and
 * stored on the client thread, and END packets remove them. Each tick drops expired effects, fires
 * each sound cue once as the cast's age crosses its threshold, and prunes finished sounds. The
 * camera and renderers read the shared EFFECTS map, and clear resets every piece of state.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.BlastSounds;
import dev.bigbang.FinalExplosionManager;
import dev.bigbang.PresentationLedger;
import dev.bigbang.PresentationTimeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

/** Client state and world sound for authoritative Final Explosion casts. */
public final class FinalExplosionClient {
    /**
     * Keyed by cast id; insertion order decides which cast casting returns when one owner has
     * several.
     */
    public static final Map<UUID, Effect> EFFECTS = new LinkedHashMap<>();
    /**
     * Live cast sounds, capped at 24 by play.
     */
    private static final List<CastSound> SOUNDS = new ArrayList<>();
    private static final PresentationLedger LEDGER = new PresentationLedger();

    public record Fragment(class_2338 position, class_2680 state) {}

    public static final class Effect {
        public final UUID id, owner; public final long started; public final class_243 anchor, centre; public final float yaw;
        /**
         * released and tail record whether the release and tail cues have been handled, so each
         * plays at most once.
         */
        public final double radius; public boolean released, tail; public List<Fragment> fragments = List.of();
        Effect(UUID id, UUID owner, long started, class_243 anchor, float yaw, double radius) {
            this.id = id; this.owner = owner; this.started = started; this.anchor = anchor;
            centre = anchor.method_1031(0, 1.1, 0); this.yaw = yaw; this.radius = radius;
        }
        /**
         * Age in ticks plus partial tick, clamped at zero; with no world it reports 244, which
         * every caller treats as finished.
         */
        public float age(float delta) { var world = class_310.method_1551().field_1687; return world == null ? 244.0F : Math.max(0, world.method_8510() - started + delta); }
    }

    public static void initialize() {
        CoreShaderRegistrationCallback.EVENT.register(context -> {
            context.register(BigBangMod.id("final_explosion"), class_290.field_20887,
                program -> FinalExplosionRenderer.shader = program);
            context.register(BigBangMod.id("final_explosion_volume"), class_290.field_20887,
                program -> FinalExplosionRenderer.volumeShader = program);
        });
        BuiltinItemRendererRegistry.INSTANCE.register(BigBangMod.FINAL_EXPLOSION, (stack, mode, matrices, vertices, light, overlay) ->
            FinalExplosionItemRenderer.render(mode, matrices, vertices));
        WorldRenderEvents.LAST.register(FinalExplosionRenderer::render);
        ClientPlayNetworking.registerGlobalReceiver(FinalExplosionManager.START, (client, handler, buf, sender) -> {
            // Java evaluates arguments left to right, so fields are read as id, owner, start tick,
            // anchor x y z, yaw, radius, in the writer's order.
            var effect = new Effect(buf.method_10790(), buf.method_10790(), buf.readLong(),
                new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readFloat(), buf.readDouble());
            class_2960 expectedDimension = null;
            // Optional trailing section: a version marker of 1 followed by a dimension id; any
            // other marker drops the whole packet.
            if (buf.isReadable()) {
                if (buf.method_10816() != 1) return;
                expectedDimension = buf.method_10810();
            }
            if (buf.isReadable()) {
                int fragments = buf.method_10816();
                // Counts outside 0 to 16 reject the entire cast, not just its fragments.
                if (fragments < 0 || fragments > 16) return;
                List<Fragment> staged = new ArrayList<>();
                for (int i = 0; i < fragments; i++)
                    staged.add(new Fragment(buf.method_10811(), class_2248.method_9531(buf.method_10816())));
                effect.fragments = List.copyOf(staged);
            }
            class_2960 dimension = expectedDimension;
            // World checks and map updates run on the client thread, not the network thread.
            client.execute(() -> {
                if (client.field_1687 == null || dimension != null &&
                    !dimension.equals(client.field_1687.method_27983().method_29177())) return;
                // Arrivals already at or past the 244-tick lifetime are ignored.
                if (effect.age(0) >= 244.0F) return;
                if (!LEDGER.accept(effect.owner, effect.id, effect.started, 0)) return;
                // Pre-marks cues that are already well past: a packet at age 102 leaves released
                // false, so tick still plays the release cue at its 100-tick threshold, while one
                // at age 110 skips it.
                effect.released = effect.age(0) > 104.0F;
                effect.tail = effect.age(0) > 168.0F;
                EFFECTS.put(effect.id, effect);
                CinematicController.charging(effect.owner);
                // Resets the camera so the local caster's new cast is reframed from the normal
                // view.
                if (client.field_1724 != null && effect.owner.equals(client.field_1724.method_5667())) FinalExplosionCamera.clear();
                // The charge sound plays only when the cast started within the recent-cue window
                // of 4 of the current world time.
                if (PresentationTimeline.recentServerCue(client.field_1687.method_8510(), effect.started, 4))
                    play(effect, BlastSounds.FE_CHARGE, 0.72F, 100);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(FinalExplosionManager.END, (client, handler, buf, sender) -> {
            UUID id = buf.method_10790();
            client.execute(() -> {
                Effect effect = EFFECTS.remove(id);
                if (effect != null) LEDGER.accept(effect.owner, id, effect.started, 3);
            });
        });
    }

    public static Effect local() {
        var client = class_310.method_1551();
        return client.field_1724 == null || client.field_1687 == null ? null : casting(client.field_1724.method_5667());
    }

    /**
     * Returns the first-inserted cast for this owner still under age 244, or null.
     */
    public static Effect casting(UUID owner) {
        return EFFECTS.values().stream().filter(effect -> effect.owner.equals(owner)
            && effect.age(0) < 244.0F).findFirst().orElse(null);
    }

    public static void tick(class_310 client) {
        if (client.field_1687 == null) return;
        // Casts are kept until age 264, 20 ticks past their visible end, or until the owner lookup
        // in the world returns null.
        EFFECTS.values().removeIf(effect -> effect.age(0) > 264.0F ||
            client.field_1687.method_18470(effect.owner) == null);
        for (Effect effect : EFFECTS.values()) {
            // The release cue fires at age 100 and fades at 164, exactly where the tail cue
            // starts; the tail fades at 236.
            if (!effect.released && effect.age(0) >= 100.0F) {
                effect.released = true;
                if (PresentationTimeline.recentServerCue(client.field_1687.method_8510(),
                    effect.started + 100L, 4))
                    play(effect, BlastSounds.FE_RELEASE, 0.92F, 164);
            }
            if (!effect.tail && effect.age(0) >= 164.0F) {
                effect.tail = true;
                if (PresentationTimeline.recentServerCue(client.field_1687.method_8510(),
                    effect.started + 100L + 64L, 4))
                    play(effect, BlastSounds.FE_TAIL, 0.40F, 236);
            }
        }
        SOUNDS.removeIf(class_1101::method_4793);
    }

    /**
     * Stops each tracked sound before clearing the list, so none keeps playing without a
     * reference.
     */
    public static void clear(class_310 client) {
        for (CastSound sound : SOUNDS) client.method_1483().method_4870(sound);
        SOUNDS.clear(); EFFECTS.clear(); LEDGER.clear(); FinalExplosionCamera.clear();
    }

    /**
     * end is the cast age at which the sound begins fading.
     */
    private static void play(Effect effect, class_3414 event, float volume, int end) {
        if (SOUNDS.size() >= 24) return;
        CastSound sound = new CastSound(effect, event, volume, end);
        SOUNDS.add(sound); class_310.method_1551().method_1483().method_4873(sound);
    }

    private static final class CastSound extends class_1101 {
        private final Effect effect; private final int end; private int fading = -1;
        CastSound(Effect effect, class_3414 event, float volume, int end) {
            super(event, class_3419.field_15248, class_5819.method_43047()); this.effect = effect; this.end = end; field_5446 = false;
            field_5442 = volume; field_5439 = effect.centre.field_1352; field_5450 = effect.centre.field_1351; field_5449 = effect.centre.field_1350;
            // The caster hears the sound without attenuation; other players hear it louder at the blast
            var player = class_310.method_1551().field_1724; if (player != null && player.method_5667().equals(effect.owner)) {
                field_18936 = true; field_5440 = class_1113.class_1114.field_5478; field_5449 = field_5450 = field_5439 = 0.0;
            } else field_5442 *= 3.0F;
        }
        /**
         * Once the cast is gone or reaches end, volume is multiplied by 0.76 each tick for 10
         * ticks, leaving about 6.4 percent of its level, and then the sound stops.
         */
        @Override public void method_16896() {
            if ((!EFFECTS.containsKey(effect.id) || effect.age(0) >= end) && fading < 0) fading = 10;
            if (fading >= 0) { field_5442 *= 0.76F; if (--fading <= 0) method_24876(); }
        }
    }
}
