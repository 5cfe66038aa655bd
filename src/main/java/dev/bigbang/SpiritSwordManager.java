/*
 * Runs every spirit sword cast on the server from a single static list of Cast records. cast()
 * admits a player, picks a target, stores a new Cast and syncs it to viewers. Each tick() then
 * checks every cast, ends invalid ones through finish(), holds the owner and target in place, and
 * sweeps the blade from the last sampled age to the current one to hit entities and queue terrain.
 * After that it resyncs the cast and processes terrain, with the per-tick block budget split
 * evenly across casts. Other code reads the same list through casting, reserves, frozen and
 * anchor.
 */
package dev.bigbang;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class SpiritSwordManager {
    public static final class_2960 START = BigBangMod.id("spirit_sword_start");
    public static final class_2960 UPDATE = BigBangMod.id("spirit_sword_update");
    public static final class_2960 STOP = BigBangMod.id("spirit_sword_stop");
    /**
     * Every static method shares this list. tick and cancel remove entries through the iterator,
     * because any other structural change during that loop makes the ArrayList iterator throw
     * ConcurrentModificationException.
     */
    private static final List<Cast> ACTIVE = new ArrayList<>();

    /**
     * Per-cast state. The final fields are captured once at construction. contact, previousTip,
     * locked, struck and previousAge are advanced by tick and sweep.
     */
    static final class Cast {
        final UUID id = UUID.randomUUID();
        final class_3222 owner;
        final class_3218 world;
        final class_1309 target;
        final class_243 anchor;
        final class_243 origin;
        final class_243 aim;
        final long start;
        final boolean right;
        final double range;
        final float damage;
        class_243 contact;
        class_243 previousTip;
        boolean locked;
        boolean struck;
        /**
         * Starts equal to SpiritSwordMath.CHARGE, so the first sweep samples from the end of the
         * charge onward.
         */
        int previousAge = 22;
        final Set<UUID> viewers = new HashSet<>();
        /**
         * Maps a victim UUID to a bitmask with one bit per stroke index, so a victim is damaged at
         * most once in each stroke.
         */
        final Map<UUID, Integer> touched = new HashMap<>();
        /**
         * Block positions queued by sweep and drained a budgeted amount per tick. seen is passed
         * with it to queueSegment.
         */
        final ArrayDeque<class_2338> terrain = new ArrayDeque<>();
        final Set<class_2338> seen = new HashSet<>();

        Cast(class_3222 player, class_1309 target) {
            owner = player; world = player.method_51469(); this.target = target;
            // Player targets are registered as fighters for this cast.
            if (this.target instanceof class_3222) KiAbilityCombat.fighter(this.target, id);
            anchor = player.method_19538(); origin = player.method_33571();
            // aim is final, so later turning by the owner never changes the sweep's reference
            // axis.
            aim = class_243.method_1030(player.method_36455(), player.method_36454()).method_1029();
            contact = PrecisionSupport.centre(target); start = world.method_8510();
            // The result is passed to every SpiritSwordMath call to mirror the blade's side
            // offsets.
            right = player.method_6068() == class_1306.field_6183;
            range = BigBangMod.CONFIG.spiritSwordRange; damage = BigBangMod.CONFIG.spiritSwordDamage;
            // Seed the first sweep from the blade tip at the end of the charge.
            previousTip = SpiritSwordMath.bladeEnd(origin, contact, aim, SpiritSwordMath.CHARGE, right);
        }
        /**
         * Measured in world-time ticks since the cast began. It is negative if world time moves
         * backwards, and tick treats that as invalid.
         */
        long age() { return world.method_8510() - start; }
    }

    /**
     * Linear scan that returns the first cast whose owner UUID matches, or null.
     */
    static Cast active(UUID id) { return ACTIVE.stream().filter(c -> c.owner.method_5667().equals(id)).findFirst().orElse(null); }
    public static boolean casting(UUID id) { return active(id) != null; }
    public static int activeCount() { return ACTIVE.size(); }
    public static int jobs() { return (int) ACTIVE.stream().filter(c -> !c.terrain.isEmpty()).count(); }
    /**
     * Example: the target of a cast aged 10 is reserved but not yet frozen. From age 22 (CHARGE)
     * through FINISH it is both.
     */
    public static boolean reserves(class_1297 entity) { return entity != null && entity.method_5805() && ACTIVE.stream().anyMatch(c -> entity.method_37908() == c.world && c.age() <= SpiritSwordMath.FINISH && (c.owner == entity || c.target == entity)); }
    /**
     * Because && binds tighter than ||, the owner counts as frozen from age 0, while the target
     * counts only once age reaches CHARGE.
     */
    public static boolean frozen(class_1297 entity) { return entity != null && entity.method_5805() && ACTIVE.stream().anyMatch(c -> entity.method_37908() == c.world && c.age() <= SpiritSwordMath.FINISH && (c.owner == entity || c.target == entity && c.age() >= SpiritSwordMath.CHARGE)); }
    public static class_243 anchor(class_1297 entity) {
        // frozen is tested for the entity across the whole list, not for c alone. The anchor
        // returned therefore comes from the first cast in list order where the entity is owner or
        // target.
        for (Cast c : ACTIVE) if (frozen(entity)) {
            if (c.owner == entity) return c.anchor;
            // Uses the same 0.55 × method_17682 downward offset as tick, so this position matches
            // where tick holds the target.
            if (c.target == entity) return c.contact.method_1031(0, -entity.method_17682() * .55, 0);
        }
        // Fallback when no cast freezes the entity: its own method_19538 position.
        return entity.method_19538();
    }

    public static class_1309 target(class_3222 player) { return PrecisionSupport.target(player, BigBangMod.CONFIG.spiritSwordRange); }

    /**
     * Order matters. A failed admission or a missing target returns false before any Cast is
     * created or any cooldown is set. On a miss the player is sent a translatable message.
     */
    public static boolean cast(class_3222 player) {
        if (!PrecisionSupport.admission(player, BigBangMod.SPIRIT_SWORD)) return false;
        class_1309 target = target(player);
        if (target == null) { player.method_7353(class_2561.method_43471("message.bigbang100x.spirit_sword_miss"), true); return false; }
        Cast c = new Cast(player, target); ACTIVE.add(c);
        player.method_5848(); player.method_7357().method_7906(BigBangMod.SPIRIT_SWORD, BigBangMod.CONFIG.spiritSwordCooldownTicks);
        sync(c); return true;
    }

    public static void tick(MinecraftServer server) { tick(server, BigBangMod.CONFIG.blocksPerTick); }
    public static void tick(MinecraftServer server, int terrainBudget) {
        // Example: a budget of 100 with 3 casts gives each 33, and the remainder of 1 goes unused.
        // A negative budget becomes 0, and an empty list divides by 1.
        int budget = Math.max(0, terrainBudget) / Math.max(1, ACTIVE.size());
        for (Iterator<Cast> it = ACTIVE.iterator(); it.hasNext();) {
            Cast c = it.next(); long age = c.age();
            // Also invalid when the server's player list maps the owner's UUID to a different
            // object than this owner, or when the owner's block position fails
            // PrecisionSupport.accessible.
            boolean invalid = age < 0 || age > SpiritSwordMath.END || !c.owner.method_5805() || c.owner.method_7325() || c.owner.method_37908() != c.world
                || server.method_3760().method_14602(c.owner.method_5667()) != c.owner || !PrecisionSupport.accessible(c.world, c.owner.method_24515());
            // While the target passes method_5805, it must stay eligible and accessible and lie
            // within range + 4 of the anchor, compared as squared distances (range 20 allows 576).
            // Otherwise the cast survives only if it has already struck something.
            if (c.target.method_5805()) invalid |= !PrecisionSupport.eligible(c.owner, c.target) || !PrecisionSupport.accessible(c.world, c.target.method_24515()) || c.anchor.method_1025(c.target.method_19538()) > Math.pow(c.range + 4, 2);
            else invalid |= !c.struck;
            // During the charge the cast is aborted when the owner loses sight of the target.
            if (age < SpiritSwordMath.CHARGE && !c.owner.method_6057(c.target)) invalid = true;
            // finish sends STOP and clears queued terrain before the iterator removes the cast.
            if (invalid) { finish(c); it.remove(); continue; }

            // From FINISH + 1 to END, a span of 30 ticks, nothing is held or swept. Only sync and
            // terrain processing continue.
            if (age <= SpiritSwordMath.FINISH) PrecisionSupport.hold(c.owner, c.anchor, c.world);
            if (age < SpiritSwordMath.CHARGE) {
                // Until the charge ends, the contact point follows the target.
                c.contact = PrecisionSupport.centre(c.target);
            } else if (age <= SpiritSwordMath.FINISH) {
                // On the first tick after the charge, contact has stopped following the target.
                // previousTip is recomputed at age CHARGE with that final contact, so the first
                // swept segment starts where the blade actually was.
                if (!c.locked) { c.locked = true; c.previousTip = SpiritSwordMath.bladeEnd(c.origin, c.contact, c.aim, SpiritSwordMath.CHARGE, c.right); }
                PrecisionSupport.hold(c.target, c.contact.method_1031(0,-c.target.method_17682()*.55,0), c.world);
                // The age is clamped to FINISH, so the last sweep never samples past the final
                // stroke.
                sweep(c, Math.min(SpiritSwordMath.FINISH, (int) age));
            }
            // Terrain is processed on every tick of a valid cast, including charge and post-finish
            // ticks when no sweep runs.
            sync(c); PrecisionSupport.terrain(c.world, c.owner, c.terrain, budget);
        }
    }

    /**
     * Samples the blade at fractional ages between previousAge and age so that fast swings leave
     * no gaps. Each sample tests entities, queues terrain and advances previousTip.
     */
    private static void sweep(Cast c, int age) {
        int from = Math.max(SpiritSwordMath.CHARGE, c.previousAge);
        // Eight samples per tick, capped at 192 (24 ticks' worth). Example: from 22 to age 23
        // gives 8 steps, and when age equals from there is still 1 step.
        int steps = Math.max(1, Math.min(12 * 16, (age - from) * 8));
        for (int step = 1; step <= steps; step++) {
            // Example: from 22, age 23, 8 steps gives t = 22.125, 22.25, … 23.0.
            double t = from + (age - from) * (double) step / steps;
            class_243 start = SpiritSwordMath.bladeStart(c.origin, c.aim, t, c.right);
            class_243 tip = SpiritSwordMath.bladeEnd(c.origin, c.contact, c.aim, t, c.right);
            // The tip is shortened against terrain, so blocked blade length cannot reach entities
            // behind it.
            tip = PrecisionSupport.clip(c.world, c.owner, start, tip, BigBangMod.CONFIG.destroyTerrain);
            int stroke = SpiritSwordMath.stroke(t);
            // The query box covers the current blade and its sweep from the previous tip.
            class_238 box = new class_238(start, tip).method_991(new class_238(start, c.previousTip)).method_1014(SpiritSwordMath.CUT_RADIUS);
            for (class_1309 victim : c.world.method_8390(class_1309.class, box, e -> PrecisionSupport.eligible(c.owner, e)
                    && (e == c.target || !LegendaryAbilities.reserved(e)))) {
                // Within a sweep t stays between CHARGE and FINISH, so stroke is 0..7 and the bit
                // fits an int. A stroke of -1 would never count as first.
                int mask = c.touched.getOrDefault(victim.method_5667(), 0); int bit = 1 << stroke;
                boolean first = stroke >= 0 && (mask & bit) == 0;
                // Testing both the current blade and the segment from the previous tip catches
                // victims crossed between samples.
                if (first && (PrecisionSupport.segmentHits(victim, start, tip, SpiritSwordMath.CUT_RADIUS)
                        || PrecisionSupport.segmentHits(victim, c.previousTip, tip, SpiritSwordMath.CUT_RADIUS))) {
                    // Skip victims whose hit point is blocked from the blade base.
                    class_243 hit = victim.method_5829().method_1014(.2).method_992(start, tip).orElse(PrecisionSupport.centre(victim));
                    // A victim skipped here keeps its stroke bit clear, so a later sample in the
                    // same stroke can still hit it.
                    if (PrecisionSupport.clip(c.world, c.owner, start, hit, BigBangMod.CONFIG.destroyTerrain).method_1022(hit) > .45) continue;
                    c.touched.put(victim.method_5667(), mask | bit); c.struck = true;
                    // Each stroke deals one eighth of the configured damage, matching the eight
                    // strokes in SpiritSwordMath.COUNT.
                    PrecisionSupport.rapidDamage(c.world, c.owner, victim, c.damage / 8f, c.id, c.damage);
                    // Only the last stroke knocks the victim back, along the horizontal components
                    // of aim, and only if it still passes method_5805.
                    if (stroke == SpiritSwordMath.STROKE_COUNT - 1 && victim.method_5805()) { victim.method_5762(c.aim.field_1352*.8, .4, c.aim.field_1350*.8); victim.field_6037 = true; }
                }
            }
            // Both the blade and its swept segment are queued, only when terrain destruction is
            // configured.
            if (BigBangMod.CONFIG.destroyTerrain) {
                PrecisionSupport.queueSegment(c.terrain, c.seen, start, tip, SpiritSwordMath.CUT_RADIUS);
                PrecisionSupport.queueSegment(c.terrain, c.seen, c.previousTip, tip, SpiritSwordMath.CUT_RADIUS);
            }
            // Each sample's swept segment starts at the previous sample's clipped tip, so the
            // segments chain without gaps.
            c.previousTip = tip;
        }
        // Records the clamped age, so the next tick's sweep starts exactly where this one stopped.
        c.previousAge = age;
    }

    /**
     * Sends every parameter needed to redraw the blade: id, start tick, target id, side, range,
     * origin, aim and contact.
     */
    private static void sync(Cast c) { PrecisionSupport.sync(c.world, c.owner, c.viewers, c.id, c.start, c.target.method_5628(), c.right, c.range, c.origin, c.aim, c.contact, START, UPDATE, STOP); }
    private static void finish(Cast c) { PrecisionSupport.finish(c.world, c.viewers, c.id, STOP); c.terrain.clear(); }
    /**
     * Ends and removes every cast whose owner UUID matches, not only the first.
     */
    public static void cancel(UUID owner) { for (Iterator<Cast> it = ACTIVE.iterator(); it.hasNext();) { Cast c = it.next(); if (c.owner.method_5667().equals(owner)) { finish(c); it.remove(); } } }
    /**
     * Sends STOP for each cast before emptying the list.
     */
    public static void clear() { for (Cast c : ACTIVE) finish(c); ACTIVE.clear(); }
}
