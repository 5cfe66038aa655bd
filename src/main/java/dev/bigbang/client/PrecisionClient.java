/*
 * Keeps a client-side copy of three kinds of timed attack effects (SWORD, CANNON, TRIBEAM) and
 * turns them into sounds, sampled terrain colours and caster poses. For each kind, receive
 * registers start, update and stop channels: start builds an Effect, update moves its head and
 * path, and stop removes it. All three paths share EFFECTS, SOUNDS and LEDGER. Every map change
 * runs on the client thread through client.execute. initialize must run once so the channels are
 * registered; tick then fires cues and prunes effects every client tick, and pose is asked per
 * model. clear drops everything when the world goes away.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.NeoTriBeamManager;
import dev.bigbang.NeoTriBeamMath;
import dev.bigbang.PresentationLedger;
import dev.bigbang.SpecialBeamCannonManager;
import dev.bigbang.SpecialBeamCannonMath;
import dev.bigbang.SpiritSwordManager;
import dev.bigbang.SpiritSwordMath;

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
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_746;

/**
 * Client-side presentation of precision attacks: effect state received from the server, sampled
 * terrain, sound cues and caster poses.
 */
public final class PrecisionClient {
    public enum Kind { SWORD, CANNON, TRIBEAM }

    /**
     * One received effect. origin, aim and contact are overwritten by each update, while the
     * initial* fields keep the values from start. head and previousHead hold the two latest server
     * head positions, and serverAge is the age of the newer one.
     */
    public static final class Effect {
        public final Kind kind;
        public final UUID id, owner;
        public final long started;
        public final int target;
        public final boolean right;
        public final double nominalRange;
        public class_243 origin, aim, contact, head, previousHead;
        public final class_243 initialOrigin, initialContact, initialAim;
        public int serverAge;
        public boolean stopped;
        /**
         * Stays -1 until updateHead first sees the ended flag, then holds the server age of that
         * first stop; tick plays the impact cue when age passes it.
         */
        public float impactAge = -1f;
        public final List<class_243> path = new ArrayList<>();
        final List<class_243> renderPath = new ArrayList<>(1024);
        public float lastAge;
        public List<TerrainPatch> terrain = List.of();
        /**
         * Set the first time tick reaches the kind's evidence tick, so terrain is sampled at most
         * once per effect.
         */
        private boolean sampled;
        /**
         * Resolved from the numeric target on start; locked needs both the number and this UUID to
         * match, so a reused entity number is not mistaken for the target.
         */
        private UUID targetUuid;

        public Effect(Kind kind, UUID id, UUID owner, long started, int target, boolean right,
                      double nominalRange, class_243 origin, class_243 aim, class_243 contact) {
            this.kind = kind; this.id = id; this.owner = owner; this.started = started;
            this.target = target; this.right = right; this.nominalRange = nominalRange;
            this.initialOrigin = this.origin = origin; this.initialContact = this.contact = contact;
            this.initialAim = this.aim = aim;
            // A cannon's head starts at the muzzle computed from origin, aim and hand, and that
            // point also seeds its path; the other kinds start at origin with an empty path.
            this.head = previousHead = kind == Kind.CANNON
                    ? SpecialBeamCannonMath.muzzle(origin, aim, right) : origin;
            if (kind == Kind.CANNON) path.add(head);
        }

        /**
         * World time minus start time plus the partial tick; started 1000, time 1030, delta .5
         * gives 30.5. With no world it returns end()+1, which is past every age window used here.
         */
        public float age(float delta) {
            class_638 world = class_310.method_1551().field_1687;
            return world == null ? end() + 1 : world.method_8510() - started + delta;
        }

        /**
         * Length in ticks of each kind; tick prunes effects 5 ticks after this.
         */
        public int end() {
            return switch (kind) {
                case SWORD -> 148;
                case CANNON -> 110;
                case TRIBEAM -> 158;
            };
        }

