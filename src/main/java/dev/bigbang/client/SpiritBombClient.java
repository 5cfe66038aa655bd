/*
 * Client-side presentation of a charged sphere attack. Four packet receivers parse charge, cancel,
 * throw and impact data on the network thread, then hand off to the client thread through
 * mc.execute. There each packet is checked against its Stamp and the ledger before it changes the
 * shared static maps and lists. Every tick expires stale charges, bombs and sounds and fires
 * periodic gather cues, and renderer, HUD and shake code read the same state. clear empties all of
 * it and stops every tracked sound.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.BlastSounds;
import dev.bigbang.PresentationLedger;
import dev.bigbang.PresentationTimeline;
import dev.bigbang.SpiritBombMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_746;

public final class SpiritBombClient {
    /**
     * A donor is an entity id plus the position sent in the packet, which is used whenever that
     * entity is not loaded in the current client world.
     */
    public record Donor(int id, class_243 fallback) {
        public class_243 position(float delta) {
            class_310 mc = class_310.method_1551();
            class_1297 e = mc.field_1687 == null ? null : mc.field_1687.method_8469(id);
            // A live donor is placed at its interpolated position, raised by 0.65 of its height.
            return e == null ? fallback : e.method_30950(delta).method_1031(0, e.method_17682() * 0.65, 0);
        }
    }
    public record Charge(UUID owner, long started, int duration, double maximum, List<Donor> donors, UUID id) {
        public double progress(float delta) {
            // Elapsed ticks since the charge began, plus the partial tick, are mapped through
            // PresentationTimeline.charge against the duration.
            return PresentationTimeline.charge(now() - started + delta, duration);
        }
        public double radius(float delta) {
            return SpiritBombMath.radius(progress(delta), maximum);
        }
        public class_243 centre(float delta) {
            class_1657 p = class_310.method_1551().field_1687.method_18470(owner);
            // The sphere sits above the owner by a height derived from its current radius. If the
            // owner is not in the world, the zero vector is used.
            return p == null ? class_243.field_1353 : p.method_30950(delta).method_1031(0, SpiritBombMath.height(radius(delta)), 0);
        }
    }
    public record Fragment(class_2338 position, class_2680 state) {}

    /**
     * impacted stays -1 while the bomb is in flight. The impact packet sets it to the impact tick
     * and fills burst, contact, crater and fragments.
     */
    public static final class Bomb {
        public final UUID id, owner;
        public final class_243 origin, direction;
        public final double radius, speed, range;
        public final long started, castStarted;
        public long impacted = -1L;
        public class_243 burst, contact;
        public double crater;
        public List<Fragment> fragments = List.of();
        Bomb(UUID id, UUID owner, class_243 origin, class_243 dir, double radius, double speed, double range,
                long started, long castStarted) {
            this.id = id; this.owner = owner; this.origin = origin; this.direction = dir; this.radius = radius;
            this.speed = speed; this.range = range; this.started = started;
            this.castStarted = castStarted;
        }
        public class_243 centre(float delta) {
            // In flight the bomb is origin + direction × distance, with the distance clamped to
            // [0, range]. For example, speed 2 at 5.5 ticks gives 11. After impact it is fixed at
            // burst.
            return impacted >= 0 ? burst : origin.method_1019(direction.method_1021(Math.max(0, Math.min(range,
                    (now() - started + delta) * speed))));
        }
        /**
         * Only meaningful once impacted >= 0. It is clamped at zero so partial ticks never give a
         * negative age.
         */
        public float impactAge(float delta) { return Math.max(0, now() - impacted + delta); }
    }

    /**
     * Keyed by owner, so a newer charge from the same owner replaces the older one.
     */
    public static final Map<UUID, Charge> CHARGES = new HashMap<>();
    public static final List<Bomb> BOMBS = new ArrayList<>();
    private static final List<SpiritSound> SOUNDS = new ArrayList<>();
    private static final PresentationLedger LEDGER = new PresentationLedger();
    /**
     * Maps a charge id to the last 36-tick gather bucket already cued.
     */
    private static final Map<UUID, Long> GATHER_CUES = new HashMap<>();

    /**
     * Uses world time, and 0 when no world is loaded.
     */
    static long now() { class_638 w = class_310.method_1551().field_1687; return w == null ? 0 : w.method_8510(); }
    private static class_243 vec(class_2540 buf) { return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble()); }
    private static Stamp stamp(class_2540 buf, UUID fallback) {
        // With no trailing bytes, the stamp has a null dimension, the caller's fallback id, and
        // both times set to now. Otherwise the version must be 1, and a throw drops the packet.
        if (!buf.isReadable()) return new Stamp(null, fallback, now(), now());
        int version = buf.method_10816();
        if (version != 1) throw new IllegalArgumentException("Unsupported Spirit presentation version: " + version);
        return new Stamp(buf.method_10810(), buf.method_10790(), buf.readLong(), buf.readLong());
    }

    public static void initialize() {
        CoreShaderRegistrationCallback.EVENT.register(ctx -> { SpiritSphereMesh.warm();
            ctx.register(BigBangMod.id("spirit"), class_290.field_20887, s -> SpiritBombRenderer.sphereShader = s); });
        BuiltinItemRendererRegistry.INSTANCE.register(BigBangMod.SPIRIT_BOMB, (stack, mode, matrices, consumers, light, overlay) ->
                FusionCoreRenderer.renderSpirit(mode, matrices, consumers));
        WorldRenderEvents.LAST.register(SpiritBombRenderer::render);
        HudRenderCallback.EVENT.register(SpiritBombClient::hud);

        ClientPlayNetworking.registerGlobalReceiver(BigBangMod.SPIRIT_CHARGE, (mc, handler, buf, sender) -> {
            UUID owner = buf.method_10790(); int duration = buf.method_10816(); double radius = buf.readDouble();
            int count = buf.method_10816(); List<Donor> donors = new ArrayList<>();
            for (int i = 0; i < count; i++) donors.add(new Donor(buf.method_10816(), vec(buf)));
            // An unstamped charge gets a random id, so it cannot match any earlier cast.
            Stamp timing = stamp(buf, UUID.randomUUID());
            mc.execute(() -> {
                // The packet is rejected in any of three cases: wrong dimension, older than the
                // tick expiry window (duration + 30), or refused by the ledger for phase 0.
                if (!timing.matches(mc) || now() - timing.phaseStarted > duration + 30 ||
                        !LEDGER.accept(owner, timing.id, timing.castStarted, 0)) return;
                CHARGES.put(owner, new Charge(owner, timing.phaseStarted, duration, radius, List.copyOf(donors), timing.id));
                // The bucket is seeded to the one already passed so a late packet does not replay
                // old cues. At 60 ticks in, floorDiv(42, 36) = 1, so the next cue is bucket 2. At
                // 10 ticks in, floorDiv(-8, 36) = -1, so bucket 0 still fires at tick 18.
                GATHER_CUES.put(timing.id, Math.floorDiv(now() - timing.phaseStarted - 18, 36));
                CinematicController.charging(owner); play(owner, BlastSounds.SPIRIT_CHARGE, 0, null, true, timing.id, timing.phaseStarted);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(BigBangMod.SPIRIT_CANCEL, (mc, handler, buf, sender) -> {
            UUID owner = buf.method_10790(); Stamp timing = stamp(buf, owner);
            mc.execute(() -> {
                // An unstamped cancel clears the owner's charge whatever its id.
                if (timing.dimension == null) { CHARGES.remove(owner); return; }
                if (!timing.matches(mc) || !LEDGER.accept(owner, timing.id, timing.castStarted, 3)) return;
                // A stamped cancel removes the charge only when its id matches, so a cancel for an
                // older cast leaves a newer charge alone.
                CHARGES.computeIfPresent(owner, (key, c) -> c.id.equals(timing.id) ? null : c);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(BigBangMod.SPIRIT_THROW, (mc, handler, buf, sender) -> {
            UUID id = buf.method_10790(); UUID owner = buf.method_10790(); class_243 origin = vec(buf), dir = vec(buf);
            double r = buf.readDouble(), speed = buf.readDouble(), range = buf.readDouble();
            Stamp timing = stamp(buf, id);
            mc.execute(() -> {
                // The age limit equals the flight lifetime used in tick. For example, range 64 at
                // speed 2 gives ceil(32) + 40 = 72 ticks.
                if (!timing.matches(mc) || now() - timing.phaseStarted > Math.ceil(range / speed) + 40 ||
                        !LEDGER.accept(owner, id, timing.castStarted, 1)) return;
                if (timing.dimension == null) CHARGES.remove(owner);
                else CHARGES.computeIfPresent(owner, (key, c) -> c.id.equals(id) ? null : c);
                Bomb bomb = new Bomb(id, owner, origin, dir, r, speed, range, timing.phaseStarted, timing.castStarted);
                BOMBS.add(bomb);
                // The one-shot throw sound is gated on recentServerCue with window 4. The looping
                // flight sound below starts unconditionally.
                if (PresentationTimeline.recentServerCue(now(), timing.phaseStarted, 4))
                    play(owner, BlastSounds.SPIRIT_THROW, 1, bomb, false, id, timing.phaseStarted);
                play(owner, BlastSounds.SPIRIT_FLIGHT, 2, bomb, true, id, timing.phaseStarted);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(BigBangMod.SPIRIT_IMPACT, (mc, handler, buf, sender) -> {
            UUID id = buf.method_10790(); class_243 burst = vec(buf), contact = vec(buf); double crater = buf.readDouble();
            Stamp timing = stamp(buf, id); List<Fragment> pieces = new ArrayList<>();
            if (buf.isReadable()) {
                int n = buf.method_10816();
                // The fragment count must be 0 to 24. Anything else throws and drops the packet.
                if (n < 0 || n > 24) throw new IllegalArgumentException("Spirit fragment budget");
                for (int i = 0; i < n; i++) pieces.add(new Fragment(buf.method_10811(),
                        class_2248.method_9531(buf.method_10816())));
            }
            mc.execute(() -> {
                // 90 ticks matches the post-impact lifetime in tick.
                if (!timing.matches(mc) || now() - timing.phaseStarted > 90) return;
                BOMBS.stream().filter(b -> b.id.equals(id)).findFirst().ifPresent(b -> {
                    // An impact for an unknown bomb id does nothing. The ledger check for phase 2
                    // uses the bomb's stored owner.
                    if (!LEDGER.accept(b.owner, id, timing.castStarted, 2)) return;
                    b.impacted = timing.phaseStarted; b.burst = burst; b.contact = contact; b.crater = crater; b.fragments = List.copyOf(pieces);
                    if (PresentationTimeline.recentServerCue(now(), timing.phaseStarted, 4))
                        play(b.owner, BlastSounds.SPIRIT_IMPACT, 3, b, false, id, timing.phaseStarted);
                });
            });
        });
    }

    public static void clear(class_310 mc) {
        // Each sound is stopped through the sound manager before the list is dropped. Resetting
        // the ledger lets later casts be accepted fresh.
        for (SpiritSound s : SOUNDS) mc.method_1483().method_4870(s);
        SOUNDS.clear(); CHARGES.clear(); BOMBS.clear(); GATHER_CUES.clear(); LEDGER.clear(); SpiritBombCamera.clear();
    }

    public static void tick(class_310 mc) {
        if (mc.field_1687 == null) return;
        // A charge is removed when its owner is gone or it is past duration + 30. It is also
        // removed when, after a 10-tick grace period, the owner is no longer using the spirit bomb
        // item.
        CHARGES.entrySet().removeIf(e -> { class_1657 p = mc.field_1687.method_18470(e.getKey());
            Charge c = e.getValue(); return p == null || now() - c.started > c.duration + 30 ||
                    now() - c.started > 10 && (!p.method_6115() || !p.method_6030().method_31574(BigBangMod.SPIRIT_BOMB)); });
        // An impacted bomb lasts 90 ticks after impact. A flying bomb lasts ceil(range / speed) +
        // 40 ticks from its start.
        BOMBS.removeIf(b -> b.impacted >= 0 ? b.impactAge(0) > 90
                : now() - b.started > Math.ceil(b.range / b.speed) + 40);
        // Sounds that report themselves finished are dropped.
        SOUNDS.removeIf(class_1101::method_4793);
        // Cue entries whose charge has disappeared are discarded.
        GATHER_CUES.keySet().removeIf(id -> CHARGES.values().stream().noneMatch(c -> c.id.equals(id)));
        for (Charge c : CHARGES.values()) {
            // Plain division is safe here because the >= 18 check below keeps the numerator
            // non-negative. At 90 ticks, 72 / 36 = 2, giving a cue time of started + 90.
            long bucket = (now() - c.started - 18) / 36;
            if (now() - c.started >= 18 && bucket > GATHER_CUES.getOrDefault(c.id, -1L)) {
                GATHER_CUES.put(c.id, bucket);
                // The bucket is still recorded when there are no donors or the cue is stale, so
                // the sound is skipped rather than delayed.
                if (!c.donors.isEmpty() && PresentationTimeline.freshCue(now(), c.started + 18 + bucket * 36, 3))
                    play(c.owner, BlastSounds.SPIRIT_GATHER, 4, null, false, c.id, now());
            }
        }
    }

    public static Charge localCharge() { class_746 p = class_310.method_1551().field_1724;
        return p == null ? null : CHARGES.get(p.method_5667()); }
    public static Bomb localBomb() { class_746 p = class_310.method_1551().field_1724; if (p == null) return null;
        // Returns the most recently added bomb of the local player that is still flying or
        // impacted less than 70 ticks ago.
        return BOMBS.stream().filter(b -> b.owner.equals(p.method_5667()) && (b.impacted < 0 || b.impactAge(0) < 70))
                .reduce((a, b) -> b).orElse(null); }
    public static boolean active() { return localCharge() != null || localBomb() != null; }
    /**
     * True for 14 ticks after any of the owner's bombs is thrown.
     */
    public static boolean throwing(UUID owner) { return BOMBS.stream().anyMatch(b -> b.owner.equals(owner) && now() - b.started < 14); }
    public static float shake(float delta) { Charge c = localCharge(); Bomb b = localBomb();
        // A charge takes precedence and shakes by progress cubed × 0.20, giving 0.025 at half
        // progress. After impact the shake is 0.9·e^(−age/14), about 0.33 at age 14.
        return c != null ? (float) (Math.pow(c.progress(delta), 3) * 0.20) :
                b != null && b.impacted >= 0 ? (float) (0.9 * Math.exp(-b.impactAge(delta) / 14f)) : 0; }

    private static void hud(class_332 ctx, float delta) {
        class_310 mc = class_310.method_1551(); Charge c = localCharge();
        // Hidden when the local player has no charge or the HUD-hidden option is on.
        if (c == null || mc.field_1690.field_1842) return;
        int x = ctx.method_51421() / 2, y = 22;
        ctx.method_25294(x - 85, y, x + 85, y + 5, 0xAA08172D);
        // The fill covers 170 px × progress of the 170 px track, so half progress gives 85 px. The
        // percentage text below truncates.
        ctx.method_25294(x - 85, y, x - 85 + (int) (170 * c.progress(delta)), y + 5, 0xFF7CEDFF);
        ctx.method_27534(mc.field_1772, class_2561.method_43469("hud.bigbang100x.spirit",
                (int) (c.progress(delta) * 100)), x, y + 12, 0xC4F5FF);
    }

    private static void play(UUID owner, class_3414 sound, int phase, Bomb bomb, boolean repeat, UUID cast,
            long started) {
        // At most 24 tracked sounds exist at once. Further requests are silently skipped.
        if (SOUNDS.size() >= 24) return;
        SpiritSound s = new SpiritSound(owner, sound, phase, bomb, repeat, cast, started);
        SOUNDS.add(s); class_310.method_1551().method_1483().method_4873(s);
    }

    /**
     * Timing stamp read from a presentation packet; a null dimension means the packet carried none.
     */
    private record Stamp(class_2960 dimension, UUID id, long castStarted, long phaseStarted) {
        /**
         * A world must be loaded. A null dimension matches any world.
         */
        boolean matches(class_310 mc) { return mc.field_1687 != null && (dimension == null ||
                mc.field_1687.method_27983().method_29177().equals(dimension)); }
    }

    /** Phases: 0 charge, 1 throw, 2 flight, 3 impact, 4 gather. */
    private static final class SpiritSound extends class_1101 {
        /**
         * fading is -1 until an end condition is met, then counts down the remaining fade ticks.
         */
        final UUID owner, cast; final int phase; final Bomb bomb; final long started; int fading = -1;

        SpiritSound(UUID owner, class_3414 event, int phase, Bomb bomb, boolean loop, UUID cast, long started) {
            super(event, class_3419.field_15248, class_5819.method_43047());
            this.owner = owner; this.phase = phase; this.bomb = bomb; this.cast = cast; this.started = started;
            // Looping follows the repeat flag, with no delay. Gather cues play at 0.22 volume,
            // everything else at 0.65.
            field_5446 = loop; field_5451 = 0;
            field_5442 = phase == 4 ? 0.22f : 0.65f;
            class_310 mc = class_310.method_1551();
            class_1657 p = mc.field_1687 == null ? null : mc.field_1687.method_18470(owner);
            if (p != null) {
                field_5439 = p.method_23317(); field_5450 = p.method_23320(); field_5449 = p.method_23321();
            }
            // The local player's own sounds become relative to the listener at offset zero with a
            // different attenuation type, instead of following a world position.
            if (mc.field_1724 != null && owner.equals(mc.field_1724.method_5667())) {
                field_18936 = true; field_5440 = class_1113.class_1114.field_5478; field_5439 = 0; field_5450 = 0; field_5449 = 0;
            }
        }

        @Override
        public void method_16896() {
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null) { field_5446 = false; method_24876(); return; }
            Charge charge = CHARGES.get(owner);
            boolean ending = switch (phase) {
                // The charge sound ends once the owner's charge is gone or replaced by a different
                // cast. The throw, impact and gather sounds end at 40, 62 and 20 ticks. The flight
                // sound ends on impact or when the bomb is removed.
                case 0 -> charge == null || !charge.id.equals(cast);
                case 1 -> now() - started >= 40;
                case 2 -> bomb.impacted >= 0 || !BOMBS.contains(bomb);
                case 3 -> now() - started >= 62;
                case 4 -> now() - started >= 20;
                default -> false;
            };
            // The fade lasts eight ticks, multiplying volume by 0.72 each tick. From 0.65 that
            // ends near 0.047 before the sound stops.
            if (ending && fading < 0) fading = 8;
            if (fading >= 0) {
                field_5442 *= 0.72f;
                if (--fading <= 0) { field_5446 = false; method_24876(); }
                return;
            }
            // charge is non-null here because phase 0 would otherwise be ending. Volume rises from
            // 0.16 to 0.58 and pitch from 0.86 to 1.06 as progress goes 0 to 1.
            if (phase == 0) {
                field_5442 = 0.16f + (float) charge.progress(0) * 0.42f;
                field_5441 = 0.86f + (float) charge.progress(0) * 0.20f;
            }
            // The smooth argument runs from 0 at 35 ticks to 1 at 70.
            if (phase == 3) field_5442 = (float) (0.75 * (1 - SpiritBombMath.smooth((now() - started - 35) / 35.0)));
            // Non-relative sounds track the bomb centre if there is one, otherwise the owner's
            // eyes. With neither, they keep their last position.
            if (!field_18936) {
                class_1657 p = mc.field_1687.method_18470(owner);
                class_243 pos = bomb != null ? bomb.centre(0) : p == null ? null : p.method_33571();
                if (pos != null) { field_5439 = pos.field_1352; field_5450 = pos.field_1351; field_5449 = pos.field_1350; }
            }
        }
    }
}
