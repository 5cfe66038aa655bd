/*
 * Keeps client-side state for dragon fist casts sent by the server and drives their timed sounds.
 * A start packet builds an Effect that the ledger may refuse, update packets move its contact
 * point, and stop packets drop it, each applied on the client thread through execute. tick
 * retargets contact, fires the roar and impact cues at fixed ages and prunes old effects, while
 * play starts Cue sounds that fade themselves out. clear empties every shared collection and stops
 * the tracked cues.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.BlastSounds;
import dev.bigbang.DragonFistManager;
import dev.bigbang.PresentationLedger;
import dev.bigbang.PresentationTimeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_746;

public final class DragonFistClient {
    /**
     * Insertion-ordered, so casting returns the earliest stored effect for an owner.
     */
    public static final Map<UUID, Effect> EFFECTS = new LinkedHashMap<>();
    private static final PresentationLedger LEDGER = new PresentationLedger();
    /**
     * Cues started by play, kept so clear can stop them; finished ones are pruned in tick and
     * play.
     */
    private static final List<Cue> SOUNDS = new ArrayList<>();

    public static final class Effect {
        public final UUID id;
        public final UUID owner;
        public final long started;
        public final int target;
        public final class_243 origin;
        public final class_243 aim;
        public class_243 contact;
        /**
         * Set once the roar or impact age has passed, so tick fires each of those cues at most
         * once per effect.
         */
        boolean launched;
        boolean impacted;
        Effect(UUID id, UUID owner, long started, int target, class_243 origin, class_243 aim, class_243 contact) {
            this.id = id; this.owner = owner; this.started = started; this.target = target;
            this.origin = origin; this.aim = aim; this.contact = contact;
        }
        /**
         * Age in ticks since started plus the partial tick delta; with no world it reports 155,
         * past the 154 limit at which a start packet is rejected.
         */
        public float age(float delta) {
            class_638 w = class_310.method_1551().field_1687;
            return w == null ? 155f : (float)(w.method_8510() - started) + delta;
        }
    }

    private static class_243 vec(class_2540 b) { return new class_243(b.readDouble(), b.readDouble(), b.readDouble()); }

    public static void initialize() {
        BuiltinItemRendererRegistry.INSTANCE.register(BigBangMod.DRAGON_FIST, (stack, mode, matrices, consumers, light, overlay) ->
                DragonFistItemRenderer.render(mode, matrices, consumers));
        WorldRenderEvents.LAST.register(DragonFistRenderer::render);

        ClientPlayNetworking.registerGlobalReceiver(DragonFistManager.START, (mc, h, b, s) -> {
            // Fields are read from the buffer in constructor argument order on the receiving
            // thread, before the work is handed to the client thread.
            Effect e = new Effect(b.method_10790(), b.method_10790(), b.readLong(), b.method_10816(), vec(b), vec(b), vec(b));
            mc.execute(() -> {
                // Drops a start that arrives with no world, older than 154 ticks, or not accepted
                // by the ledger.
                if (mc.field_1687 == null || e.age(0f) > 154f || !LEDGER.accept(e.owner, e.id, e.started, 0)) return;
                EFFECTS.put(e.id, e);
                CinematicController.charging(e.owner);
                if (mc.field_1724 != null && mc.field_1724.method_5667().equals(e.owner)) DragonFistCamera.clear();
                // The charge cue plays only for ages from -2 up to 8, so a late join stays silent.
                if (e.age(0f) >= -2f && e.age(0f) < 8f)
                    play(e, BlastSounds.DF_CHARGE, .65f, e.origin);
                // Presetting the flags stops tick replaying cues that are already past: joining at
                // age 70 marks launched but not impacted, so only the impact sound fires, at 108.
                e.launched = e.age(0f) >= 50f;
                e.impacted = e.age(0f) >= 108f;
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(DragonFistManager.UPDATE, (mc, h, b, s) -> {
            // The position is decoded before the hand-off; an update for an unknown id is ignored.
            UUID id = b.method_10790(); class_243 p = vec(b); mc.execute(() -> { Effect e = EFFECTS.get(id); if (e != null) e.contact = p; });
        });
        ClientPlayNetworking.registerGlobalReceiver(DragonFistManager.STOP, (mc, h, b, s) -> {
            UUID id = b.method_10790(); mc.execute(() -> EFFECTS.remove(id));
        });
    }
    public static Effect casting(UUID owner) { return EFFECTS.values().stream().filter(e -> e.owner.equals(owner)).findFirst().orElse(null); }
    public static Effect local() { class_746 p = class_310.method_1551().field_1724; return p == null ? null : casting(p.method_5667()); }
    public static void tick(class_310 mc) {
        if (mc.field_1687 == null) return;
        // Effects expire after 164 ticks, or once the owner lookup in the world returns null.
        EFFECTS.values().removeIf(e -> e.age(0f) > 164f || mc.field_1687.method_18470(e.owner) == null);
        for (Effect e : EFFECTS.values()) {
            float age = e.age(0f); class_1297 target = mc.field_1687.method_8469(e.target);
            // Before launch the contact point tracks the target entity, lifted .55 of its height.
            if (age < 50f && target != null) e.contact = target.method_19538().method_1031(0, target.method_17682() * .55, 0);
            if (!e.launched && age >= 50f) {
                e.launched = true;
                // The roar needs age below 56, so an effect first seen later is marked launched
                // without sound; the impact uses the same six-tick window from 108.
                if (age < 56f) play(e, BlastSounds.DF_ROAR, .85f, e.origin);
            }
            if (!e.impacted && age >= 108f) {
                e.impacted = true;
                if (age < 114f) play(e, BlastSounds.DF_IMPACT, .85f, e.contact);
            }
        }
        SOUNDS.removeIf(class_1101::method_4793);
    }
    public static void clear(class_310 mc) {
        EFFECTS.clear(); LEDGER.clear();
        for (Cue sound : SOUNDS) mc.method_1483().method_4870(sound);
        SOUNDS.clear(); DragonFistCamera.clear();
    }
    private static void play(Effect e, class_3414 sound, float volume, class_243 pos) {
        class_310 mc = class_310.method_1551(); SOUNDS.removeIf(class_1101::method_4793);
        // Caps tracked cues at 24; further requests are dropped without playing.
        if (SOUNDS.size() >= 24) return;
        Cue cue = new Cue(e, sound, volume, pos); SOUNDS.add(cue);
        mc.method_1483().method_4873(cue);
    }
    private static final class Cue extends class_1101 {
        final Effect effect; final float gain; int vanished; final boolean charge;
        Cue(Effect e, class_3414 event, float gain, class_243 pos) {
            super(event, class_3419.field_15248, class_5819.method_43047());
            effect = e; this.gain = gain; charge = event == BlastSounds.DF_CHARGE; field_5442 = gain;
            field_5439 = pos.field_1352; field_5450 = pos.field_1351; field_5449 = pos.field_1350;
            class_746 local = class_310.method_1551().field_1724;
            // The caster hears its own cues without positional attenuation.
            if (local != null && local.method_5667().equals(e.owner)) { field_18936 = true; field_5440 = class_1113.class_1114.field_5478; field_5449 = field_5450 = field_5439 = 0; }
        }
        @Override public void method_16896() {
            if (class_310.method_1551().field_1687 == null) { method_24876(); return; }
            double age = effect.age(0f);
            // End fade: the ease argument runs from 0 at age 140 to 1 at age 154.
            double fade = 1.0 - PresentationTimeline.ease((age - 154.0 + 14) / 14.0);
            // The charge cue also fades, its argument going from 0 at age 46 to 1 at age 54.
            if (charge) fade *= 1.0 - PresentationTimeline.ease((age - 50.0 + 4) / 8.0);
            // Once the effect has left EFFECTS, vanished counts calls and the argument reaches 1
            // after 10 of them.
            if (!EFFECTS.containsKey(effect.id)) fade *= 1.0 - PresentationTimeline.ease(++vanished / 10.0);
            field_5442 = gain * (float) fade; if (fade <= 0) method_24876();
        }
    }
}
