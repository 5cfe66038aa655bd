/*
 * Keeps the client-side state of the ten-ray death beam and turns three network messages into that
 * state and its sounds. A start message builds an Effect with ten Rays and a looping flight sound.
 * Update messages move each ray's head, grow its trail and mark impacts, and an end message
 * removes the effect. EFFECTS is shared with DeathBeamRenderer and with both sound classes, which
 * fade themselves out once their effect leaves it. tick must run every client tick to expire
 * effects, fire the launch cue and drop finished sounds, and clear resets all of it.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.BlastSounds;
import dev.bigbang.DeathBeamMath;
import dev.bigbang.PresentationLedger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_1144;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_746;

public final class DeathBeamClient {
    /**
     * Keyed by effect id; the packet handlers change it only inside tasks passed to mc.execute, so
     * it is not changed from the network thread.
     */
    public static final Map<UUID, Effect> EFFECTS = new HashMap<>();
    /**
     * Looping flight sounds, kept so clear can stop them and flightPlaying can query them.
     */
    private static final List<FlightSound> SOUNDS = new ArrayList<>();
    /**
     * One-shot cues in creation order; play caps this list at 96.
     */
    private static final List<OneShot> CUES = new ArrayList<>();
    private static final PresentationLedger LEDGER = new PresentationLedger();

    /**
     * One beam of an effect; status 0 means still flying, and any other value is set once the ray
     * has ended.
     */
    public static final class Ray {
        public final int target;
        public class_243 targetPosition;
        public class_243 previous;
        public class_243 head;
        public class_243 direction = class_243.field_1353;
        public int status;
        /**
         * Stays -1 until the first non-zero status; after that it holds the world tick of the end,
         * which drives the renderer's 20-tick fade.
         */
        public long ended = -1;
        public final Deque<class_243> trail = new ArrayDeque<>();
        /**
         * Refilled by the renderer every frame, so drawing does not allocate a new list per ray.
         */
        final List<class_243> renderTrail = new ArrayList<>(60);
        /**
         * World tick of the last update; position interpolates from it.
         */
        long updated;

        Ray(int target, class_243 point, class_243 origin) {
            this.target = target;
            targetPosition = point;
            head = origin;
            previous = origin;
            trail.add(origin);
        }

        /**
         * Blends from previous toward head by the ticks since the last update plus the partial
         * tick, clamped to 0..1. Updated at tick 100 with the world at 100 and delta 0.5 gives the
         * midpoint; the world at 101 with delta 0.3 gives 1.3, clamped to 1, so the head is held
         * until the next update.
         */
        public class_243 position(float delta) {
            return previous.method_35590(head,
                    Math.max(0, Math.min(1, class_310.method_1551().field_1687.method_8510() - updated + delta)));
        }
    }

    public static final class Effect {
        public final UUID id, owner;
        public final long started;
        public final int distinct;
        public final class_243 origin, aim;
        /**
         * Filled by the start handler before the effect is stored; the update and render code
         * index all ten slots with no null check.
         */
        public final Ray[] rays = new Ray[10];
        /**
         * Set once the age reaches 60, so the launch cue fires at most once per effect.
         */
        public boolean launched;

        Effect(UUID id, UUID owner, long start, int count, class_243 origin, class_243 aim) {
            this.id = id;
            this.owner = owner;
            this.started = start;
            this.distinct = count;
            this.origin = origin;
            this.aim = aim;
        }

        /**
         * Ticks since the server's start tick plus the partial tick; this is negative while the
         * start tick is ahead of the local world clock.
         */
        public float age(float delta) {
            return class_310.method_1551().field_1687.method_8510() - started + delta;
        }
    }

    /**
     * Reads x, y and z in that order, matching the packet layout.
     */
    private static class_243 vec(class_2540 buffer) {
        return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void initialize() {
        // Both programs land in renderer statics, and the renderer draws nothing until both are
        // set.
        CoreShaderRegistrationCallback.EVENT.register(registry -> {
            registry.register(BigBangMod.id("death_beam"), class_290.field_20887,
                    program -> DeathBeamRenderer.shader = program);
            registry.register(BigBangMod.id("death_beam_strip"), class_290.field_20887,
                    program -> DeathBeamRenderer.beamShader = program);
        });
        BuiltinItemRendererRegistry.INSTANCE.register(BigBangMod.MULTI_DEATH_BEAM,
                (stack, mode, matrices, consumers, light, overlay) ->
                        DeathBeamItemRenderer.render(mode, matrices, consumers));
        WorldRenderEvents.LAST.register(DeathBeamRenderer::render);
        // Layout: effect id, owner, start tick, a var-int count, origin and aim, then a var-int
        // target and a point for each of the ten rays. The whole packet is decoded here, and only
        // the state changes are deferred to the client thread.
        ClientPlayNetworking.registerGlobalReceiver(BigBangMod.DEATH_START, (mc, handler, buffer, sender) -> {
            Effect e = new Effect(buffer.method_10790(), buffer.method_10790(), buffer.readLong(),
                    buffer.method_10816(), vec(buffer), vec(buffer));
            for (int i = 0; i < 10; i++) {
                e.rays[i] = new Ray(buffer.method_10816(), vec(buffer),
                        DeathBeamMath.handOrigin(e.origin, e.aim, i));
            }
            mc.execute(() -> {
                // Drops starts with no world, with an age below -8 or above 128 (a start received
                // at age 130 is ignored), or refused by the ledger.
                if (mc.field_1687 == null || e.age(0) < -8f || e.age(0) > 128f
                        || !LEDGER.accept(e.owner, e.id, e.started, 0)) {
                    return;
                }
                // Evicts whichever key the HashMap yields first, which is not necessarily the
                // oldest effect.
                if (EFFECTS.size() >= 32) {
                    EFFECTS.remove(EFFECTS.keySet().iterator().next());
                }
                // A start that arrives after tick 60 counts as already launched, so tick does not
                // play the launch cue for it.
                e.launched = e.age(0) >= 60f;
                EFFECTS.put(e.id, e);
                CinematicController.charging(e.owner);
                if (mc.field_1724 != null && mc.field_1724.method_5667().equals(e.owner)) {
                    DeathBeamCamera.clear();
                }
                // The charge cue plays only within the first 8 ticks, so a late start is heard
                // only through its flight loop.
                if (e.age(0) < 8) {
                    play(e, BlastSounds.DEATH_CHARGE, 0.58f, 1f, e.origin);
                }
                FlightSound sound = new FlightSound(e);
                SOUNDS.add(sound);
                mc.method_1483().method_4873(sound);
            });
        });
        // Layout: effect id, then for each of the ten rays a position and an unsigned status byte.
        ClientPlayNetworking.registerGlobalReceiver(BigBangMod.DEATH_UPDATE, (mc, handler, buffer, sender) -> {
            UUID id = buffer.method_10790();
            class_243[] heads = new class_243[10];
            int[] status = new int[10];
            for (int i = 0; i < 10; i++) {
                heads[i] = vec(buffer);
                status[i] = buffer.readUnsignedByte();
            }
            mc.execute(() -> {
                Effect e = EFFECTS.get(id);
                if (e == null || mc.field_1687 == null) {
                    return;
                }
                for (int slot = 0; slot < 10; slot++) {
                    Ray r = e.rays[slot];
                    // Shifting the old head into previous and stamping updated lets position glide
                    // to the new head over the next tick.
                    r.previous = r.head;
                    r.head = heads[slot];
                    r.updated = mc.field_1687.method_8510();
                    class_243 travel = r.head.method_1020(r.previous);
                    // A move shorter than 0.001 blocks keeps the last direction, which the
                    // renderer uses to orient impact sparks and rings.
                    if (travel.method_1027() > 1.0e-6) {
                        r.direction = travel.method_1029();
                    }
                    // During warm-up the trail is only the current head; afterwards points at
                    // least 0.01 blocks apart are appended and only the newest 60 are kept.
                    if (e.age(0) < 60f) {
                        r.trail.clear();
                        r.trail.add(r.head);
                    } else if (r.trail.getLast().method_1025(r.head) > 1.0e-4) {
                        r.trail.add(r.head);
                        while (r.trail.size() > 60) {
                            r.trail.removeFirst();
                        }
                    }
                    // Acts only on the first change away from status 0: it records the end tick,
                    // freezes the target and plays an impact for statuses 1 and 2. Pitch varies by
                    // slot: slot 4 gives 0.96 + 1 × 0.05 = 1.01.
                    if (r.status == 0 && status[slot] != 0) {
                        r.ended = mc.field_1687.method_8510();
                        r.targetPosition = r.head;
                        if (status[slot] < 3) {
                            play(e, BlastSounds.DEATH_IMPACT, 0.26f, 0.96f + (slot % 3) * 0.05f, r.head);
                        }
                    }
                    r.status = status[slot];
                }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(BigBangMod.DEATH_END, (mc, handler, buffer, sender) -> {
            UUID id = buffer.method_10790();
            mc.execute(() -> {
                // Unknown ids are ignored; the ledger hears about an end only for an effect it
                // knows.
                Effect e = EFFECTS.remove(id);
                if (e != null) {
                    LEDGER.accept(e.owner, id, e.started, 1);
                }
            });
        });
    }

    /**
     * Returns the first effect cast by the local player that is younger than 128 ticks, or null
     * with no player or world; HashMap order decides between several.
     */
    public static Effect local() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) {
            return null;
        }
        return EFFECTS.values().stream().filter(
                e -> e.owner.equals(mc.field_1724.method_5667())
                        && e.age(0) < 128f).findFirst().orElse(null);
    }

    /**
     * Unlike local, applies no age limit.
     */
    public static Effect casting(UUID owner) {
        return EFFECTS.values().stream().filter(e -> e.owner.equals(owner)).findFirst().orElse(null);
    }

    public static void tick(class_310 mc) {
        if (mc.field_1687 == null) {
            return;
        }
        // Effects expire 148 ticks after start, or as soon as the owner is not found in the world.
        EFFECTS.values().removeIf(e -> e.age(0) > 148f
                || mc.field_1687.method_18470(e.owner) == null);
        for (Effect e : EFFECTS.values()) {
            if (!e.launched && e.age(0) >= 60f) {
                e.launched = true;
                // The launch cue plays only if this tick falls within 8 ticks of launch, so an
                // effect first seen later stays silent.
                if (e.age(0) - 60f < 8) {
                    play(e, BlastSounds.DEATH_LAUNCH, 0.55f, 1f, e.origin);
                }
            }
        }
        SOUNDS.removeIf(class_1101::method_4793);
        CUES.removeIf(class_1101::method_4793);
    }

    /**
     * Stops every tracked sound before clearing the lists, then empties the effects, the ledger
     * and the camera state.
     */
    public static void clear(class_310 mc) {
        for (FlightSound s : SOUNDS) {
            mc.method_1483().method_4870(s);
        }
        SOUNDS.clear();
        for (OneShot cue : CUES) {
            mc.method_1483().method_4870(cue);
        }
        CUES.clear();
        EFFECTS.clear();
        LEDGER.clear();
        DeathBeamCamera.clear();
    }

    static boolean flightPlaying() {
        class_1144 manager = class_310.method_1551().method_1483();
        // True while any flight sound is louder than 0.001 and the sound manager still reports it
        // playing.
        return SOUNDS.stream().anyMatch(s -> s.method_4781() > 0.001f && manager.method_4877(s));
    }

    private static void play(Effect e, class_3414 sound, float volume, float pitch, class_243 position) {
        class_310 mc = class_310.method_1551();
        // At 96 cues, the oldest is stopped and dropped before the new one is added.
        if (CUES.size() >= 96) {
            mc.method_1483().method_4870(CUES.remove(0));
        }
        OneShot cue = new OneShot(e, sound, volume, pitch, position);
        CUES.add(cue);
        mc.method_1483().method_4873(cue);
    }

    /**
     * A positioned one-shot that fades out over 10 ticks once its effect leaves EFFECTS.
     */
    private static final class OneShot extends class_1101 {
        final Effect effect;
        final float gain, born;
        int vanished;
        float captured;

        OneShot(Effect e, class_3414 sound, float gain, float pitch, class_243 pos) {
            super(sound, class_3419.field_15248, class_5819.method_43047());
            effect = e;
            this.gain = gain;
            field_5442 = gain;
            field_5441 = pitch;
            born = e.age(0);
            field_5439 = pos.field_1352;
            field_5450 = pos.field_1351;
            field_5449 = pos.field_1350;
            class_746 p = class_310.method_1551().field_1724;
            // For the caster the cue is pinned to the listener, at zero offset with no distance
            // attenuation; for other players it plays at the given position at double gain.
            if (p != null && p.method_5667().equals(e.owner)) {
                field_18936 = true;
                field_5440 = class_1113.class_1114.field_5478;
                field_5449 = 0;
                field_5450 = 0;
                field_5439 = 0;
            } else {
                field_5442 *= 2;
            }
        }

        @Override
        public void method_16896() {
            if (class_310.method_1551().field_1687 == null) {
                method_24876();
                return;
            }

            if (!EFFECTS.containsKey(effect.id)) {
                if (vanished == 0) {
                    // The volume at the moment of removal is captured once, so the fade scales
                    // from that level.
                    captured = field_5442;
                }
                field_5442 = captured * (float) (1 - DeathBeamMath.smooth(++vanished / 10.0));
                if (vanished >= 10) {
                    method_24876();
                }
            }
            // Stops 120 ticks after creation, measured in effect age, whether or not the effect
            // still exists.
            if (effect.age(0) - born > 120f) {
                method_24876();
            }
        }
    }

    /**
     * A looping flight sound: silent during warm-up, it ramps up after launch and fades out over
     * 18 ticks.
     */
    private static final class FlightSound extends class_1101 {
        private final Effect effect;
        private int fade = -1;
        private float beforeFade;

        FlightSound(Effect e) {
            super(BlastSounds.DEATH_FLIGHT, class_3419.field_15248, class_5819.method_43047());
            effect = e;
            field_5446 = true;
            field_5451 = 0;
            field_5442 = 0;
            field_5441 = 1;
            field_5439 = e.origin.field_1352;
            field_5450 = e.origin.field_1351;
            field_5449 = e.origin.field_1350;
            class_746 p = class_310.method_1551().field_1724;
            if (p != null && p.method_5667().equals(e.owner)) {
                field_18936 = true;
                field_5440 = class_1113.class_1114.field_5478;
                field_5449 = 0;
                field_5450 = 0;
                field_5439 = 0;
            }
        }

        /**
         * The sound starts at volume 0, and reporting true keeps the sound manager from skipping
         * it as silent.
         */
        @Override
        public boolean method_4785() {
            return true;
        }

        @Override
        public void method_16896() {
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null) {
                method_24876();
                return;
            }
            float age = effect.age(0);
            boolean flying = Arrays.stream(effect.rays).anyMatch(r -> r.status == 0);

            // Starts fading once the effect is gone, once every ray has ended after launch, or at
            // age 116, whichever comes first; fade < 0 makes the trigger fire only once.
            if ((!EFFECTS.containsKey(effect.id) || age > 60f && !flying
                    || age >= 116f) && fade < 0) {
                fade = 0;
                beforeFade = field_5442;
            }

            if (fade >= 0) {
                field_5442 = beforeFade
                        * (float) (1 - DeathBeamMath.smooth(++fade / 18.0));
                if (fade >= 18) {
                    field_5446 = false;
                    method_24876();
                }
            } else {
                // Ramps as smooth((age - 60) / 12), whose argument reaches 1 at age 72, scaled to
                // a peak of 0.28.
                field_5442 = 0.28f * (float) DeathBeamMath.smooth((age - 60f) / 12.0);
            }
            // For anyone but the caster, the loop follows the owner's position every tick.
            if (!field_18936) {
                class_1657 p = mc.field_1687.method_18470(effect.owner);
                if (p != null) {
                    field_5439 = p.method_23317();
                    field_5450 = p.method_23320();
                    field_5449 = p.method_23321();
                }
            }
        }
    }
}
