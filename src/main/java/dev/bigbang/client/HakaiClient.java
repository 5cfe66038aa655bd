/*
 * Keeps the client-side state of each erase effect in a map keyed by target UUID. Three network
 * receivers (start, end, unlock) read their payloads on the network thread and apply them on the
 * client thread through execute. tick() pins the caster and target in place, starts the erase loop
 * at age 94 and removes expired effects. Renderers use the query methods (effect, frozen, hidden,
 * local, casting, shake) and prepare(), which copies the current model-view axes into the Effect.
 * Each HakaiSound updates its own volume by phase until it fades out, and clear() resets the map,
 * ledger, sounds and material cache together.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.BlastSounds;
import dev.bigbang.HakaiMath;
import dev.bigbang.PresentationLedger;
import dev.bigbang.PresentationTimeline;
import dev.bigbang.SpiritBombMath;

import java.util.ArrayList;
import java.util.Comparator;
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
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class HakaiClient {
    /**
     * One effect per target UUID, so a new start for the same target replaces the old one.
     * HakaiMaterial.prune reads this map to decide which cached layers survive.
     */
    public static final Map<UUID, Effect> EFFECTS = new HashMap<>();
    /**
     * Sounds started by sound(), oldest first. sound() stops and evicts index 0 once 64 are held,
     * and tick() removes sounds that report done.
     */
    private static final List<HakaiSound> SOUNDS = new ArrayList<>();
    private static final PresentationLedger LEDGER = new PresentationLedger();

    /**
     * Optional trailer on the three packets. A null Stamp means the trailer was absent, and every
     * check below then falls back to local timing.
     */
    private record Stamp(String dimension, UUID owner, UUID cast, long began, long phase) {}

    /**
     * Read order must match the writer: identifier, two UUIDs, two longs. Returns null when the
     * buffer is exhausted or the leading integer is not 1, and callers then treat the packet as
     * unstamped.
     */
    private static Stamp stamp(class_2540 buffer) {
        if (!buffer.isReadable()) return null;
        if (buffer.method_10816() != 1) return null;
        return new Stamp(buffer.method_10810().toString(), buffer.method_10790(), buffer.method_10790(),
                         buffer.readLong(), buffer.readLong());
    }

    /**
     * A world must be loaded. A stamped packet also requires the current world's dimension id
     * string to equal the stamp's, so cues from another dimension are dropped.
     */
    private static boolean valid(class_310 client, Stamp stamp) {
        return client.field_1687 != null
                && (stamp == null || client.field_1687.method_27983().method_29177().toString().equals(stamp.dimension));
    }

    /**
     * Gates one-shot sounds. Unstamped cues always count as fresh, while stamped ones depend on
     * recentServerCue comparing the phase tick with now() using a window argument of 4.
     */
    private static boolean fresh(Stamp stamp) {
        return stamp == null || PresentationTimeline.recentServerCue(now(), stamp.phase, 4);
    }

    /**
     * Final fields are fixed when the start cue arrives. The flags change later as cues arrive or
     * ticks pass. base, up, right and forward are overwritten by prepare() and read by
     * HakaiMaterial's uniforms.
     */
    public static final class Effect {
        public final UUID owner;
        public final UUID target;
        public final UUID cast;
        public final int targetId;
        public final int duration;
        public final class_243 position;
        public final float width;
        public final float height;
        public final boolean mainHand;
        public final long started;
        public boolean released;
        public boolean cancelled;
        public boolean voiceStarted;
        public boolean casterReleased;
        public boolean eraseStarted;
        public long cancelledAt;
        public final class_243 casterPosition;
        public final float casterYaw;
        public final float casterPitch;
        public final Vector3f base = new Vector3f();
        public final Vector3f up = new Vector3f(0, 1, 0);
        public final Vector3f right = new Vector3f(1, 0, 0);
        public final Vector3f forward = new Vector3f(0, 0, 1);

        /**
         * Local start: gets a random cast id and takes the current world tick as its start.
         */
        public Effect(UUID owner, UUID target, int targetId, class_243 position, float width, float height,
                      int duration, boolean mainHand, class_243 casterPosition, float casterYaw,
                      float casterPitch) { this(owner, target, targetId, position, width, height, duration, mainHand, casterPosition, casterYaw, casterPitch, UUID.randomUUID(), HakaiClient.now()); }
        public Effect(UUID owner, UUID target, int targetId, class_243 position, float width, float height,
                      int duration, boolean mainHand, class_243 casterPosition, float casterYaw,
                      float casterPitch, UUID cast, long started) {
            this.owner = owner; this.target = target; this.targetId = targetId; this.position = position;
            this.width = width; this.height = height; this.duration = duration; this.mainHand = mainHand;
            this.casterPosition = casterPosition; this.casterYaw = casterYaw; this.casterPitch = casterPitch; this.cast = cast; this.started = started;
        }

        /**
         * Age is measured in ticks, plus the partial-tick delta. For example, started 1000, now()
         * 1010, delta .5 gives 10.5. Age is negative when a stamped start lies ahead of the local
         * clock.
         */
        public float age(float delta) { return HakaiClient.now() - started + delta; }
        public float progress(float delta) { return (float) HakaiMath.dissolve(age(delta), duration); }
        /**
         * Once cancelled, opacity no longer follows HakaiMath and fades over 10 ticks from
         * cancelledAt. Five ticks after cancelling, it is 1 - smooth(0.5).
         */
        public float opacity(float delta) { return cancelled ? (float) (1 - SpiritBombMath.smooth((HakaiClient.now() - cancelledAt + delta) / 10)) : (float) HakaiMath.opacity(age(delta), duration); }
    }

    /**
     * Every age and window in this class is measured against this world tick, and it reads 0 while
     * no world is loaded.
     */
    public static long now() {
        class_638 world = class_310.method_1551().field_1687;
        return world == null ? 0 : world.method_8510();
    }

    public static void initialize() {
        // The registration callback stores the compiled shader in HakaiMaterial.shader, which each
        // layer's setup then binds.
        CoreShaderRegistrationCallback.EVENT.register(context -> context.register(BigBangMod.id("dissolve"), class_290.field_1580, shader -> HakaiMaterial.shader = shader));
        BuiltinItemRendererRegistry.INSTANCE.register(BigBangMod.HAKAI, (stack, mode, matrices, vertexConsumers,
                                                                      light, overlay) -> FusionCoreRenderer.renderHakai(mode, matrices, vertexConsumers));
        WorldRenderEvents.LAST.register(HakaiRenderer::render);
        // The whole payload, including the trailer, is read in this order before handing off,
        // because the lambda passed to execute only uses the parsed values.
        ClientPlayNetworking.registerGlobalReceiver(BigBangMod.HAKAI_START, (client, handler, buffer, sender) -> {
            UUID owner = buffer.method_10790();
            UUID target = buffer.method_10790();
            int id = buffer.method_10816();
            class_243 position = new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            float width = buffer.readFloat();
            float height = buffer.readFloat();
            int duration = buffer.method_10816();
            boolean main = buffer.readBoolean();
            class_243 casterPosition = new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            float casterYaw = buffer.readFloat();
            float casterPitch = buffer.readFloat();
            Stamp stamp = stamp(buffer);
            client.execute(() -> {
                if (!valid(client, stamp)) return;
                Effect existing = EFFECTS.get(target);
                // An unstamped repeat from the same owner is ignored while the existing effect is
                // still live and has not reached its erase tick, so the effect is not restarted.
                if (stamp == null && existing != null
                        && existing.owner.equals(owner)
                        && !existing.released && !existing.cancelled
                        && existing.age(0) < HakaiMath.eraseTick(existing.duration)) return;
                // A stamped start takes its begin tick and cast id from the server, so age already
                // counts time that has elapsed. For example, began 980 with now() 1000 gives age
                // 20.
                long began = stamp == null ? now() : stamp.began;
                UUID cast = stamp == null ? UUID.randomUUID() : stamp.cast;
                long age = now() - began;
                // Drops starts more than 8 ticks ahead of the local clock, or more than 20 ticks
                // past the caster release tick.
                if (age < -8 || age > HakaiMath.casterReleaseTick(duration) + 20) return;
                // The last argument tags the cue kind: 0 for start, 1 for end, 2 for unlock.
                if (!LEDGER.accept(owner, cast, began, 0)) return;
                Effect fx = new Effect(owner, target, id, position, width, height, duration, main,
                                       casterPosition, casterYaw, casterPitch, cast, began);
                EFFECTS.put(target, fx);
                CinematicController.charging(owner);
                // A late start sets its flags to match its age, so tick() does not re-pin a caster
                // or target whose moment has already passed.
                fx.casterReleased = age >= HakaiMath.casterReleaseTick(duration);
                fx.released = age >= HakaiMath.eraseTick(duration);
                // Voice and bind only play for a fresh cue. Music loops unless the caster is
                // already released. A start past age 94 begins the erase loop at once, but only
                // plays it if the effect is not yet released.
                if (fresh(stamp)) {
                    fx.voiceStarted = true;
                    sound(fx, BlastSounds.HAKAI_VOICE, 3, false);
                    sound(fx, BlastSounds.HAKAI_BIND, 0, false);
                }
                if (!fx.casterReleased) sound(fx, BlastSounds.HAKAI_MUSIC, 4, true);
                if (age >= 94) { fx.eraseStarted = true; if (!fx.released) sound(fx, BlastSounds.HAKAI_ERASE, 1, true); }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(BigBangMod.HAKAI_END, (client, handler, buffer, sender) -> {
            UUID target = buffer.method_10790();
            boolean erased = buffer.readBoolean();
            Stamp stamp = stamp(buffer);
            client.execute(() -> {
                if (!valid(client, stamp)) return;
                // The ledger is consulted before the effect lookup, so the end cue is recorded
                // even when no matching effect exists.
                boolean accepted = stamp == null || LEDGER.accept(stamp.owner, stamp.cast, stamp.began, 1);
                Effect fx = EFFECTS.get(target);
                // An end cue for a different cast, or for an effect that is already released,
                // changes nothing.
                if (fx == null || (stamp != null && !fx.cast.equals(stamp.cast)) || fx.released) return;
                fx.released = true;
                // An erase plays the release sound when the cue is accepted and fresh. Anything
                // else cancels the effect, and opacity() starts its 10-tick fade from now.
                if (erased) {
                    if (accepted && fresh(stamp)) sound(fx, BlastSounds.HAKAI_RELEASE, 2, false);
                } else { fx.cancelled = true; fx.cancelledAt = now(); }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(BigBangMod.HAKAI_UNLOCK, (client, handler, buffer, sender) -> {
            UUID owner = buffer.method_10790();
            Stamp stamp = stamp(buffer);
            client.execute(() -> {
                if (!valid(client, stamp)) return;
                if (stamp != null) LEDGER.accept(owner, stamp.cast, stamp.began, 2);
                // A stamped unlock frees the caster only for that cast. An unstamped one frees
                // every effect of the owner.
                EFFECTS.values().stream().filter(f -> f.owner.equals(owner)
                        && (stamp == null || f.cast.equals(stamp.cast))).forEach(f -> f.casterReleased = true);
            });
        });
    }

    public static void tick(class_310 client) {
        if (client.field_1687 == null) return;
        // Because && binds tighter than ||, an effect goes once it has faded out and its caster is
        // no longer held, or unconditionally once age exceeds max(1.3 × duration, release tick +
        // 20).
        EFFECTS.values().removeIf(f -> f.opacity(0)<= 0 && (f.cancelled || f.casterReleased || f.age(0)>= HakaiMath.casterReleaseTick(f.duration)) || f.age(0) > Math.max(f.duration * 1.3, HakaiMath.casterReleaseTick(f.duration) + 20));
        for (Effect fx : EFFECTS.values()) {
            // The erase loop starts exactly once at age 94. The music hit only plays if tick 94 of
            // this effect is still recent, so a late tick skips it.
            if (!fx.cancelled && !fx.released && !fx.eraseStarted && fx.age(0)>= 94) { fx.eraseStarted = true; sound(fx, BlastSounds.HAKAI_ERASE, 1, true); if (PresentationTimeline.recentServerCue(now(), fx.started + 94, 4)) sound(fx, BlastSounds.HAKAI_MUSIC_HIT, 5, false); }
            class_1657 caster = client.field_1687.method_18470(fx.owner);
            // While held, the caster is reset every tick to the cast position and angles with zero
            // velocity.
            if (caster != null && !fx.cancelled && !fx.casterReleased && fx.age(0) < HakaiMath.casterReleaseTick(fx.duration)) {
                caster.method_33574(fx.casterPosition);
                caster.method_18799(class_243.field_1353); caster.method_36456(fx.casterYaw); caster.method_36457(fx.casterPitch); caster.method_5847(fx.casterYaw); caster.method_5636(fx.casterYaw); caster.field_42108.method_48567(0);
            }
            class_1297 entity = client.field_1687.method_8469(fx.targetId);
            // The network id must still belong to the expected UUID. The target stays pinned until
            // it is released or reaches its erase tick.
            if (entity != null && entity.method_5667().equals(fx.target) && !fx.released && fx.age(0) < HakaiMath.eraseTick(fx.duration)) { entity.method_33574(fx.position); entity.method_18799(class_243.field_1353); if (entity instanceof class_1309 living) living.field_42108.method_48567(0); }
        }
        // Must run after the removeIf above, so prune() also drops layers of effects removed this
        // tick.
        SOUNDS.removeIf(class_1101::method_4793);
        HakaiMaterial.prune();
    }

    public static Effect effect(class_1297 entity) {
        Effect f = EFFECTS.get(entity.method_5667());
        // Matches both UUID and network id, and hides cancelled effects from renderers.
        return f != null && f.targetId == entity.method_5628() && !f.cancelled ? f : null;
    }

    public static boolean casterLocked(class_1297 entity) { return entity != null && EFFECTS.values().stream().anyMatch(f -> f.owner.equals(entity.method_5667()) && !f.cancelled && !f.casterReleased && f.age(0) < HakaiMath.casterReleaseTick(f.duration)); }
    /**
     * An entity counts as frozen while it is a held caster, or while it is a target that is not
     * released and has not reached its erase tick.
     */
    public static boolean frozen(class_1297 entity) {
        if (entity == null) return false;
        Effect f = effect(entity);
        return casterLocked(entity) || f != null && !f.released && f.age(0) < HakaiMath.eraseTick(f.duration);
    }
    public static boolean hidden(class_1297 entity) { Effect f = effect(entity); return f != null && f.progress(0)>= .999; }
    /**
     * Picks the latest-started effect that the local player cast, is not cancelled, and is under
     * 1.05 × duration old.
     */
    public static Effect local() { class_746 player = class_310.method_1551().field_1724; return player == null ? null : EFFECTS.values().stream().filter(f -> f.owner.equals(player.method_5667()) && !f.cancelled && f.age(0) < f.duration * 1.05).max(Comparator.comparingLong(f -> f.started)).orElse(null); }
    /**
     * Returns the first match in HashMap iteration order, not the newest one.
     */
    public static Effect casting(UUID owner) { return EFFECTS.values().stream().filter(f -> f.owner.equals(owner) && !f.cancelled && f.age(0) < f.duration * .86).findFirst().orElse(null); }
    /**
     * A Gaussian bump peaking at age 18 with width 13, plus .025 × opacity. At age 18 with opacity
     * 1 this gives .185. At age 31 it gives .16·e⁻¹ ≈ .059 plus .025.
     */
    public static float shake(float delta) { Effect f = local(); return f == null ? 0 : (float) (.16 * Math.exp(-Math.pow((f.age(delta) - 18) / 13, 2)) + .025 * f.opacity(delta)); }

    /**
     * Must be called with the entity's own pose before its dissolve layer draws. Base is the
     * transformed origin and the three axes are normalized directions, and they persist until the
     * next call.
     */
    public static void prepare(class_1297 entity, class_4587 matrices) {
        Effect f = effect(entity);
        if (f == null) return;
        Matrix4f m = matrices.method_23760().method_23761();
        m.transformPosition(new Vector3f(), f.base);
        m.transformDirection(new Vector3f(0, 1, 0), f.up); f.up.normalize();
        m.transformDirection(new Vector3f(1, 0, 0), f.right); f.right.normalize();
        m.transformDirection(new Vector3f(0, 0, 1), f.forward); f.forward.normalize();
    }

    /**
     * Each sound is stopped before the list is emptied, so no loop keeps playing after reset.
     */
    public static void clear(class_310 client) { EFFECTS.clear(); LEDGER.clear(); for (HakaiSound s : SOUNDS) client.method_1483().method_4870(s); SOUNDS.clear(); HakaiMaterial.clear(); }
    private static void sound(Effect f, class_3414 event, int phase, boolean loop) { if (SOUNDS.size() >= 64) class_310.method_1551().method_1483().method_4870(SOUNDS.remove(0)); HakaiSound s=new HakaiSound(f,event,phase,loop); SOUNDS.add(s); class_310.method_1551().method_1483().method_4873(s); }

    /**
     * Phase numbers follow the calls in this class: 0 bind, 1 erase, 2 release, 3 voice, 4 music,
     * 5 music hit. Each phase has its own start volume and end rule.
     */
    private static final class HakaiSound extends class_1101 {
        final Effect f; final int phase; final long started = now(); int fadeAge; int fadeTicks = -1; float fadeVolume;
        HakaiSound(Effect f, class_3414 sound, int phase, boolean loop) {
            super(sound, class_3419.field_15248, class_5819.method_43047());
            this.f=f;this.phase=phase;field_5446=loop;field_5451=0;field_5442=phase==5?.22f:phase==4?.001f:phase==3?.9f:phase==1?.38f:phase==0?.4f:.65f;field_5439=f.position.field_1352;field_5450=f.position.field_1351+f.height*.5;field_5449=f.position.field_1350;
            // For the local owner or target, the sound switches to these settings with position
            // zero. Everyone else hears it at the target's mid-height.
            class_746 player = class_310.method_1551().field_1724; if(player!=null && (player.method_5667().equals(f.owner)||player.method_5667().equals(f.target))){field_18936=true;field_5440=class_1113.class_1114.field_5478;field_5449=field_5450=field_5439=0;}
        }
        public void method_16896() {
            // A missing or cancelled effect ends every phase. Otherwise one-shots end after fixed
            // tick counts, erase ends on release, and music ends when the caster is freed.
            boolean ending = !EFFECTS.containsValue(f) || f.cancelled
                || phase == 0 && now() - started > 35
                || phase == 1 && f.released
                || phase == 2 && now() - started > 36
                || phase == 3 && now() - started > 134
                || phase == 5 && now() - started > 42
                || phase == 4 && (f.casterReleased || f.age(0) >= HakaiMath.casterReleaseTick(f.duration));
            // The fade is set once, from the current volume, lasting 30 ticks for music, 16 for
            // erase and 8 for the rest.
            if (ending && fadeTicks < 0) { fadeTicks = phase == 4 ? 30 : phase == 1 ? 16 : 8; fadeVolume = field_5442; }
            // During a fade, the return skips the per-phase volume updates. When the fade
            // finishes, looping is turned off and the sound stops.
            if (fadeTicks >= 0) { field_5442 = fadeVolume * (float) HakaiMath.fadeGain(++fadeAge, fadeTicks); if (fadeAge >= fadeTicks) { field_5446 = false; method_24876(); } return; }
            if(phase==1){
                // Erase volume swells from .14 to .47 with progress and is cut to 45% while the
                // voice has started and age is under 134. Pitch rises from .86 to 1.16. At
                // progress .5 the volume is .305, or .137 when cut.
                field_5442=(.14f+f.progress(0)*.33f)*(f.voiceStarted&&f.age(0)<134?.45f:1f);
                field_5441=.86f+f.progress(0)*.30f;
            }
            // Release volume eases from .32 to 0 over 36 ticks.
            if (phase == 2) field_5442 = .32f * (float) (1 - SpiritBombMath.smooth((now() - started) / 36.0));
            if (phase == 4) field_5442 = (float) HakaiMath.musicGain(f.age(0), f.duration);
        }
    }

    static boolean musicPlaying(Effect fx) {
        // Requires the sound to be unfinished and reported as playing by the sound manager.
        return SOUNDS.stream().anyMatch(s -> s.f == fx && s.phase == 4 && !s.method_4793()
                && class_310.method_1551().method_1483().method_4877(s));
    }
    static boolean musicImpactPlaying(Effect fx) {
        return SOUNDS.stream().anyMatch(s -> s.f == fx && s.phase == 5 && !s.method_4793()
                && class_310.method_1551().method_1483().method_4877(s));
    }
    /**
     * True only mid-fade, with the fade set, unfinished and volume above zero.
     */
    static boolean erasureFading(Effect fx) { return SOUNDS.stream().anyMatch(s -> s.f == fx && s.phase == 1 && s.fadeTicks > 0 && s.fadeAge < s.fadeTicks && s.method_4781() > 0 && class_310.method_1551().method_1483().method_4877(s)); }
    static boolean musicFading(Effect fx) { return SOUNDS.stream().anyMatch(s -> s.f == fx && s.phase == 4 && s.fadeTicks > 0 && s.fadeAge < s.fadeTicks && class_310.method_1551().method_1483().method_4877(s)); }
}