        /**
         * Falls back to origin when the owner isn't in the loaded world.
         */
        public class_243 eye(float delta) {
            class_638 world = class_310.method_1551().field_1687;
            class_1657 player = world == null ? null : world.method_18470(owner);
            return player == null ? origin : player.method_5836(delta);
        }

        /**
         * Without the owner player, origin shifted down 1.62 is used instead.
         */
        public class_243 feet(float delta) {
            class_638 world = class_310.method_1551().field_1687;
            class_1657 player = world == null ? null : world.method_18470(owner);
            return player == null ? origin.method_1031(0, -1.62, 0) : player.method_30950(delta);
        }

        public class_243 renderHead(float delta) {
            // The fraction of a tick elapsed since the newest server sample, clamped to 0..1; age
            // 40.3 with serverAge 40 gives .3, used to blend previousHead toward head.
            float frame = Math.max(0f, Math.min(1f, age(delta) - serverAge));
            return previousHead.method_35590(head, frame);
        }

        private void updateHead(class_243 newHead, int age, boolean ended, List<class_243> newPath) {
            // Older samples are dropped. A newer age shifts the current head into previousHead,
            // but a repeat of the same age only replaces head, so the blend keeps its base.
            if (age < serverAge) return;
            if (age > serverAge) { previousHead = head; head = newHead; serverAge = age; }
            else head = newHead;
            // impactAge records only the first transition into the ended state; later ended
            // samples leave it alone.
            if (ended && !stopped) impactAge = age;
            stopped = ended;
            // The path is replaced wholesale with each sample, not appended.
            path.clear(); path.addAll(newPath);
        }
    }

    public record TerrainPatch(class_243 source, float[] tint) {}

    /**
     * Insertion-ordered so that the first key is the oldest effect, which is evicted when 48 are
     * held.
     */
    public static final Map<UUID, Effect> EFFECTS = new LinkedHashMap<>();
    /**
     * Every playing cue, kept so clear can stop them and play can cap them at 256.
     */
    private static final List<Cue> SOUNDS = new ArrayList<>();
    /**
     * Given stage 0 when a start arrives and stage 1 when a stop removes an effect; a start it
     * rejects is discarded.
     */
    private static final PresentationLedger LEDGER = new PresentationLedger();

