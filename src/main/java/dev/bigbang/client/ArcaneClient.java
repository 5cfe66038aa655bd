/*
 * Tracks and presents, on the client, timed spell effects of three kinds that the server starts,
 * updates and ends. Network receivers check each payload and store effects in EFFECTS by effect
 * id, keeping one per owner and at most 32 in all. tick plays cue sounds as an effect's age passes
 * its charge, contact and transform times, and drops stale entries. At render time, pose bends the
 * caster's model parts, and prepare and visualScale move, turn and scale the target's model toward
 * the anchor the server sent. All of this state is static, and a change of world clears it.
 */
package dev.bigbang.client;

import dev.bigbang.ArcaneManager;
import dev.bigbang.ArcaneMath;
import dev.bigbang.ArcanePlacement;
import dev.bigbang.BigBangMod;
import dev.bigbang.PresentationLedger;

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
import net.minecraft.class_1510;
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
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class ArcaneClient {
    /**
     * START reads an unsigned byte and indexes values() with it, so the order of these constants
     * decides which kind each byte selects; bytes at or above the constant count are dropped.
     */
    public enum Kind {
        DONUTS(ArcaneManager.Kind.DONUTS),
        MAFUBA(ArcaneManager.Kind.MAFUBA),
        CANDY(ArcaneManager.Kind.CANDY);

        final ArcaneManager.Kind shared;

        Kind(ArcaneManager.Kind shared) {
            this.shared = shared;
        }
    }

    /**
     * Fields read from the START packet are final; anchor, previousAnchor and serverAge change
     * only through update, tick keeps lastAge for cue detection, and prepare sets playerTarget,
     * which restoration reads.
     */
    public static final class Effect {
        public final Kind kind;
        public final UUID id, owner, targetUuid;
        public final long started;
        public final int target;
        public final boolean right;
        public final class_243 origin, feet, aim;
        public final float width, height;
        /**
         * Both anchors start at feet, so until the first update arrives the interpolation in
         * anchor(delta) returns feet.
         */
        public class_243 anchor, previousAnchor;
        public int serverAge;
        public boolean transformed;
        public boolean playerTarget;
        public float lastAge;
        ArcaneDragonPresentation.Geometry dragonGeometry;
        public final Vector3f base = new Vector3f(), up = new Vector3f(0, 1, 0);

        Effect(Kind kind, UUID id, UUID owner, long started, int target, boolean right,
               class_243 origin, class_243 feet, class_243 aim, float width, float height, UUID targetUuid) {
            this.kind = kind; this.id = id; this.owner = owner; this.started = started; this.target = target; this.right = right;
            this.origin = origin; this.feet = feet; this.aim = aim; this.width = width; this.height = height;
            this.targetUuid = targetUuid; this.previousAnchor = feet; this.anchor = feet;
        }
        public int charge() { return ArcaneMath.charge(kind.shared); }
        public int contact() { return ArcaneMath.contact(kind.shared); }
        public int transform() { return ArcaneMath.transform(kind.shared); }
        public int end() { return ArcaneMath.end(kind.shared); }
        /**
         * Age is world time minus the start time plus the partial tick, e.g. started 100, world
         * time 130 and delta 0.5 give 30.5; with no world it returns end()+1, which is past every
         * active window.
         */
        public float age(float delta) {
            class_638 world = class_310.method_1551().field_1687;
            return world == null ? end() + 1 : world.method_8510() - started + delta;
        }
        /**
         * Outside the contact..transform window, the result blends from previousAnchor toward
         * anchor by how far age runs past serverAge, clamped to 0..1, so serverAge 40 and age 40.3
         * give 30% of the step. Inside the window, the ArcaneMath path from feet is used, and
         * ArcanePlacement constrains it only when the entity with that network id also carries
         * targetUuid and is not a class_1510.
         */
        public class_243 anchor(float delta) {
            float age = age(delta);
            if (age < contact() || age >= transform())
                return previousAnchor.method_35590(anchor, clamp(age - serverAge));
            class_243 desired = ArcaneMath.target(kind.shared, feet, age);
            class_638 world = class_310.method_1551().field_1687;
            class_1297 victim = world == null ? null : world.method_8469(target);
            if (victim != null && (!targetUuid.equals(victim.method_5667()) || victim instanceof class_1510))
                return desired;
            return victim == null ? desired : ArcanePlacement.constrain(world, victim, feet, desired);
        }
        /**
         * Falls back to the origin sent in START when the owner is not found in the current world.
         */
        public class_243 eye(float delta) {
            class_638 world = class_310.method_1551().field_1687;
            class_1657 player = world == null ? null : world.method_18470(owner);
            return player == null ? origin : player.method_5836(delta);
        }
        /**
         * Lifts the anchor by 52% of the sent height, e.g. height 2.0 raises it by 1.04.
         */
        public class_243 centre(float delta) {
            return anchor(delta).method_1031(0, height * 0.52, 0);
        }
        public float progress(float delta) { return (float) ArcaneMath.progress(kind.shared, age(delta)); }
        /**
         * Ramps smoothly from 0 at end-10 to 1 at end, and only for player targets; with end 100
         * and age 95 the input is 0.5, which smooths to 0.5.
         */
        public float restoration(float delta) {
            return playerTarget ? (float) smooth((age(delta) - end() + 10.0F) / 10.0F) : 0.0F;
        }
        /**
         * Stale ticks are ignored. A newer tick moves anchor into previousAnchor so interpolation
         * spans the latest server step, while a repeat of the same tick only overwrites anchor.
         */
        void update(int tick, class_243 position, boolean transformed) {
            if (tick < serverAge) return;
            if (tick > serverAge) { previousAnchor = anchor; serverAge = tick; }
            anchor = position; this.transformed = transformed;
        }
    }

    /**
     * Insertion order is kept, so the cap in START evicts the earliest inserted effect; receivers
     * change this map only inside client.execute.
     */
    public static final Map<UUID, Effect> EFFECTS = new LinkedHashMap<>();
    /**
     * Holds every sound started by play so clear can stop them and play can cap their number.
     */
    private static final List<Sound> SOUNDS = new ArrayList<>();
    private static final PresentationLedger LEDGER = new PresentationLedger();
    /**
     * Compared by reference with the client's current world to detect a world change.
     */
    private static Object worldIdentity;

    private static class_243 vec(class_2540 buf) { return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble()); }
    /**
     * Rejects NaN or infinite components, horizontal coordinates at or beyond 3.1E07 and vertical
     * ones at or beyond 1,000,000.
     */
    private static boolean finite(class_243 v) {
        return Double.isFinite(v.field_1352) && Double.isFinite(v.field_1351) && Double.isFinite(v.field_1350) && Math.abs(v.field_1352) < 3.1E07 && Math.abs(v.field_1350) < 3.1E07 && Math.abs(v.field_1351) < 1_000_000;
    }

    public static void initialize() {
        CoreShaderRegistrationCallback.EVENT.register(registry -> {
            registry.register(BigBangMod.id("arcane_energy"), class_290.field_20887, program -> ArcaneRenderer.energy = program);
            registry.register(BigBangMod.id("arcane_vortex"), class_290.field_20887, program -> ArcaneRenderer.vortex = program);
            registry.register(BigBangMod.id("arcane_transmute"), class_290.field_1580, program -> ArcaneMaterial.shader = program);
        });
        WorldRenderEvents.LAST.register(ArcaneRenderer::render);
        // Every field is read in wire order on the receiving thread; the kind check, the value
        // checks and all state changes come after, and the state changes run on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(ArcaneManager.START, (client, handler, buf, sender) -> {
            int kind = buf.readUnsignedByte();
            UUID id = buf.method_10790();
            UUID owner = buf.method_10790();
            long time = buf.readLong();
            int target = buf.method_10816();
            boolean right = buf.readBoolean();
            class_243 eye = vec(buf), feet = vec(buf), aim = vec(buf);
            float width = buf.readFloat(), height = buf.readFloat();
            UUID targetUuid = buf.method_10790();
            if (kind >= Kind.values().length) return;
            Effect e = new Effect(Kind.values()[kind], id, owner, time, target, right, eye, feet, aim, width, height, targetUuid);
            client.execute(() -> {
                // The start is dropped when there is no world, when a vector fails finite, when
                // aim's method_1027 is below 0.5, when a size is not finite, not positive or above
                // 100, or when the age lies outside -8..end.
                if (client.field_1687 == null || !finite(eye) || !finite(feet) || !finite(aim) || aim.method_1027() < 0.5
                    || !Float.isFinite(width) || !Float.isFinite(height) || width <= 0 || height <= 0
                    || width > 100 || height > 100 || e.age(0) < -8 || e.age(0) > e.end()) return;
                // A start that arrives in a new world first clears everything left from the
                // previous one.
                if (worldIdentity != client.field_1687) { if (worldIdentity != null) clear(client); worldIdentity = client.field_1687; }
                // Goes on only when LEDGER.accept admits this owner, id and time.
                if (!LEDGER.accept(owner, id, time, 0)) return;
                // Removing the owner's earlier effect keeps one effect per owner, which casting
                // and local rely on.
                EFFECTS.values().removeIf(old -> old.owner.equals(owner));
                if (EFFECTS.size() >= 32) EFFECTS.remove(EFFECTS.keySet().iterator().next());
                EFFECTS.put(id, e);
                // Setting lastAge just below the current age lets tick fire a cue whose time
                // equals the age at arrival.
                e.lastAge = e.age(0) - 0.01F;
                CinematicController.charging(owner);
                if (client.field_1724 != null && client.field_1724.method_5667().equals(owner)) ArcaneCamera.clear();
                // The charge sound is played only for starts received within the first 8 ticks of
                // the effect.
                if (e.age(0) < 8) play(e, switch (e.kind) {
        case DONUTS -> "gd_charge";
        case MAFUBA -> "mf_charge";
        case CANDY -> "cb_charge";
    }, 0.52F, 1F, eye, true);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(ArcaneManager.UPDATE, (client, handler, buf, sender) -> {
            UUID id = buf.method_10790(); int age = buf.method_10816(); class_243 anchor = vec(buf); boolean transformed = buf.readBoolean();
            // Updates for unknown ids, for ages outside 0..end+5 or for non-finite anchors are
            // ignored.
            client.execute(() -> { Effect e = EFFECTS.get(id); if (e != null && age >= 0 && age <= e.end() + 5 && finite(anchor)) e.update(age, anchor, transformed); });
        });
        ClientPlayNetworking.registerGlobalReceiver(ArcaneManager.END, (client, handler, buf, sender) -> {
            // The boolean is read and discarded; any END removes the effect outright.
            UUID id = buf.method_10790(); buf.readBoolean();
            client.execute(() -> EFFECTS.remove(id));
        });
    }

    /**
     * Returns the first effect whose owner matches, or null.
     */
    public static Effect casting(UUID uuid) {
        for (Effect e : EFFECTS.values()) if (e.owner.equals(uuid)) return e;
        return null;
    }

    public static Effect local() {
        class_746 player = class_310.method_1551().field_1724;
        return player == null ? null : casting(player.method_5667());
    }

    public static boolean blocked() { return local() != null; }

    public static Effect effect(class_1297 entity) {
        if (entity == null) return null;
        // A match needs both the network id and the UUID, with age in the contact..transform
        // window; a player target stays locked until end unless the kind is DONUTS.
        for (Effect e : EFFECTS.values()) if (e.target == entity.method_5628() && e.targetUuid.equals(entity.method_5667()) && e.age(0) >= e.contact() && e.age(0) < (entity instanceof class_1657 && e.kind != Kind.DONUTS ? e.end() : e.transform())) return e;
        return null;
    }

    public static Effect targetEffect(class_1297 entity) { return effect(entity); }
    public static void prepare(class_1297 entity, class_4587 matrices, float delta) {
        Effect e = effect(entity); if (e != null) prepare(e, entity, delta, matrices);
    }

    /**
     * True when the entity is casting an effect or is currently held by one.
     */
    public static boolean locked(class_1297 entity) {
        if (entity == null) return false;
        if (casting(entity.method_5667()) != null) return true;
        Effect f = effect(entity);
        return f != null;
    }

    public static void tick(class_310 mc) {
        // A world change is checked before anything else so stale effects never reach the cue
        // loop.
        if (mc.field_1687 != worldIdentity) { if (worldIdentity != null) clear(mc); worldIdentity = mc.field_1687; }
        if (mc.field_1687 == null) return;
        // Drops effects aged below -8 or past end+6, and those whose owner is not in the world.
        EFFECTS.values().removeIf(e -> e.age(0) < -8 || e.age(0) > e.end() + 6 || mc.field_1687.method_18470(e.owner) == null);
        for (Effect e : EFFECTS.values()) {
            float age = e.age(0);
            // Each cue fires at most once per effect, because lastAge is advanced after all three
            // checks.
            if (crossed(e, e.charge(), age)) play(e, switch (e.kind) { case DONUTS -> "gd_cast"; case MAFUBA -> "mf_vortex"; case CANDY -> "cb_fire"; }, 0.65F, 1F, e.eye(0), false);
            if (crossed(e, e.contact(), age) && e.kind != Kind.MAFUBA) play(e, e.kind == Kind.DONUTS ? "gd_bind" : "cb_transform", 0.66F, 1F, e.feet, false);
            if (crossed(e, e.transform(), age)) play(e, switch (e.kind) { case DONUTS -> "gd_burst"; case MAFUBA -> "mf_seal"; case CANDY -> "cb_finish"; }, 0.70F, 1F, e.feet, false);
            e.lastAge = age;
        }
        // Sounds whose method_4793 reports true are removed from the list.
        SOUNDS.removeIf(Sound::method_4793);
        ArcaneMaterial.prune();
    }
    /**
     * True only when the cue lies between the previous and the current age and was passed less
     * than 6 ticks ago, e.g. lastAge 29, now 31 and cue 30 fire, but now 37 does not.
     */
    private static boolean crossed(Effect e, int cue, float now) { return e.lastAge < cue && now >= cue && now - cue < 6.0F; }

    public static void clear(class_310 mc) {
        EFFECTS.clear(); LEDGER.clear(); ArcaneCamera.clear(); ArcaneMaterial.clear();
        for (Sound sound : SOUNDS) mc.method_1483().method_4870(sound);
        SOUNDS.clear();
    }

    /**
     * Returns false when the player casts nothing. Otherwise blend is entry times exit: entry
     * rises over the first 10 ticks, and exit starts falling at transform-5 and reaches 0 at
     * transform+13.
     */
    public static boolean pose(class_1657 player, class_630 right, class_630 left, class_630 head, class_630 body) {
        Effect e = casting(player.method_5667()); if (e == null) return false;
        float age = e.age(class_310.method_1551().method_1488());
        float entry = (float) smooth(age / 10.0F), exit = (float) (1.0 - smooth((age - e.transform() + 5.0F) / 18.0F)), blend = entry * exit;
        // right picks which arm casts; the other arm gets the mirrored, smaller pose.
        class_630 arm = e.right ? right : left, other = e.right ? left : right;
        if (e.kind == Kind.MAFUBA) {
            // MAFUBA moves both arms together, with yaw and roll negated on the left, through
            // three stages: opening up to charge, redirecting from contact to 82, and sealing as
            // the effect collapses.
            double open = ArcaneMath.stage(age, 12.0, e.charge()), redirect = ArcaneMath.stage(age, e.contact(), 82.0), seal = ArcaneMath.collapse(e.kind.shared, age), pulse = Math.sin(age * 0.16) * 0.025;
            right.field_3654 = left.field_3654 = (float) (-1.15 - 0.40 * open + 0.19 * redirect + 0.24 * seal + pulse) * blend;
            right.field_3675 = (float) (-0.94 + 0.30 * open + 0.20 * redirect + 0.23 * seal) * blend; left.field_3675 = -right.field_3675;
            right.field_3674 = (float) (-0.34 + 0.17 * seal) * blend; left.field_3674 = -right.field_3674;
            body.field_3654 = (float) (-0.09 - 0.09 * redirect + 0.08 * seal) * blend; body.field_3675 = (float) (Math.sin(age * 0.055) * 0.035 * redirect) * blend;
        } else if (e.kind == Kind.DONUTS) {
            // cast rises from charge-4 over 9 ticks and swings the casting arm's pitch from -2.91
            // to -1.49.
            float cast = (float) smooth((age - e.charge() + 4.0F) / 9.0F);
            arm.field_3654 = (-2.91F * (1.0F - cast) - 1.49F * cast) * blend;
            arm.field_3675 = (head.field_3675 * 0.40F * cast + (float) Math.sin(age * 0.25) * 0.045F * (1.0F - cast)) * blend;
            arm.field_3674 = (e.right ? -0.12F : 0.12F) * blend; other.field_3654 = -0.30F * blend; other.field_3674 = (e.right ? 0.12F : -0.12F) * blend;
            body.field_3675 = (e.right ? 0.16F : -0.16F) * cast * blend;
        } else {
            // fire runs from charge-6 to contact; the arm also follows part of the head's pitch
            // and yaw.
            double fire = ArcaneMath.stage(age, e.charge() - 6, e.contact()), pulse = Math.sin(age * 0.14) * 0.018 * fire;
            arm.field_3654 = (float) (-1.25 - 0.24 * fire + head.field_3654 * 0.35 + pulse) * blend;
            arm.field_3675 = (head.field_3675 * 0.35F + (float) Math.sin(age * 0.09) * 0.025F) * blend;
            arm.field_3674 = (e.right ? -0.11F : 0.11F) * blend; other.field_3654 = (float) (-0.25 - 0.30 * fire) * blend; other.field_3675 = (e.right ? 0.35F : -0.35F) * blend;
            body.field_3675 = (e.right ? 0.15F : -0.15F) * blend; body.field_3654 = -0.055F * (float) fire * blend;
        }
        return true;
    }

    public static void prepare(Effect e, class_1297 entity, float delta, class_4587 matrices) {
        // This must run before restoration is read on the next line, which depends on
        // playerTarget.
        e.playerTarget = entity instanceof class_1657;
        double progress = e.progress(delta), restore = e.restoration(delta);
        // The offset from the entity's method_30950(delta) position to the effect anchor moves the
        // model onto the anchor.
        class_243 offset = e.anchor(delta).method_1020(entity.method_30950(delta));
        matrices.method_22904(offset.field_1352, offset.field_1351, offset.field_1350);
        if (e.kind == Kind.MAFUBA) {
            double spin = ArcaneMath.spiral(e.age(delta));
            // Each rotation is scaled by 1-restore, so a restored player target unwinds to no
            // rotation.
            matrices.method_22907(class_7833.field_40716.rotation((float) (spin * (1.0 - restore))));
            matrices.method_22907(class_7833.field_40718.rotation((float) (Math.sin(spin) * 0.23 * Math.sin(progress * Math.PI) * (1.0 - restore))));
            matrices.method_22907(class_7833.field_40714.rotation((float) (Math.cos(spin) * 0.14 * Math.sin(progress * Math.PI) * (1.0 - restore))));
            double scale = visualScale(e, delta);
            // The vertical scale stretches by up to 19% at mid progress.
            matrices.method_22905((float) scale, (float) (scale * (1.0 + 0.19 * Math.sin(progress * Math.PI) * (1.0 - restore))), (float) scale);
        } else if (e.kind == Kind.CANDY) {
            double scale = visualScale(e, delta);
            matrices.method_22905((float) scale, (float) scale, (float) scale);
            matrices.method_22907(class_7833.field_40716.rotation((float) ((progress * 2.2 + 0.045 * Math.sin(e.age(delta) * 0.12)) * (1.0 - restore))));
        }
        // For a dragon target, gradually shift its geometry so its base settles onto the anchor.
        Vector3f materialBase = new Vector3f();
        if (entity instanceof class_1510) {
            ArcaneDragonPresentation.Geometry geometry = ArcaneDragonPresentation.geometry(e, delta);
            // settle goes from 0 to 1 over the 10 ticks after contact, moving the geometry
            // gradually rather than at once.
            double settle = ArcaneMath.stage(e.age(delta), e.contact(), e.contact() + 10);
            matrices.method_22904(-geometry.x() * settle, -geometry.bottom() * settle, -geometry.z() * settle);
            materialBase.y = (float) geometry.bottom();
        }
        // After all transforms, the base point (the origin, or the geometry bottom for class_1510)
        // and the unit up direction are written into e.base and e.up.
        Matrix4f matrix = matrices.method_23760().method_23761();
        matrix.transformPosition(materialBase, e.base);
        matrix.transformDirection(new Vector3f(0, 1, 0), e.up);
        e.up.normalize();
    }

    static double clamp(double value) { return Math.max(0, Math.min(1, value)); }
    /**
     * Smoothstep on the clamped input, e.g. 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    static double smooth(double value) { value = clamp(value); return value * value * (3 - 2 * value); }

    /**
     * MAFUBA shrinks toward a floor of 0.018, and by a further 45% at most when the effect holds a
     * dragon; CANDY shrinks to 0.16 at full collapse; DONUTS stays at 1. Restoration pulls the
     * result back toward 1, e.g. s 0.16 with restore 0.5 gives 0.58.
     */
    static double visualScale(Effect e, float delta) {
        double collapse = ArcaneMath.collapse(e.kind.shared, e.age(delta));
        double s = e.kind == Kind.MAFUBA ? Math.max(0.018, 1 - 0.982 * collapse) : e.kind == Kind.CANDY ? 1 - 0.84 * collapse : 1;
        if (e.kind == Kind.MAFUBA && ArcaneDragonPresentation.dragon(e))
            s *= 1 - 0.45 * ArcaneMath.stage(e.age(delta), e.contact(), 82.0);
        return s + (1 - s) * e.restoration(delta);
    }

    private static void play(Effect e, String name, float gain, float pitch, class_243 point, boolean charge) {
        // Once the list holds more than 128 sounds, the oldest is stopped and dropped before a new
        // one is added.
        if (SOUNDS.size() > 128) class_310.method_1551().method_1483().method_4870(SOUNDS.remove(0));
        Sound sound = new Sound(e, class_3414.method_47908(BigBangMod.id(name)), gain, pitch, point, charge);
        SOUNDS.add(sound); class_310.method_1551().method_1483().method_4873(sound);
    }
    /**
     * A sound bound to one effect, whose volume is recomputed from the effect's age on every
     * update.
     */
    private static final class Sound extends class_1101 {
        final Effect e; final float gain; final boolean charge; final float born; int fade; float captured;
        Sound(Effect e, class_3414 event, float gain, float pitch, class_243 point, boolean charge) {
            super(event, class_3419.field_15248, class_5819.method_43047());
            this.e = e; this.gain = gain; this.field_5441 = pitch; this.charge = charge; this.field_5442 = gain;
            born = e.age(0); field_5446 = false; field_5439 = point.field_1352; field_5450 = point.field_1351; field_5449 = point.field_1350;
            class_746 player = class_310.method_1551().field_1724;
            // For the local owner, the position is zeroed and two more fields are set in place of
            // the point given, so the owner's copy is placed differently from what other players
            // hear.
            if (player != null && player.method_5667().equals(e.owner)) { field_18936 = true; field_5440 = class_1113.class_1114.field_5478; field_5439 = field_5450 = field_5449 = 0; }
        }
        /**
         * Ends at once without a world. A sound is ending when its effect is gone, or when it is a
         * charge sound past charge; it then keeps the volume from the first ending tick and fades
         * it to 0 over 12 updates before stopping. Otherwise the volume fades over the last 18
         * ticks before end, and charge sounds also rise from 38% to full across charge. Any sound
         * stops once 200 ticks have passed since it was made.
         */
        @Override public void method_16896() {
            if (class_310.method_1551().field_1687 == null) { method_24876(); return; }
            double age = e.age(0);
            boolean ending = !EFFECTS.containsKey(e.id) || charge && age >= e.charge();
            if (ending) {
                if (fade == 0) captured = field_5442;
                field_5442 = captured * (float) (1 - smooth(++fade / 12.0));
                if (fade >= 12) method_24876();
            } else field_5442 = gain * (float) (1 - smooth((age - e.end() + 18.0) / 18.0)) * (charge ? (float) (0.38 + 0.62 * smooth(age / e.charge())) : 1);
            if (age - born > 200) method_24876();
        }
    }
}
