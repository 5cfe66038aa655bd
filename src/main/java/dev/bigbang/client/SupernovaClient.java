/*
 * Client-side half of the Supernova effect: it decodes server STATE and END packets, keeps a small
 * table of live effects, drives their sounds each tick and poses the owning player's arm. A STATE
 * packet is decoded and range-checked in the receiver, then handed to the client thread through
 * mc.execute, where accept runs only if the scope epoch captured at receipt is still current. From
 * there tick plays one-shot cues, keeps looped layers running and expires old effects into
 * FINISHED, while finish and clear remove them. All state is static and shared: EFFECTS, FINISHED,
 * LEDGER, SCOPE, SOUNDS and the local body identity fields.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.PresentationLedger;
import dev.bigbang.PresentationTimeline;
import dev.bigbang.SupernovaAudioMix;
import dev.bigbang.SupernovaAudioTimeline;
import dev.bigbang.SupernovaCataclysm;
import dev.bigbang.SupernovaClientScope;
import dev.bigbang.SupernovaManager;
import dev.bigbang.SupernovaOrbitalPose;
import dev.bigbang.SupernovaPresentation;
import dev.bigbang.SupernovaSounds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1144;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1657;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_746;

public final class SupernovaClient {
    /**
     * Last world and local player object seen by refreshBodyIdentity, compared by reference, so a
     * re-created player object with the same UUID still counts as a new body.
     */
    private static class_1657 observedLocalBody;
    private static Object observedBodyWorld;
    /**
     * World time at which the current body generation began; accept detaches local ownership from
     * effects started before it.
     */
    private static long localBodyBegan;
    /**
     * Incremented once per identity change and reset to 0 by clear, so the first body after a
     * clear is generation 1.
     */
    private static int localBodyGeneration;

    // A new body generation starts whenever the world or the local player object changes.
    private static void refreshBodyIdentity(class_310 mc) {
        // With no world or player there is nothing to compare, and the previous identity is kept
        // rather than reset.
        if (mc.field_1687 == null || mc.field_1724 == null) return;
        if (observedBodyWorld != mc.field_1687 || observedLocalBody != mc.field_1724) {
            observedBodyWorld = mc.field_1687;
            observedLocalBody = mc.field_1724;
            localBodyBegan = mc.field_1687.method_8510();
            localBodyGeneration++;
        }
    }

    /**
     * Refreshes first so the caller gets the generation of the current player object, not a stale
     * one.
     */
    public static int reviewBodyGeneration() {
        refreshBodyIdentity(class_310.method_1551());
        return localBodyGeneration;
    }
    /**
     * One block from the packet: its position and the block state decoded from a raw state id.
     */
    public record Fragment(class_2338 position, class_2680 state) {}

    /**
     * One supernova as the client knows it; the public fields mirror the STATE packet, and
     * ownerBody is resolved from the world in accept.
     */
    public static final class Effect {
        public UUID id;
        public UUID owner;
        public int ownerEntityId;
        /**
         * Stays -1 unless accept binds the effect to the local player's current body generation.
         */
        public int ownerBodyGeneration = -1;
        private class_1657 ownerBody;
        public class_2960 dimension;
        /**
         * World-time stamps in ticks; accept requires launched and impacted to be negative until
         * their phase is reached.
         */
        public long started, launched, impacted, updated;
        public class_243 anchor, origin, target, position, velocity;
        public class_243 contact, normal;
        public float yaw, pitch;
        public int seed, phase;
        public double sphereRadius, terrainRadius, frontRadius, terrainProgress;
        public List<Fragment> fragments = List.of();
        /**
         * Set once each cue has been considered, so tick fires launch, outbound and tether at most
         * once per effect.
         */
        private boolean launchCue, outboundCue, tetherCue;
        private final SupernovaAudioTimeline audioTimeline = new SupernovaAudioTimeline();

        /**
         * Fractional age in ticks; started 1000, now 1090 and delta 0.5 give 90.5.
         */
        public float age(float delta) { return SupernovaClient.now() - started + delta; }
        /**
         * Clamped to 0..1 over 360 ticks, so an age of 180 gives 0.5.
         */
        public float charge(float delta) { return Math.max(0f, Math.min(1f, age(delta) / 360f)); }
        /**
         * Returns -1 before impact, which keeps every later "impactAge > limit" test false until
         * an impact is known.
         */
        public float impactAge(float delta) { return impacted < 0 ? -1f : SupernovaClient.now() - impacted + delta; }
        /**
         * Only the charging phase grows the sphere; once launched it stays at the full
         * sphereRadius.
         */
        public double radius(float delta) {
            return phase == 0 ? SupernovaPresentation.radius(SupernovaPresentation.growth(age(delta)), sphereRadius) : sphereRadius;
        }
        /**
         * After impact the contact point; otherwise the last packet position is extrapolated by
         * velocity times the ticks since the update, clamped to 0..4 so a late packet cannot carry
         * it far (updated 500, now 502, delta 0.5 gives 2.5 steps).
         */
        public class_243 centre(float delta) {
            if (phase >= 2) return contact;
            return position.method_1019(velocity.method_1021(Math.max(0f, Math.min(4f, SupernovaClient.now() - updated + delta))));
        }
        /**
         * When origin and target nearly coincide (squared length below 1e-4) it falls back to the
         * yaw and pitch vector instead of normalising a near-zero axis.
         */
        public class_243 direction() {
            class_243 axis = target.method_1020(origin);
            return axis.method_1027() < 1.0e-4 ? class_243.method_1030(pitch, yaw) : axis.method_1029();
        }
        /**
         * Requires the same player object, UUID and entity id, so an effect bound to an older body
         * of the same player is not treated as local.
         */
        public boolean local() {
            class_746 p = class_310.method_1551().field_1724;
            return p != null && ownerBody == p && owner.equals(p.method_5667()) && ownerEntityId == p.method_5628();
        }
        /**
         * Copies only the progressing fields; identity, start time, origin, target, yaw, pitch,
         * seed and the sphere and terrain radii keep their first values, and terrainProgress never
         * decreases.
         */
        private void update(Effect n) {
            launched = n.launched;
            impacted = n.impacted;
            updated = n.updated;
            phase = n.phase;
            position = n.position;
            velocity = n.velocity;
            contact = n.contact;
            normal = n.normal;
            frontRadius = n.frontRadius;
            terrainProgress = Math.max(terrainProgress, n.terrainProgress);
            fragments = n.fragments;
        }
    }

    /**
     * Live effects in insertion order; accept admits no new entry once it holds 8.
     */
    public static final Map<UUID, Effect> EFFECTS = new LinkedHashMap<>();
    /**
     * Ended ids mapped to the world time they ended, so late STATE packets cannot revive them;
     * tick trims it by count and age.
     */
    private static final Map<UUID, Long> FINISHED = new LinkedHashMap<>();
    private static final PresentationLedger LEDGER = new PresentationLedger();
    /**
     * Its epoch is read when a packet arrives and checked again on the client thread, so clear
     * invalidates packets still queued.
     */
    private static final SupernovaClientScope SCOPE = new SupernovaClientScope();
    /**
     * Every layer started by play; play starts none once it holds 48.
     */
    private static final List<Layer> SOUNDS = new ArrayList<>();

    /**
     * Returns 0 when no world is loaded, so ages computed then are measured from time 0.
     */
    private static long now() {
        class_638 w = class_310.method_1551().field_1687;
        return w == null ? 0L : w.method_8510();
    }

    /**
     * Reads x, y and z in that order, matching the packet layout.
     */
    private static class_243 vec(class_2540 b) {
        return new class_243(b.readDouble(), b.readDouble(), b.readDouble());
    }

    /**
     * Returns null while there is no local player or it fails either of its two state checks, even
     * if a local effect exists.
     */
    public static Effect local() {
        class_746 p = class_310.method_1551().field_1724;
        if (p == null || !p.method_5805() || p.method_7325()) return null;
        for (Effect e : EFFECTS.values()) if (e.local()) return e;
        return null;
    }

    /**
     * True while the entity owns a charging (phase 0) effect, matched by object identity, UUID and
     * entity id as in Effect.local.
     */
    public static boolean locked(class_1297 entity) {
        return entity != null && EFFECTS.values().stream().anyMatch(e -> e.ownerBody == entity
                && e.owner.equals(entity.method_5667()) && e.ownerEntityId == entity.method_5628() && e.phase == 0);
    }

    public static void initialize() {
        ClientPlayNetworking.registerGlobalReceiver(SupernovaManager.STATE, (mc, handler, b, sender) -> {
            // Captured before decoding, so a clear between receipt and the queued task makes the
            // task drop this packet.
            long receivedEpoch = SCOPE.epoch();
            try {
                Effect n = new Effect();
                // Reads must follow the server's write order field by field; one misplaced read
                // shifts every later value.
                n.id = b.method_10790();
                n.owner = b.method_10790();
                n.ownerEntityId = b.method_10816();
                n.dimension = b.method_10810();
                n.started = b.readLong();
                n.launched = b.readLong();
                n.impacted = b.readLong();
                n.updated = b.readLong();
                n.anchor = vec(b);
                n.origin = vec(b);
                n.target = vec(b);
                n.position = vec(b);
                n.velocity = vec(b);
                n.contact = vec(b);
                n.normal = vec(b);
                n.yaw = b.readFloat();
                n.pitch = b.readFloat();
                n.seed = b.readInt();
                n.phase = b.method_10816();
                n.sphereRadius = b.readFloat();
                n.terrainRadius = b.readFloat();
                n.frontRadius = b.readFloat();
                n.terrainProgress = b.readFloat();
                int count = b.method_10816();
                // A negative count or one above 48 drops the whole packet before any list is
                // allocated.
                if (count < 0 || count > 48) return;
                List<Fragment> fragments = new ArrayList<>(count);
                for (int i = 0; i < count; i++) fragments.add(new Fragment(b.method_10811(), class_2248.method_9531(b.method_10816())));
                n.fragments = List.copyOf(fragments);
                // Checked after the full read: phase must be 0..2, every value finite,
                // sphereRadius in (0, 64], frontRadius in [0, 320] and terrainRadius accepted by
                // the scope; otherwise the packet is silently dropped.
                if (n.phase < 0 || n.phase > 2 || !finite(n) || n.sphereRadius <= 0 || n.sphereRadius > 64
                        || !SupernovaClientScope.validTerrainRadius(n.terrainRadius) || n.frontRadius < 0
                        || n.frontRadius > 320) return;
                // Acceptance touches shared static state, so it is queued onto the client thread
                // rather than run in the receiver.
                mc.execute(() -> { if (SCOPE.current(receivedEpoch)) accept(n); });
            } catch (RuntimeException malformed) { BigBangMod.LOGGER.warn("Ignored malformed Supernova state", malformed); }
        });
        ClientPlayNetworking.registerGlobalReceiver(SupernovaManager.END, (mc, handler, b, sender) -> {
            // An END packet carries the id and whether the effect completed; unlike STATE it is
            // not gated by the scope epoch.
            UUID id = b.method_10790();
            boolean completed = b.readBoolean();
            mc.execute(() -> finish(id, completed));
        });
        SupernovaShaders.initialize();
        SupernovaRenderer.initialize();
        SupernovaBloom.initialize();
        WorldRenderEvents.END.register(SupernovaBloom::draw);
        BuiltinItemRendererRegistry.INSTANCE.register(BigBangMod.SUPERNOVA, new SupernovaItemRenderer());
        SupernovaSpace.initialize();
        // On each client resource reload every Supernova sound is stopped on the client thread and
        // the layer list emptied.
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override public class_2960 getFabricId() { return BigBangMod.id("supernova_audio_reload"); }
            @Override public void method_14491(class_3300 resources) {
                class_310.method_1551().execute(() -> stopAudio(class_310.method_1551()));
            }
        });
    }

    /**
     * Passes every vector component plus angles, radii and progress to one finiteness check, so a
     * single NaN or infinity rejects the packet.
     */
    private static boolean finite(Effect e) {
        return SupernovaPresentation.finite(e.anchor.field_1352, e.anchor.field_1351, e.anchor.field_1350,
                e.origin.field_1352, e.origin.field_1351, e.origin.field_1350,
                e.target.field_1352, e.target.field_1351, e.target.field_1350,
                e.position.field_1352, e.position.field_1351, e.position.field_1350,
                e.velocity.field_1352, e.velocity.field_1351, e.velocity.field_1350,
                e.contact.field_1352, e.contact.field_1351, e.contact.field_1350,
                e.normal.field_1352, e.normal.field_1351, e.normal.field_1350,
                e.yaw, e.pitch, e.sphereRadius, e.terrainRadius, e.frontRadius, e.terrainProgress);
    }

    /**
     * Filters run cheapest first: dimension, ended ids, time windows, phase consistency, then
     * update or admission.
     */
    private static void accept(Effect n) {
        class_310 mc = class_310.method_1551();
        refreshBodyIdentity(mc);
        if (mc.field_1687 == null || !mc.field_1687.method_27983().method_29177().equals(n.dimension)) return;
        if (FINISHED.containsKey(n.id) || SCOPE.retired(n.id)) return;
        // Start may be at most 40 ticks ahead and 1800 behind now, updated must lie between start
        // and now + 40, and an impact may be at most 380 ticks old; with now 5000, a start at 3100
        // is 1900 old and rejected.
        if (n.started > now() + 40 || now() - n.started > 1800 || n.updated < n.started
                || n.updated > now() + 40 || (n.impacted >= 0 && now() - n.impacted > 380)) return;
        // Phase 0 must have no launch or impact; later phases need started <= launched <= updated;
        // phase 1 must have no impact; phase 2 needs launched <= impacted <= updated.
        if ((n.phase == 0 && (n.launched >= 0 || n.impacted >= 0))
                || (n.phase >= 1 && (n.launched < n.started || n.launched > n.updated))
                || (n.phase == 1 && n.impacted >= 0)
                || (n.phase == 2 && (n.impacted < n.launched || n.impacted > n.updated))) return;
        Effect e = EFFECTS.get(n.id);
        // A known effect is updated only by a newer packet with no lower phase and the same start
        // and owner; either way no new sound starts here.
        if (e != null) {
            if (n.updated > e.updated && n.phase >= e.phase
                    && n.started == e.started && n.ownerEntityId == e.ownerEntityId && n.owner.equals(e.owner)) e.update(n);
            return;
        }
        // The ledger must admit the owner and id, and at most 8 effects may be live.
        if (!LEDGER.accept(n.owner, n.id, n.started, n.phase) || EFFECTS.size() >= 8) return;
        class_1297 body = mc.field_1687.method_8469(n.ownerEntityId);
        // The owner body is bound only when the entity at that id is a player with the packet's
        // UUID.
        if (body instanceof class_1657 player && n.owner.equals(player.method_5667())) n.ownerBody = player;
        if (mc.field_1724 != null && n.owner.equals(mc.field_1724.method_5667())) {
            // A local-UUID effect started before this body began stays unbound, so an effect from
            // a previous life cannot drive the new camera.
            if (n.started < localBodyBegan) n.ownerBody = null;
            else if (n.ownerEntityId == mc.field_1724.method_5628()) {
                n.ownerBody = mc.field_1724;
                n.ownerBodyGeneration = localBodyGeneration;
            }
        }
        EFFECTS.put(n.id, n);
        // Only an effect bound to the current local body starts the charging cinematic and camera.
        if (n.local()) {
            CinematicController.charging(n.owner);
            SupernovaCamera.begin(n.id);
        }

        // Ignition plays only when recentServerCue accepts the start time with a window of 5
        // ticks.
        if (n.phase == 0 && PresentationTimeline.recentServerCue(now(), n.started, 5)) play(n, SupernovaSounds.IGNITE, 0.38f, false, 0);
        maintainLoops(n);
    }

    public static void tick(class_310 mc) {
        refreshBodyIdentity(mc);
        if (mc.field_1687 == null) return;
        for (var it = EFFECTS.values().iterator(); it.hasNext();) {
            Effect e = it.next();
            // Expires on a dimension mismatch, 380 ticks after impact or 1800 ticks after start,
            // recording the id in FINISHED.
            if (!mc.field_1687.method_27983().method_29177().equals(e.dimension)
                    || e.impactAge(0) > 380 || e.age(0) > 1800) { FINISHED.put(e.id, now()); it.remove(); continue; }

            // The flag is set even when recentServerCue declines, so a missed cue is not replayed
            // later.
            if (!e.outboundCue && e.age(0) >= 180) {
                e.outboundCue = true;
                if (PresentationTimeline.recentServerCue(now(), e.started + 180, 5)) play(e, SupernovaSounds.OUTBOUND, 0.36f, false, 10);
            }
            if (!e.tetherCue && e.age(0) >= 300) {
                e.tetherCue = true;
                if (PresentationTimeline.recentServerCue(now(), e.started + 300, 5)) play(e, SupernovaSounds.ARM_TETHER, 0.39f, false, 11);
            }
            if (e.launched >= 0 && !e.launchCue) {
                e.launchCue = true;
                if (PresentationTimeline.recentServerCue(now(), e.launched, 5)) play(e, SupernovaSounds.LAUNCH, 0.56f, false, 0);
            }

            maintainLoops(e);
            // poll returns a bit set of cues that is tested per cue with has below.
            int cues = e.audioTimeline.poll(e.phase, e.impactAge(0), cinematic(e) && SupernovaCamera.spaceWeight(0) > .5f);
            for (SupernovaAudioTimeline.Cue cue : SupernovaAudioTimeline.Cue.values()) {
                if (!SupernovaAudioTimeline.has(cues, cue)) continue;
                switch (cue) {
                    case CONTACT -> play(e, SupernovaSounds.CONTACT, 0.84f, false, 4);
                    case CRUST -> play(e, SupernovaSounds.RUPTURE, 0.33f, false, 5);
                    case COMPRESSION -> play(e, SupernovaSounds.COMPRESSION, 0.25f, false, 13);
                    case PLANET -> play(e, SupernovaSounds.ORBIT_RUPTURE, 0.86f, false, 9);
                    case DEBRIS -> play(e, SupernovaSounds.DEBRIS, 0.22f, false, 6);
                    case DECAY -> play(e, SupernovaSounds.DECAY, 0.20f, false, 7);
                    // Remaining cues are the moon impacts, pitched 0.036 higher per step after
                    // MOON0: MOON0 plays at 0.89, the next at 0.926.
                    default -> play(e, SupernovaSounds.MOON_IMPACT, 0.18f, false, 12,
                            0.89f + (cue.ordinal() - SupernovaAudioTimeline.Cue.MOON0.ordinal()) * 0.036f);
                }
            }
        }
        while (FINISHED.size() > 128) FINISHED.remove(FINISHED.keySet().iterator().next());
        FINISHED.entrySet().removeIf(x -> now() - x.getValue() > 3000);
        // A layer is dropped once done, or once older than 5 ticks and no longer active in the
        // sound manager.
        SOUNDS.removeIf(s -> s.method_4793() || s.age > 5 && !mc.method_1483().method_4877(s));
    }

    /**
     * The id is recorded as finished even when unknown, so a STATE packet arriving after END
     * cannot add it.
     */
    private static void finish(UUID id, boolean completed) {
        Effect e = EFFECTS.remove(id); FINISHED.put(id, now());
        // The camera is cleared only for a local effect that ended without completing.
        if (e != null && e.local() && !completed) SupernovaCamera.clear();
    }

    private static boolean cinematic(Effect e) { return e.local() && SupernovaCamera.active() && BigBangMod.CONFIG.cinematicCamera; }

    /**
     * Called every tick; play ignores a loop that is already running, so repeated calls do not
     * stack sounds.
     */
    private static void maintainLoops(Effect e) {
        if (e.phase == 0) play(e, SupernovaSounds.CHARGE, 0.40f, true, 1);
        if (e.phase == 1) play(e, SupernovaSounds.TRAVEL, 0.42f, true, 2);
        if (e.local() && cinematic(e)) {
            if (e.impactAge(0) < 280) play(e, SupernovaSounds.SCORE, 0.065f, true, 8);
            // Space starts after launch or from age 185 and stops 290 ticks after impact, score
            // 280 ticks after; before impact impactAge is -1 and passes both.
            if ((e.phase >= 1 || e.age(0) >= 185) && e.impactAge(0) < 290) play(e, SupernovaSounds.SPACE, 0.19f, true, 3);
        }
    }

    private static void stopAudio(class_310 mc) {
        for (Layer s : SOUNDS) mc.method_1483().method_4870(s);
        SOUNDS.clear();
    }

    public static void clear(class_310 mc) { clear(mc, false); }

    /**
     * The scope receives the live and finished ids before the maps below are cleared.
     */
    public static void clear(class_310 mc, boolean dimensionTransition) {
        if (dimensionTransition) SCOPE.transition(EFFECTS.keySet(), FINISHED.keySet());
        else SCOPE.disconnect();
        // On a dimension change with a world present, cinematic layers fade out while others stop
        // at once; they remain in SOUNDS until tick drops them.
        if (dimensionTransition && mc.field_1687 != null) {
            for (Layer s : SOUNDS) {
                if (s.cinematicLayer()) s.fadeOut();
                else mc.method_1483().method_4870(s);
            }
        } else {
            for (Layer s : SOUNDS) mc.method_1483().method_4870(s);
            SOUNDS.clear();
        }
        EFFECTS.clear(); FINISHED.clear(); LEDGER.clear();
        SupernovaCamera.clear(); SupernovaRenderer.clear(); SupernovaBloom.clear();
        observedLocalBody = null;
        observedBodyWorld = null;
        localBodyBegan = 0;
        // Back to 0, so the next refreshBodyIdentity starts generation 1.
        localBodyGeneration = 0;
    }

    private static void play(Effect e, net.minecraft.class_3414 event, float gain, boolean loop, int role) {
        play(e, event, gain, loop, role, 1.0F);
    }

    /**
     * Role numbers identify layers; a loop is not duplicated while an unfaded, unfinished layer of
     * the same effect, role and route exists.
     */
    private static void play(Effect e, net.minecraft.class_3414 event, float gain, boolean loop, int role, float playbackPitch) {
        if (SOUNDS.size() >= 48) return;
        boolean relative = cinematic(e);
        if (loop && SOUNDS.stream().anyMatch(s -> s.effect.id.equals(e.id) && s.role == role
                && s.cinematicLayer() == relative && s.fade < 0 && !s.method_4793())) return;
        // Space (3) and score (8) layers only play on the cinematic route.
        if ((role == 3 || role == 8) && !relative) return;
        // The space layer also requires the orbital cutaway setting.
        if (role == 3 && !BigBangMod.CONFIG.orbitalCutaway) return;
        Layer s = new Layer(e, event, gain, loop, role, playbackPitch);
        SOUNDS.add(s); class_310.method_1551().method_1483().method_4873(s);
    }

    /**
     * One "role:…:active:…:cinematic:fade;" record per layer, for inspecting the mix.
     */
    public static String reviewAudio() {
        class_1144 manager = class_310.method_1551().method_1483();
        StringBuilder out = new StringBuilder();
        for (Layer s : SOUNDS) out.append(s.role).append(':').append(s.method_4775()).append(':')
                .append(manager.method_4877(s)).append(':').append(s.method_4781()).append(':')
                .append(s.cinematicLayer()).append(':').append(s.fade).append(';');
        return out.toString();
    }

    /**
     * One sound tied to an effect; each tick it recomputes volume, pitch and position from that
     * effect.
     */
    private static final class Layer extends net.minecraft.class_1101 {
        /**
         * fade is -1 while not fading, otherwise the ticks left of a 16-tick fade from fadeStart.
         */
        final Effect effect; final int role; final float gain; final float basePitch; int age; int fade = -1; float fadeStart;

        Layer(Effect e, net.minecraft.class_3414 event, float gain, boolean loop, int role, float playbackPitch) {
            super(event, class_3419.field_15248, class_5819.method_43047());
            effect = e; this.role = role; this.gain = gain; this.basePitch = playbackPitch;
            this.field_5441 = playbackPitch;
            // Loops start silent and ramp up in tick; one-shots start at full gain.
            field_5446 = loop; field_5451 = 0; field_5442 = loop ? 0 : gain;
            // Cinematic layers change attenuation type and sit at the origin instead of following
            // the effect.
            field_18936 = e.local() && SupernovaCamera.active() && BigBangMod.CONFIG.cinematicCamera;
            if (field_18936) {
                field_5440 = net.minecraft.class_1113.class_1114.field_5478;
                field_5449 = field_5450 = field_5439 = 0;
            } else field_5442 *= 1.08f;
            position();
        }
        /**
         * World-route layers follow the effect centre; among cinematic layers only role 12 is
         * repositioned.
         */
        private void position() {
            if (!field_18936) {
                class_243 p = effect.centre(0); field_5439 = p.field_1352; field_5450 = p.field_1351; field_5449 = p.field_1350; return;
            }
            if (role == 12) {
                double flight = effect.launched < 0L ? 0.0 : effect.impacted - effect.launched;
                SupernovaOrbitalPose.Pose pose = SupernovaOrbitalPose.sample(effect.age(0), effect.phase, flight, SupernovaPresentation.confirmedImpactAge(effect.phase, effect.impactAge(0)), effect.contact.field_1350);
                class_243 eye = new class_243(pose.eye().x(), pose.eye().y(), pose.eye().z());
                class_243 target = new class_243(pose.target().x(), pose.target().y(), pose.target().z());
                class_243 forward = target.method_1020(eye).method_1029();
                class_243 right = forward.method_1036(new class_243(0, 1, 0)).method_1029();
                class_243 moon = new class_243(SupernovaCataclysm.MOON.x(), SupernovaCataclysm.MOON.y(), SupernovaCataclysm.MOON.z()).method_1020(eye).method_1029();
                // Pans by how far the moon lies along the camera's right axis, times 1.5 and
                // clamped to ±0.85; a dot product of 0.4 gives 0.6, one of 0.7 is clamped to 0.85.
                field_5439 = Math.max(-.85, Math.min(.85, moon.method_1026(right) * 1.5));
                field_5450 = .04; field_5449 = -1;
            }
        }
        @Override public boolean method_4785() { return true; }
        boolean cinematicLayer() { return field_18936; }
        /**
         * Repeated calls keep the first fade and its starting volume.
         */
        void fadeOut() { if (fade < 0) { fade = 16; fadeStart = field_5442; } }
        @Override public void method_16896() {
            age++;
            float impact = effect.impactAge(0);
            boolean alive = EFFECTS.containsKey(effect.id);
            float space = (float) (field_18936 ? SupernovaCamera.spaceWeight(0) : 0.0);
            float envelope = SupernovaAudioMix.envelope(role, effect.age(0), effect.phase, impact, space, EFFECTS.size());
            // A cinematic layer fades once the effect leaves the cinematic route, and the space
            // layer also when the cutaway setting is turned off.
            boolean cinematicGone = field_18936 && (!cinematic(effect) || (role == 3 && !BigBangMod.CONFIG.orbitalCutaway));
            // On a route change the loop fades, and maintainLoops starts a replacement because
            // play compares the route.
            boolean routeChanged = field_5446 && field_18936 != cinematic(effect);
            // Loops retire by stage: charge after phase 0, travel after phase 1, space 290 and
            // score 280 ticks after impact.
            if (!alive || cinematicGone || routeChanged || (field_5446 && ((role == 1 && effect.phase > 0) || (role == 2 && effect.phase > 1)
                    || (role == 3 && impact > 290) || (role == 8 && impact > 280)))) fadeOut();
            field_5441 = basePitch * SupernovaAudioMix.pitch(role, effect.age(0), effect.phase);
            float desired = gain * envelope * (field_18936 ? 1.0f : 1.08f);
            // Loops close 18% of the gap per tick; from 0 toward 0.4 that is 0.072, then about
            // 0.131.
            if (fade < 0) field_5442 = field_5446 ? field_5442 + (desired - field_5442) * .18f : desired;
            // Volume follows fadeStart times the fade curve, and the sound stops when the counter
            // reaches 0.
            if (fade >= 0) { field_5442 = fadeStart * SupernovaAudioMix.fade(fade - 1, 16); if (--fade <= 0) method_24876(); }
            position();
        }
    }

    /**
     * Poses the owner's main arm while charging or for 18 ticks after launch; returns false when
     * no matching effect applies.
     */
    public static boolean pose(class_1657 player, class_630 right, class_630 left, class_630 head, class_630 body) {
        Effect e = EFFECTS.values().stream().filter(x -> x.ownerBody == player && x.owner.equals(player.method_5667())
                && x.ownerEntityId == player.method_5628()).findFirst().orElse(null);
        if (e == null) return false;
        if (e.phase == 0) {
            // The arm rises over 22 ticks, and the tether value bends it back and turns it toward
            // the head yaw.
            float lift = (float) SupernovaPresentation.ease(e.age(0) / 22f); float recall = (float) SupernovaPresentation.tether(e.age(0));
            var arm = player.method_6068() == class_1306.field_6183 ? right : left;
            arm.field_3654 = arm.field_3654 * (1 - lift) + (-3.02f + .66f * recall) * lift;
            arm.field_3674 = -.06f * lift; arm.field_3675 = head.field_3675 * .30f * recall;
            body.field_3675 = (.08f - .20f * recall) * lift; return true;
        }
        // Swings the arm from raised (-3.02) to -1.15 over 18 eased ticks after launch.
        if (e.launched >= 0 && now() - e.launched < 18) {
            float t = (float) SupernovaPresentation.ease((now() - e.launched) / 18.0);
            var arm = player.method_6068() == class_1306.field_6183 ? right : left;
            arm.field_3654 = (float) (-3.02 * (1 - t) - 1.15 * t); arm.field_3675 = head.field_3675; body.field_3675 = -.13f; return true;
        }
        return false;
    }
}