    /**
     * Samples up to 16 columns on a golden-angle spiral. For i=0 the radius is .45, and it grows
     * by sqrt(i/15) to reach range at i=15. Each column starts 2 above contact and looks up to 10
     * blocks down. The first state passing all filters is recorded with its colour, and the scan
     * moves to the next column. With no world, or with destroyTerrain off, the list is empty.
     */
    private static List<TerrainPatch> terrain(class_243 contact, double range) {
        class_638 world = class_310.method_1551().field_1687;
        List<TerrainPatch> samples = new ArrayList<>();
        if (world == null || !BigBangMod.CONFIG.destroyTerrain) return samples;
        for (int i = 0; i < 16; i++) {
            // Golden-angle spiral of sample columns around the contact point.
            double a = i * 2.3999632297;
            double r = .45 + Math.sqrt(i / 15.0) * (range - .45);
            class_2338 top = class_2338.method_49638(
                    contact.method_1031(Math.cos(a) * r, 2.0, Math.sin(a) * r));
            if (!world.method_22340(top)) continue;
            for (int down = 0; down < 10; down++) {
                class_2338 pos = top.method_10087(down);
                class_2680 state = world.method_8320(pos);
                // States failing any filter are passed over and the scan goes one block lower. The
                // filters include the PROTECTED check and, unless destroyUnbreakable is set, a
                // negative method_26214 value.
                if (state.method_26215() || state.method_26164(BigBangMod.PROTECTED)
                        || (!BigBangMod.CONFIG.destroyUnbreakable
                        && state.method_26214(world, pos) < 0f)
                        || state.method_31709() || state.method_26220(world, pos).method_1110()) continue;
                // Unpacks a packed 0xRRGGBB value; 0x7F3A10 becomes (127/255, 58/255, 16/255).
                int rgb = state.method_26205(world, pos).field_16011;
                samples.add(new TerrainPatch(class_243.method_24953(pos).method_1031(0, .5, 0),
                        new float[] { ((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f }));
                break;
            }
        }
        return samples;
    }

    /**
     * Reads x, y, z in that order, matching the order the sender writes them.
     */
    private static class_243 vec(class_2540 b) { return new class_243(b.readDouble(), b.readDouble(), b.readDouble()); }
    private static boolean finite(class_243 v) {
        return Double.isFinite(v.field_1352) && Double.isFinite(v.field_1351) && Double.isFinite(v.field_1350);
    }
    private record Flight(class_243 head, int age, boolean stopped, List<class_243> path) {}

    // Validate every variable-width field before mutating an effect.
    private static Flight flight(class_2540 b) {
        class_243 head = vec(b);
        int age = b.method_10816();
        boolean stopped = b.readBoolean();
        // A path longer than 19 entries or negative throws before anything is read into an Effect,
        // so no stored effect is touched by an oversized packet.
        int size = b.method_10816();
        if (size < 0 || size > 19) throw new IllegalArgumentException("Precision path size");
        List<class_243> path = new ArrayList<>(size);
        for (int i = 0; i < size; i++) path.add(vec(b));
        return new Flight(head, age, stopped, path);
    }
    /**
     * Accepts only finite head and path points and an age from 0 to 300 inclusive.
     */
    private static boolean valid(Flight flight) {
        return finite(flight.head) && flight.age >= 0 && flight.age <= 300
                && flight.path.stream().allMatch(PrecisionClient::finite);
    }

    /**
     * Payloads are parsed on the networking thread, but EFFECTS is a plain map, so all checks and
     * changes are deferred to client.execute.
     */
    private static void receive(Kind kind, class_2960 start, class_2960 update, class_2960 stop) {
        ClientPlayNetworking.registerGlobalReceiver(start, (client, h, b, s) -> {
            // Java evaluates arguments left to right, so this matches the wire order: id, owner,
            // started, target, hand, range, origin, aim, contact, then the flight.
            Effect effect = new Effect(kind, b.method_10790(), b.method_10790(), b.readLong(),
                    b.method_10816(), b.readBoolean(), b.readDouble(), vec(b), vec(b), vec(b));
            Flight flight = flight(b);
            client.execute(() -> {
                // Drops the start if any vector is non-finite or the flight fails valid, or if
                // aim's method_1027 is under 0.5. It also drops a CANNON range outside 1..1024, an
                // age before -5 or past end, and any start the ledger refuses.
                if (client.field_1687 == null || !finite(effect.origin) || !finite(effect.aim)
                        || !finite(effect.contact) || !valid(flight)
                        || effect.aim.method_1027() < 0.5
                        || !Double.isFinite(effect.nominalRange)
                        || (kind == Kind.CANNON
                        && (effect.nominalRange < 1.0
                        || effect.nominalRange > 1024.0))
                        || effect.age(0f) < -5f || effect.age(0f) > effect.end()
                        || !LEDGER.accept(effect.owner, effect.id, effect.started, 0)) return;
                effect.updateHead(flight.head, flight.age, flight.stopped, flight.path);
                // Collapses the blend base onto the first head so the first frames don't
                // interpolate from the constructor's muzzle or origin.
                effect.previousHead = effect.head;
                // A new start replaces any effect by the same owner, so each owner has at most one
                // entry and casting finds it.
                EFFECTS.values().removeIf(old -> old.owner.equals(effect.owner));
                // At 48 entries the oldest inserted effect is evicted before adding.
                if (EFFECTS.size() >= 48) EFFECTS.remove(EFFECTS.keySet().iterator().next());
                EFFECTS.put(effect.id, effect);
                // Slightly below the current age, so a cue at exactly this age still counts as
                // crossed on the next tick.
                effect.lastAge = effect.age(0f) - .01f;
                // If the target isn't loaded now, targetUuid stays null and locked never matches
                // it as a target.
                class_1297 target = client.field_1687.method_8469(effect.target);
                if (target != null) effect.targetUuid = target.method_5667();
                CinematicController.charging(effect.owner);
                if (client.field_1724 != null && client.field_1724.method_5667().equals(effect.owner)) PrecisionCamera.clear();
                // The charge sound plays only for starts under 10 ticks old, so a late join
                // doesn't replay the gather.
                if (effect.age(0f) < 10f) play(effect, switch (kind) {
                    case SWORD -> "ss_charge"; case CANNON -> "sbc_charge"; case TRIBEAM -> "ntb_charge";
                }, .57f, 1f, effect.origin, true);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(update, (client, h, b, s) -> {
            UUID id = b.method_10790(); class_243 origin = vec(b), aim = vec(b), contact = vec(b);
            Flight flight = flight(b);
            // Updates for unknown ids, with non-finite vectors, an invalid flight or an age below
            // serverAge are ignored.
            client.execute(() -> { Effect e = EFFECTS.get(id); if (e == null || !finite(origin) || !finite(aim)
                    || !finite(contact) || !valid(flight) || flight.age < e.serverAge) return;
                e.origin = origin; e.aim = aim; e.contact = contact;
                e.updateHead(flight.head, flight.age, flight.stopped, flight.path);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(stop, (client, h, b, s) -> {
            UUID id = b.method_10790();
            // Cues still bound to the removed effect notice the missing key on their next tick and
            // fade out.
            client.execute(() -> { Effect effect = EFFECTS.remove(id);
                if (effect != null) LEDGER.accept(effect.owner, id, effect.started, 1); });
        });
    }

    /**
     * Registers the three shaders, the world render hook and the channel receivers for all three
     * kinds; call it once.
     */
    public static void initialize() {
        CoreShaderRegistrationCallback.EVENT.register(c -> {
            c.register(BigBangMod.id("precision_energy"), class_290.field_20887,
                    shader -> PrecisionRenderer.energy = shader);
            c.register(BigBangMod.id("precision_dust"), class_290.field_20887,
                    shader -> PrecisionRenderer.dust = shader);
            c.register(BigBangMod.id("precision_surface"), class_290.field_20887,
                    shader -> PrecisionRenderer.surface = shader);
        });
        WorldRenderEvents.LAST.register(PrecisionRenderer::render);
        receive(Kind.SWORD, SpiritSwordManager.START, SpiritSwordManager.UPDATE, SpiritSwordManager.STOP);
        receive(Kind.CANNON, SpecialBeamCannonManager.START, SpecialBeamCannonManager.UPDATE,
                SpecialBeamCannonManager.STOP);
        receive(Kind.TRIBEAM, NeoTriBeamManager.START, NeoTriBeamManager.UPDATE,
                NeoTriBeamManager.STOP);
    }

    /**
     * Linear scan; the one-per-owner rule on start means the first match is the only one.
     */
    public static Effect casting(UUID player) {
        for (Effect effect : EFFECTS.values()) if (effect.owner.equals(player)) return effect;
        return null;
    }

    public static Effect local() {
        class_746 player = class_310.method_1551().field_1724;
        return player == null ? null : casting(player.method_5667());
    }

    /** Whether a live entity is held by an active effect, either as its caster or as its target. */
    public static boolean locked(class_1297 entity) {
        // A caster is held through a per-kind window (sword to 118, cannon to 66, tribeam to 158).
        // A target is held only when both its number and UUID match, and for a tribeam only if
        // KiCombatClient.fighter is false.
        if (entity == null || !entity.method_5805()) return false;
        for (Effect effect : EFFECTS.values()) {
            double age = effect.age(0f);
            if (effect.owner.equals(entity.method_5667())) {
                if ((effect.kind == Kind.SWORD && age <= 118.0)
                        || (effect.kind == Kind.CANNON && age <= 66.0)
                        || (effect.kind == Kind.TRIBEAM && age <= 158.0)) return true;
                continue;
            }
            if (effect.target != entity.method_5628() || !entity.method_5667().equals(effect.targetUuid)) continue;
            if ((effect.kind == Kind.SWORD && age >= 22.0
                    && age <= 118.0)
                    || (effect.kind == Kind.CANNON && age <= 110.0)
                    || (effect.kind == Kind.TRIBEAM && !KiCombatClient.fighter(entity, effect)
                    && age >= 26.0
                    && age <= 124.0)) return true;
        }
        return false;
    }

    public static void tick(class_310 client) {
        if (client.field_1687 == null) { if (!EFFECTS.isEmpty() || !SOUNDS.isEmpty()) clear(client); return; }
        // Prunes effects that are more than 8 ticks early, 5 ticks past end, or whose owner isn't
        // in the world.
        EFFECTS.values().removeIf(effect -> effect.age(0f) < -8f || effect.age(0f) > effect.end() + 5
                || client.field_1687.method_18470(effect.owner) == null);
        for (Effect effect : EFFECTS.values()) {
            float age = effect.age(0f);
            // Tick at which terrain is sampled: 22 for sword, 48 for cannon and 44 for tribeam.
            int evidenceTick = effect.kind == Kind.SWORD ? 22
                    : effect.kind == Kind.CANNON ? 48 : 44;
            if (!effect.sampled && age >= evidenceTick) {
                effect.sampled = true;
                // Sampling is skipped, though still marked done, when more than 8 ticks late; a
                // tribeam samples radius 9.7, the others 1.8.
                if (age < evidenceTick + 8) effect.terrain = terrain(effect.contact,
                        effect.kind == Kind.TRIBEAM ? 9.7 : 1.8);
            }
            switch (effect.kind) {
                case SWORD -> {
                    if (crossed(effect, 22f, age)) play(effect, "ss_extend", .64f, 1f, effect.origin, false);
                    for (int i = 0; i < 8; i++) {
                        int cue = SpiritSwordMath.strokeStart(i);
                        // Volume and pitch step with i%3, so i=4 gives volume .65 and pitch 1.08;
                        // the eighth stroke drops to pitch .88.
                        if (crossed(effect, cue, age)) play(effect, "ss_slash", .62f + (i % 3) * .03f,
                                i == 7 ? .88f : 1.02f + (i % 3) * .06f, effect.contact, false);
                    }
                    // Each stroke gets an impact 6 ticks after it starts, with the eighth played
                    // louder at .34.
                    for (int i = 0; i < 8; i++) if (crossed(effect, SpiritSwordMath.strokeStart(i) + 6, age))
                        play(effect, "ss_impact", i == 7 ? .34f : .18f, 1.25f - (i % 3) * .06f,
                                effect.contact, false);
                    if (crossed(effect, 118f, age)) play(effect, "ss_impact", .8f, .94f, effect.contact, false);
                }
                case CANNON -> {
                    if (crossed(effect, 48f, age)) play(effect, "sbc_fire", .77f, 1f, effect.initialOrigin, false);
                    // Plays at the head position once age passes the impact age recorded by
                    // updateHead.
                    if (effect.impactAge >= 0f && crossed(effect, effect.impactAge, age))
                        play(effect, "sbc_impact", .65f, 1f, effect.head, false);
                }
                case TRIBEAM -> {
                    // Volume rises by .035 across each group of three, with .72 for the last
                    // pulse; pitch falls .016 per pulse, so i=8 gives .952.
                    for (int i = 0; i < 9; i++) if (crossed(effect, NeoTriBeamMath.pulseTick(i), age))
                        play(effect, "ntb_pulse", .56f + (i == 8 ? .16f : (i % 3) * .035f),
                                1.08f - i * .016f, effect.contact, false);
                    if (crossed(effect, 128f, age)) play(effect, "ntb_aftermath", .48f, 1f, effect.contact, false);
                }
            }
            // Must follow all cue checks so each crossed comparison uses last tick's age.
            effect.lastAge = age;
        }
        // Drops cues for which method_4793 reports true.
        SOUNDS.removeIf(class_1101::method_4793);
    }

    /**
     * True once as age passes cue. With lastAge 47.6, age 48.1 and cue 48 it fires; on the next
     * tick lastAge is 48.1, so it doesn't. Passing a cue by 8 ticks or more plays nothing.
     */
    private static boolean crossed(Effect effect, float cue, float age) {
        return effect.lastAge < cue && age >= cue && age - cue < 8f;
    }

    /**
     * Stops every tracked cue and resets the effects, the ledger and the camera.
     */
    public static void clear(class_310 client) {
        EFFECTS.clear(); LEDGER.clear(); PrecisionCamera.clear();
        for (Cue sound : SOUNDS) client.method_1483().method_4870(sound);
        SOUNDS.clear();
    }

    /** Poses the caster's model for an active effect; returns false when the player has none. */
    public static boolean pose(class_1657 player, class_630 right, class_630 left, class_630 head,
                               class_630 body) {
        Effect effect = casting(player.method_5667());
        if (effect == null) return false;
        // Uses the partial tick from method_1488 so poses move smoothly between ticks.
        float age = effect.age(class_310.method_1551().method_1488());
        // entry ramps the pose in over the first 11 ticks. release stays 1 until 20 ticks before
        // end, then falls to 0; for a cannon (end 110) at age 95 it is 1 - smooth(.25) = .84375.
        float entry = (float) smooth(age / 11f);
        float release = (float) (1.0 - smooth((age - effect.end() + 20f) / 20f));
        if (effect.kind == Kind.CANNON) {
            // Blends the raised arm to its firing angle between ticks 44 and 50.
            float forward = (float) smooth((age - 48f + 4f) / 6f);
            float tension = (float) (Math.sin(age * .70) * .012 * smooth(age / 32f));
            right.field_3654 = (-2.33f * (1f - forward) - 1.57f * forward + head.field_3654 * .30f + tension)
                    * entry * release;
            right.field_3675 = (.38f * (1f - forward) + head.field_3675 * .30f * forward) * entry * release;
            right.field_3674 = -.38f * (1f - forward) * entry * release;
            left.field_3654 = -.24f * entry * release; left.field_3675 = .13f * entry * release;
            left.field_3674 = .10f * entry * release;
            body.field_3675 = (-.14f * (1f - forward) + .19f * forward) * entry * release;
        } else if (effect.kind == Kind.TRIBEAM) {
            float pulse = 0f;
            for (int i = 0; i < 9; i++) {
                // Each pulse adds a half sine over 8 ticks, peaking at .32 at t=4; overlapping
                // pulses take the larger value.
                double t = age - NeoTriBeamMath.pulseTick(i);
                if (t >= 0 && t < 8) pulse = Math.max(pulse, (float) (Math.sin(Math.PI * t / 8) * .32));
            }
            class_243 direction = effect.contact.method_1020(effect.eye(0f)).method_1029();
            // Pitch angle from eye to contact, positive when contact lies below the eye.
            float down = (float) Math.atan2(-direction.field_1351,
                    Math.sqrt(direction.field_1352 * direction.field_1352 + direction.field_1350 * direction.field_1350));
            right.field_3654 = left.field_3654 = (-1.57f + down + pulse) * entry * release;
            right.field_3675 = .44f * entry * release; left.field_3675 = -right.field_3675;
            right.field_3674 = -.34f * entry * release; left.field_3674 = -right.field_3674;
            body.field_3654 = (-.09f + pulse * .24f) * entry * release;
            head.field_3654 = down * .70f * entry * release;
        } else {
            double yaw = PrecisionRenderer.swordYaw(age);
            double pitch = PrecisionRenderer.swordPitch(age);
            // 1 until age 20, easing to 0 by age 28, blending from the charge pose to the swing.
            float charge = (float) (1.0 - smooth((age - 22f + 2f) / 8f));
            right.field_3654 = (-1.2f * charge + (-1.57f - (float) pitch) * (1f - charge))
                    * entry * release;
            right.field_3675 = (float) yaw * entry * release; right.field_3674 = -.08f * entry * release;
            left.field_3654 = -.22f * entry * release; left.field_3675 = -.10f * entry * release;
            left.field_3674 = .13f * entry * release;
            body.field_3675 = (float) yaw * .28f * entry * release;
            body.field_3654 = (float) pitch * .12f * entry * release;
        }
        // Mirror the arms and body twist for a left-handed cast.
        if (effect.kind != Kind.TRIBEAM && !effect.right) {
            // Swaps the two arms, negating yaw and roll so the pose mirrors across the body.
            float pitch = right.field_3654, yaw = right.field_3675, roll = right.field_3674;
            right.field_3654 = left.field_3654; right.field_3675 = -left.field_3675; right.field_3674 = -left.field_3674;
            left.field_3654 = pitch; left.field_3675 = -yaw; left.field_3674 = -roll;
            body.field_3675 = -body.field_3675;
        }
        return true;
    }

    /**
     * Smoothstep on t clamped to 0..1; .25 gives .15625 and .5 gives .5.
     */
    static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }

    private static void play(Effect effect, String name, float volume, float pitch, class_243 position, boolean charge) {
        // At 256 cues the oldest is stopped and dropped before the new one starts.
        if (SOUNDS.size() >= 256)
            class_310.method_1551().method_1483().method_4870(SOUNDS.remove(0));
        Cue cue = new Cue(effect, class_3414.method_47908(BigBangMod.id(name)), volume, pitch, position, charge);
        SOUNDS.add(cue); class_310.method_1551().method_1483().method_4873(cue);
    }

    /**
     * A sound whose volume is recomputed each tick from its effect's age, fading out when the
     * effect ends or its charge phase is over.
     */
    private static final class Cue extends class_1101 {
        final Effect effect; final float gain; final boolean charge; int vanished; float captured; final float born;

        Cue(Effect effect, class_3414 event, float volume, float pitch, class_243 position, boolean charge) {
            super(event, class_3419.field_15248, class_5819.method_43047());
            this.effect = effect; gain = volume; this.field_5442 = volume; this.field_5441 = pitch; this.charge = charge;
            // Age at creation, used to force a stop 250 ticks later.
            born = effect.age(0f); field_5439 = position.field_1352; field_5450 = position.field_1351;
            field_5449 = position.field_1350; field_5446 = false;
            class_746 player = class_310.method_1551().field_1724;
            if (player != null && player.method_5667().equals(effect.owner)) {
                // The caster hears their own cues without position or attenuation.
                field_18936 = true; field_5440 = class_1113.class_1114.field_5478;
                field_5449 = field_5450 = field_5439 = 0;
            }
        }

        @Override public void method_16896() {
            // Without a world the cue stops at once.
            if (class_310.method_1551().field_1687 == null) { method_24876(); return; }
            double age = effect.age(0f);
            // Ages at which charge cues begin fading: 22 for sword, 48 for cannon and 34 for
            // tribeam.
            double chargeEnd = effect.kind == Kind.SWORD ? 22
                    : effect.kind == Kind.CANNON ? 48 : 34;
            boolean ending = !EFFECTS.containsKey(effect.id) || (charge && age >= chargeEnd);
            if (ending) {
                // Freezes the volume at the start of the fade, then scales it down by vanished
                // ticks; after 6 ticks smooth(.5) leaves half.
                if (vanished == 0) captured = field_5442;
                // Fade out over twelve ticks before stopping.
                field_5442 = captured * (float) (1.0 - smooth(++vanished / 12.0));
                if (vanished >= 12) method_24876();
            } else {
                // Fade out towards the effect's end; charge cues also swell in over the gather.
                field_5442 = gain * (float) (1.0 - smooth((age - effect.end() + 24.0) / 24.0))
                        * (charge ? (float) (.36 + .64 * smooth(age / 30.0)) : 1f);
            }
            // Stops any cue 250 ticks after it was created, whatever its effect is doing.
            if (age - born > 250) method_24876();
        }
    }
}
