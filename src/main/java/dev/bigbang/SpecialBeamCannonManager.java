/*
 * Keeps every running beam in the static ACTIVE list and drives each one from the server tick.
 * cast admits a player, builds a Cast that captures the owner's position, aim, hand, range, damage
 * and locked target, then syncs it. Each tick checks every cast for an end condition, pins the
 * owner and target, re-aims at the target, steps the beam head up to 18 times from tick 48, then
 * syncs and spends a share of the terrain budget. finish, cancel and clear send the stop message
 * and drop queued terrain; frozen and anchor report entities pinned by a cast.
 */
package dev.bigbang;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Authoritative Special Beam Cannon owner tracking, collision, terrain and networking. */
public final class SpecialBeamCannonManager {
    public static final class_2960 START = BigBangMod.id("special_beam_cannon_start");
    public static final class_2960 UPDATE = BigBangMod.id("special_beam_cannon_update");
    public static final class_2960 STOP = BigBangMod.id("special_beam_cannon_stop");
    /**
     * Private, so only this class adds or removes casts; tick and cancel remove entries through
     * the iterator they are walking.
     */
    private static final List<Cast> ACTIVE = new ArrayList<>();

    static final class Cast {
        final UUID id = UUID.randomUUID();
        final class_3222 owner;
        final class_3218 world;
        final class_243 anchor;
        final class_243 origin;
        final class_243 aim;
        final class_243 muzzle;
        final long start;
        final boolean right;
        final double range;
        final float damage;
        final int targetId;
        final class_1309 lockedTarget; // Server-authoritative lock captured at charge start.
        final class_243 targetFeet;
        class_1309 target;            // Evaluated every server tick for tracking; nulled on hit.
        class_243 contact;
        class_243 previous;
        class_243 heading;
        class_243 targetPrevious;
        class_243 targetMotion = class_243.field_1353;
        long targetAge;
        double traveled;
        int steps;
        int impactAge;
        boolean fired;
        boolean stopped;
        boolean trackedHit;
        final List<class_243> path = new ArrayList<>();
        final Set<UUID> touched = new HashSet<>();
        final Set<UUID> viewers = new HashSet<>();
        final ArrayDeque<class_2338> terrain = new ArrayDeque<>();
        final Set<class_2338> seen = new HashSet<>();

        /**
         * Everything fixed at charge start is captured here. With no target, contact is the
         * straight end point muzzle plus aim times range, so a range of 90 ends 90 blocks ahead;
         * with a target, contact is that target's centre.
         */
        Cast(class_3222 player) {
            owner = player; world = player.method_51469(); anchor = player.method_19538();
            origin = player.method_33571(); aim = class_243.method_1030(player.method_36455(), player.method_36454()).method_1029();
            start = world.method_8510(); right = player.method_6068() == class_1306.field_6183;
            muzzle = SpecialBeamCannonMath.muzzle(origin, aim, right); previous = muzzle; heading = aim;
            range = BigBangMod.CONFIG.specialBeamCannonRange; damage = BigBangMod.CONFIG.specialBeamCannonDamage;
            target = PrecisionSupport.target(player, range);
            // A class_3222 target is passed to KiAbilityCombat.fighter with this cast's id.
            lockedTarget = target; if (target instanceof class_3222) KiAbilityCombat.fighter(target, id);
            // Without a target, targetFeet falls back to the anchor and targetId to -1, so sync
            // and hold always receive values.
            targetFeet = target == null ? anchor : target.method_19538();
            targetId = target == null ? -1 : target.method_5628();
            contact = target == null ? muzzle.method_1019(aim.method_1021(range)) : PrecisionSupport.centre(target);
            targetPrevious = contact; targetAge = 0; path.add(muzzle);
        }
        /**
         * Age comes from world time and is negative if that time moves backwards, which tick
         * treats as an end condition.
         */
        long age() { return world.method_8510() - start; }
    }

    /**
     * Returns only the first cast in list order for that owner UUID.
     */
    static Cast active(UUID id) { return ACTIVE.stream().filter(c -> c.owner.method_5667().equals(id)).findFirst().orElse(null); }
    public static boolean casting(UUID id) { return active(id) != null; }
    public static int activeCount() { return ACTIVE.size(); }
    public static int jobs() { return (int) ACTIVE.stream().filter(c -> !c.terrain.isEmpty()).count(); }
    public static boolean reserves(class_1297 entity) { return frozen(entity); }
    /**
     * The owner stays frozen through tick 66. The locked target stays frozen through tick 110, but
     * only while PrecisionSupport.eligible holds. Either one must also be alive and in the cast's
     * world.
     */
    public static boolean frozen(class_1297 entity) {
        return entity != null && entity.method_5805() && ACTIVE.stream().anyMatch(c -> entity.method_37908() == c.world
                && (entity == c.owner && c.age() <= 66
                || entity == c.lockedTarget && c.age() <= 110 && PrecisionSupport.eligible(c.owner, c.lockedTarget)));
    }
    public static class_243 anchor(class_1297 entity) {
        // frozen does not depend on c, so the first cast in list order that names the entity as
        // owner or locked target supplies the point; an entity that is not frozen gets its current
        // position.
        for (Cast c : ACTIVE) if (frozen(entity)) { if (c.owner == entity) return c.anchor; if (c.lockedTarget == entity) return c.targetFeet; }
        return entity.method_19538();
    }

