/*
 * Keeps the client's record of time-skip casts, keyed by cast id. Three network receivers create,
 * update and remove Effect entries, and tick ages each one every client tick. tick moves the
 * contact point, plays each strike and the return cue once, and evicts stale casts. Age is world
 * time minus the start tick, so every threshold here is in ticks: 100 marks the return, 140 the
 * end, and strikes follow TimeSkipMath.strikeTick. Renderers and movement code read the map
 * through casting, local, locked and pose, and clear resets the map, ledger, camera and
 * post-process buffer together.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.BlastSounds;
import dev.bigbang.PresentationLedger;
import dev.bigbang.TimeSkipManager;
import dev.bigbang.TimeSkipMath;

import java.util.ArrayList;
import java.util.HashMap;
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
import net.minecraft.class_1321;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_630;

public final class TimeSkipClient {
    /**
     * LinkedHashMap keeps insertion order, so casting returns the earliest inserted cast for an
     * owner; it is only changed on the client thread, through mc.execute or tick.
     */
    public static final Map<UUID, Effect> EFFECTS = new LinkedHashMap<>();
    /**
     * A start packet becomes an effect only if accept returns true for its owner, id and tick;
     * clear resets the ledger along with the map.
     */
    private static final PresentationLedger LEDGER = new PresentationLedger();

    /** Client projection of one cast, built from the start packet. */
    public static final class Effect {
        public final UUID id, owner;
        public final long started;
        public final int target;
        public final class_243 anchor, aim;
        /**
         * The only mutable position. It starts from the packet, UPDATE packets replace it, and
         * tick makes it follow the target during the first 10 ticks.
         */
        public class_243 contact;
        public final float height;
        /**
         * Maps an entity network id to the UUID expected at that id; tick and locked both require
         * the UUID to match, so an id now used by a different entity is ignored.
         */
        public final Map<Integer, UUID> held;
        private final List<class_1113> sounds = new ArrayList<>();
        /**
         * played counts strike cues already handled (0 to 5), and returned marks the return cue as
         * handled, so each fires at most once.
         */
        int played;
        boolean returned;

        Effect(UUID id, UUID owner, long started, int target, class_243 anchor, class_243 aim, class_243 contact,
               float height, Map<Integer, UUID> held) {
            this.id = id; this.owner = owner; this.started = started; this.target = target;
            this.anchor = anchor; this.aim = aim; this.contact = contact; this.height = height; this.held = held;
        }

        /**
         * Age is world time minus the start tick plus the partial-tick delta, e.g. started 1000,
         * time 1050, delta 0.5 gives 50.5. With no world it returns 141, past the 140 cutoff, so
         * START rejects the cast and Cue fades out.
         */
        public float age(float delta) {
            var world = class_310.method_1551().field_1687;
            return world == null ? 141f : (float) (world.method_8510() - started) + delta;
        }
    }

    public static void initialize() {
        TimeSkipPostProcess.initialize();

        CoreShaderRegistrationCallback.EVENT.register(registry -> registry.register(BigBangMod.id("temporal"),
                class_290.field_20887, shader -> TimeSkipRenderer.shader = shader));
        WorldRenderEvents.LAST.register(TimeSkipRenderer::render);

        // Fields are read in the order id, owner, tick, target, anchor, aim, contact, height, then
        // a count of id/UUID pairs, and must match the writer; decoding runs off the client
        // thread, and only the state change is deferred through execute.
        ClientPlayNetworking.registerGlobalReceiver(TimeSkipManager.START, (mc, handler, buf, sender) -> {
            var id = buf.method_10790(); var owner = buf.method_10790(); var tick = buf.readLong(); var target = buf.method_10816();
            var anchor = vec(buf); var aim = vec(buf); var contact = vec(buf);
            var height = buf.readFloat();
            int count = buf.method_10816();
            var held = new HashMap<Integer, UUID>();
            for (; count-- > 0;) held.put(buf.method_10816(), buf.method_10790());
            var fx = new Effect(id, owner, tick, target, anchor, aim, contact, height, held);
            mc.execute(() -> {
                // A cast already older than 140 ticks is dropped; because of short-circuiting the
                // ledger is not consulted for it.
                if (mc.field_1687 == null || fx.age(0f) > 140f
                    || !LEDGER.accept(owner, id, tick, 0)) return;
                EFFECTS.put(id, fx);
                CinematicController.charging(owner);
                if (mc.field_1724 != null && mc.field_1724.method_5667().equals(owner)) TimeSkipCamera.clear();
                float age = fx.age(0f);
                // When the client joins mid-cast, cues whose time has passed are marked as done
                // here, so tick does not replay them late.
                fx.returned = age >= 100f;
                // Count strikes that already happened before this client saw the cast
                for (int i = 0; i < 5; i++) {
                    if (age >= TimeSkipMath.strikeTick(i)) fx.played++;
                }
                // The start cue plays only if the cast is seen within its first 20 ticks.
                if (age < 20f) play(fx, BlastSounds.TS_START, 0.72f, 1f);
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(TimeSkipManager.UPDATE, (mc, handler, buf, sender) -> {
            var id = buf.method_10790(); var contact = vec(buf);
            // An UPDATE for an unknown or already removed id is ignored.
            mc.execute(() -> { var fx = EFFECTS.get(id); if (fx != null) fx.contact = contact; });
        });

        ClientPlayNetworking.registerGlobalReceiver(TimeSkipManager.STOP, (mc, handler, buf, sender) -> {
            var id = buf.method_10790();
            // Removal does not stop the cast's sounds; each Cue notices that its id is gone and
            // fades out over 8 ticks.
            mc.execute(() -> EFFECTS.remove(id));
        });
    }

    private static class_243 vec(class_2540 buf) {
        return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public static Effect casting(UUID owner) {
        return EFFECTS.values().stream().filter(e -> e.owner.equals(owner)).findFirst().orElse(null);
    }

    public static Effect local() {
        var player = class_310.method_1551().field_1724;
        return player == null ? null : casting(player.method_5667());
    }

    /**
     * The window from -10 to 148 ticks leaves room past 140 for the fades. A cast whose owner is
     * missing from the world is dropped too, and iterator.remove allows removal during the loop.
     */
    public static void tick(class_310 mc) {
        if (mc.field_1687 == null) return;
        var iterator = EFFECTS.values().iterator();
        while (iterator.hasNext()) {
            var fx = iterator.next();
            float age = fx.age(0f);
            if (age < -10f || age > 148f
                    || mc.field_1687.method_18470(fx.owner) == null) {
                iterator.remove();
                continue;
            }
            // For the first 10 ticks, contact tracks the target at 55% of its height, but only
            // while the entity at that id has the UUID recorded in held.
            if (age < 10f) {
                var target = mc.field_1687.method_8469(fx.target);
                if (target != null && target.method_5667().equals(fx.held.get(fx.target)))
                    fx.contact = target.method_19538().method_1031(0, target.method_17682() * 0.55, 0);
            }
            // The loop catches up when several strike ticks passed at once, but a strike sounds
            // only within 6 ticks of its time. Pitch rises 0.035 per index, so strike 4 plays at
            // 1.14.
            while (fx.played < 5 && age >= TimeSkipMath.strikeTick(fx.played)) {
                int index = fx.played++;
                if (age < TimeSkipMath.strikeTick(index) + 6) play(fx, BlastSounds.TS_STRIKE, 0.65f, 1f + index * 0.035f);
            }
            if (!fx.returned && age >= 100f) {
                fx.returned = true;
                // The return cue sounds only within 8 ticks of age 100.
                if (age < 108f) play(fx, BlastSounds.TS_RETURN, 0.82f, 1f);
            }
        }
    }

    public static void clear(class_310 mc) {
        // Sounds are stopped before the map is cleared, because the stop list lives on each
        // Effect.
        for (var fx : EFFECTS.values()) stop(mc, fx);
        EFFECTS.clear();
        LEDGER.clear();
        TimeSkipCamera.clear();
        TimeSkipPostProcess.clear();
    }

    private static void stop(class_310 mc, Effect fx) {
        for (var sound : fx.sounds) mc.method_1483().method_4870(sound);
        fx.sounds.clear();
    }

    private static void play(Effect fx, class_3414 sound, float gain, float pitch) {
        var mc = class_310.method_1551();
        // A cast by the local player plays relative at 0,0,0; anyone else's plays at the contact
        // point as it was when the cue was created.
        boolean local = mc.field_1724 != null && mc.field_1724.method_5667().equals(fx.owner);
        var instance = new Cue(sound, fx, gain, pitch, local);
        fx.sounds.add(instance);
        mc.method_1483().method_4873(instance);
    }

    /**
     * Volume is recomputed every tick in method_16896, so the cue follows the effect's age and
     * presence.
     */
    private static final class Cue extends class_1101 {
        private final Effect effect;
        private final float gain;
        private int vanished;

        Cue(class_3414 event, Effect effect, float gain, float pitch, boolean local) {
            super(event, class_3419.field_15248, class_5819.method_43047());
            this.effect = effect; this.gain = gain;
            this.field_5441 = pitch; this.field_5442 = gain; this.field_18936 = local;
            this.field_5440 = local ? class_1113.class_1114.field_5478
                    : class_1113.class_1114.field_5476;
            this.field_5439 = local ? 0 : effect.contact.field_1352;
            this.field_5450 = local ? 0 : effect.contact.field_1351;
            this.field_5449 = local ? 0 : effect.contact.field_1350;
        }

        @Override public void method_16896() {
            if (class_310.method_1551().field_1687 == null) { this.method_24876(); return; }
            // Fade out over the last 16 ticks, or quickly once the effect was removed
            float visible = (float) (1 - TimeSkipMath.smooth((effect.age(0f) - 140f + 16f) / 16f));
            if (!EFFECTS.containsKey(effect.id)) visible *= 1 - TimeSkipMath.smooth(++vanished / 8.0);
            this.field_5442 = gain * visible;
            // Once volume reaches zero the cue stops itself, so no cue outlives its fade.
            if (visible <= 0f) this.method_24876();
        }
    }

    /**
     * True for the caster during ages 0 to 100. A held entity counts only while
     * TimeSkipMath.held(age) is true, its UUID matches held, it passes the flag checks, the owner
     * is in the world and method_5722 is false, and it is not a class_1321 whose method_6139
     * equals the caster.
     */
    public static boolean locked(class_1297 entity) {
        var mc = class_310.method_1551();
        if (entity == null || !entity.method_5805() || entity.method_37908() != mc.field_1687) return false;
        for (var fx : EFFECTS.values()) {
            float age = fx.age(0f);
            if (age < 0 || age >= 100f) continue;
            if (entity.method_5667().equals(fx.owner)) return true;
            if (!TimeSkipMath.held(age) || !entity.method_5667().equals(fx.held.get(entity.method_5628()))) continue;
            if (entity.method_7325() || entity.method_5655() || entity instanceof class_1657 player && player.method_7337()) continue;
            var owner = mc.field_1687.method_18470(fx.owner);
            if (owner != null && !owner.method_5722(entity)
                    && !(entity instanceof class_1321 pet && fx.owner.equals(pet.method_6139()))) return true;
        }
        return false;
    }

    /**
     * Returns false during proxy rendering, with no cast, or from age 100 on. Otherwise arm and
     * body angles scale with charge, which ramps over 14 ticks (age 7 gives smooth(0.5));
     * head.field_3654 is scaled to 40% rather than overwritten.
     */
    public static boolean pose(class_1657 player, class_630 right,
                               class_630 left, class_630 head,
                               class_630 body) {
        if (TimeSkipRenderer.proxy) return false;
        var fx = casting(player.method_5667());
        if (fx == null || fx.age(0f) >= 100f) return false;
        float charge = (float) TimeSkipMath.smooth(fx.age(0f) / 14f);
        right.field_3654 = -0.55f * charge; left.field_3654 = -0.72f * charge;
        right.field_3675 = -0.35f * charge; left.field_3675 = 0.48f * charge;
        right.field_3674 = -0.12f * charge; left.field_3674 = 0.12f * charge;
        body.field_3675 = -0.12f * charge; head.field_3654 *= 0.4f;
        return true;
    }
}