    public static boolean cast(class_3222 player) {
        // Admission runs first, so a refused player gets no Cast, no method_7906 call and no sync.
        if (!PrecisionSupport.admission(player, BigBangMod.SPECIAL_BEAM_CANNON)) return false;
        var c = new Cast(player); ACTIVE.add(c); player.method_5848();
        player.method_7357().method_7906(BigBangMod.SPECIAL_BEAM_CANNON, BigBangMod.CONFIG.specialBeamCannonCooldownTicks); sync(c); return true;
    }

    public static void tick(MinecraftServer server) {
        tick(server, BigBangMod.CONFIG.blocksPerTick);
    }

    public static void tick(MinecraftServer server, int terrainBudget) {
        // The terrain budget is split evenly with integer division: 100 blocks over 3 casts gives
        // 33 each. A negative budget becomes 0, and an empty list divides by 1.
        int budget = Math.max(0, terrainBudget) / Math.max(1, ACTIVE.size());
        var it = ACTIVE.iterator();
        while (it.hasNext()) {
            var c = it.next(); var age = c.age();
            // A cast ends when its age leaves the range 0 to 110, or the owner is dead, reports
            // method_7325, changed world, or is no longer the object the player list holds for
            // that UUID, or when its block is not accessible.
            if (age < 0 || age > 110 || !c.owner.method_5805() || c.owner.method_7325() || c.owner.method_37908() != c.world
                    || server.method_3760().method_14602(c.owner.method_5667()) != c.owner
                    || !PrecisionSupport.accessible(c.world, c.owner.method_24515())) { finish(c); it.remove(); continue; }
            // Through tick 66 the owner is held at the anchor.
            if (age <= 66) PrecisionSupport.hold(c.owner, c.anchor, c.world);
            // Losing the locked target ends the whole cast, even during charge; once the beam has
            // hit it, its death does not, so the beam goes on through it.
            if (c.lockedTarget != null && (c.lockedTarget.method_5805() ? !PrecisionSupport.eligible(c.owner, c.lockedTarget)
                    || !PrecisionSupport.accessible(c.world, c.lockedTarget.method_24515()) : !c.trackedHit)) { finish(c); it.remove(); continue; }
            // A locked target that passed the check above is held at targetFeet.
            if (c.lockedTarget != null && age <= 110) PrecisionSupport.hold(c.lockedTarget, c.targetFeet, c.world);
            updateTarget(c, age);
            // From tick 48 on, the cast counts as fired.
            if (age >= 48) c.fired = true;
            // through is the number of beam steps that should exist by now: 0 up to tick 48, then
            // age minus 48, capped at 18, so age 52 gives 4.
            int through = (int) Math.max(0, Math.min(18, age - 48));
            // Steps catch up one at a time, each with its own tick number 48 plus steps, and stop
            // once the beam has stopped.
            while (c.steps < through && !c.stopped) { c.steps++; advance(c, 48 + c.steps); }
            // Terrain work runs after the sync and spends only this cast's share of the budget.
            sync(c); PrecisionSupport.terrain(c.world, c.owner, c.terrain, budget);
        }
    }

    /**
     * After the beam stops, contact stays fixed. Before that, tracking is dropped after a hit,
     * when the target is no longer eligible or accessible, or when it is more than range plus 12
     * from the anchor (compared squared).
     */
    private static void updateTarget(Cast c, long age) {
        if (c.stopped) return;
        if (c.target != null && (c.trackedHit || !PrecisionSupport.eligible(c.owner, c.target)
                || !PrecisionSupport.accessible(c.world, c.target.method_24515())
                || c.anchor.method_1025(c.target.method_19538()) > Math.pow(c.range + 12, 2))) c.target = null;
        if (c.target != null) {
            // Motion is the centre's displacement divided by the ticks since the last sample, at
            // least 1: a move of 0.6 over 2 ticks gives 0.3 per tick. Below a squared length of
            // 1e-5, method_18798 is used instead.
            class_243 next = PrecisionSupport.centre(c.target); long elapsed = Math.max(1, age - c.targetAge);
            var observed = next.method_1020(c.targetPrevious).method_1021(1.0 / elapsed);
            c.targetMotion = observed.method_1027() > 1.0e-5 ? observed : c.target.method_18798();
            c.targetPrevious = next; c.targetAge = age; c.contact = next;
        } else c.contact = c.previous.method_1019(c.heading.method_1021(Math.max(0, c.range - c.traveled)));
    }

    private static void advance(Cast c, int age) {
        // Each step covers range divided by 18, so 18 steps reach full range; a range of 90 gives
        // 5 per step.
        double speed = c.range / 18.0;
        if (c.target != null && !c.trackedHit) {
            // While tracking, the head aims at predict's lead point and turns toward it by at most
            // MAX_TURN radians per step.
            var intercept = SpecialBeamCannonMath.predict(c.previous, c.contact, c.targetMotion, speed);
            c.heading = SpecialBeamCannonMath.steer(c.heading, intercept.method_1020(c.previous), SpecialBeamCannonMath.MAX_TURN);
        }
        // The final step is shortened so that traveled never exceeds range.
        var intended = c.previous.method_1019(c.heading.method_1021(Math.min(speed, c.range - c.traveled)));
        // clip may end the segment short at terrain; the check at the end of this method treats
        // that as a stop.
        var next = PrecisionSupport.clip(c.world, c.owner, c.previous, intended, BigBangMod.CONFIG.destroyTerrain);
        // Collect the radius-1.1 corridor, then keep only entities the segment hits with a clear path to their centre.
        for (var victim : c.world.method_8390(class_1309.class, new class_238(c.previous, next).method_1014(1.1),
                e -> PrecisionSupport.eligible(c.owner, e) && (e == c.lockedTarget || !LegendaryAbilities.reserved(e)) && !c.touched.contains(e.method_5667()))) {
            // The query admits the locked target even when LegendaryAbilities.reserved reports it,
            // and skips UUIDs in touched, so an entity is hit at most once per cast. segmentHits
            // then narrows the test to a 0.7 radius.
            if (!PrecisionSupport.segmentHits(victim, c.previous, next, 0.7)) continue;
            var centre = PrecisionSupport.centre(victim);
            // A victim is skipped when clipping from the segment start to its centre stops more
            // than 0.45 blocks short of that centre.
            if (PrecisionSupport.clip(c.world, c.owner, c.previous, centre, BigBangMod.CONFIG.destroyTerrain).method_1022(centre) > 0.45) continue;
            c.touched.add(victim.method_5667());
            KiAbilityCombat.damage(victim, c.world.method_48963().method_48815(c.owner, c.owner), c.damage, c.id, c.damage);
            // Hitting the tracked target sets trackedHit, which ends tracking and means the
            // target's later death no longer ends the cast.
            if (victim == c.target) c.trackedHit = true;
            // Survivors are pushed along the heading, 1.2 times horizontally and 0.35 plus half
            // the vertical heading upward.
            if (victim.method_5805()) { victim.method_5762(c.heading.field_1352 * 1.2, .35 + c.heading.field_1351 * .5, c.heading.field_1350 * 1.2); victim.field_6037 = true; }
        }
        // Terrain is queued along the segment with radius 1.1, and only when destroyTerrain is on.
        if (BigBangMod.CONFIG.destroyTerrain) PrecisionSupport.queueSegment(c.terrain, c.seen, c.previous, next, 1.1);
        c.traveled += c.previous.method_1022(next); c.previous = next; c.path.add(next);
        // The beam stops when clip shortened the step by more than 0.001, after step 18, or at
        // full range, and impactAge records that tick. Otherwise, after a hit the target is
        // released and contact resets to the straight end point.
        if (next.method_1022(intended) > .001 || c.steps >= 18 || c.traveled >= c.range - .001) { c.stopped = true; c.impactAge = age; c.contact = next; }
        else if (c.trackedHit) { c.target = null; c.contact = next.method_1019(c.heading.method_1021(Math.max(0, c.range - c.traveled))); }
    }

    /**
     * Once stopped, the age sent stays at impactAge instead of the live age.
     */
    private static void sync(Cast c) { PrecisionSupport.sync(c.world, c.owner, c.viewers, c.id, c.start, c.targetId,
            c.right, c.range, c.origin, c.aim, c.contact, c.previous, c.stopped ? c.impactAge : (int) c.age(),
            c.stopped, c.path, true, START, UPDATE, STOP); }
    /**
     * Clearing terrain drops queued positions that were never processed.
     */
    private static void finish(Cast c) { PrecisionSupport.finish(c.world, c.viewers, c.id, STOP); c.terrain.clear(); }
    /**
     * Removes every cast owned by this UUID, not just the first.
     */
    public static void cancel(UUID owner) { var it = ACTIVE.iterator(); while (it.hasNext()) { var c = it.next(); if (c.owner.method_5667().equals(owner)) { finish(c); it.remove(); } } }
    /**
     * Every cast is finished first, then the list is emptied in one call.
     */
    public static void clear() { for (Cast c : ACTIVE) finish(c); ACTIVE.clear(); }
}
