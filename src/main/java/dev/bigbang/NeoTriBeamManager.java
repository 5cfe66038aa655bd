/*
 * Runs Neo Tri Beam casts on the server. cast() picks a target, measures free headroom above the
 * player, registers a Cast in ACTIVE and starts the cooldown. tick() advances each cast every
 * server tick: it lifts the owner along NeoTriBeamMath's curve, pins the target during the lock
 * window, fires pulses that damage entities in a crater footprint and queue terrain, and syncs
 * viewers. A cast ends through finish() when it becomes invalid, when a move is blocked, or
 * through cancel() or clear(); finish() returns the owner to the anchor if possible and sends
 * STOP. ACTIVE is an unsynchronized list shared by all the static methods.
 */
package dev.bigbang;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.server.MinecraftServer;

public final class NeoTriBeamManager {
    public static final class_2960 START = BigBangMod.id("neo_tri_beam_start");
    public static final class_2960 UPDATE = BigBangMod.id("neo_tri_beam_update");
    public static final class_2960 STOP = BigBangMod.id("neo_tri_beam_stop");

    /**
     * Per-cast state. The final fields are fixed at start. contact and targetAnchor follow the
     * target until age 26 and then stay put. pulses counts the pulses already fired, terrain
     * queues blocks to break, and seen stops a block from being queued twice.
     */
    static final class Cast {
        final UUID id = UUID.randomUUID();
        final class_3222 owner;
        final class_3218 world;
        final class_1309 target;
        final class_243 anchor;
        final class_243 aim;
        final long start;
        final double height;
        final double range;
        final float damage;
        final boolean right;
        class_243 contact;
        class_243 targetAnchor;
        class_243 origin;
        class_243 currentAnchor;
        boolean locked;
        int pulses;
        final Set<UUID> viewers = new HashSet<>();
        final ArrayDeque<class_2338> terrain = new ArrayDeque<>();
        final Set<class_2338> seen = new HashSet<>();

        Cast(class_3222 owner, class_1309 target, double height) {
            this.owner = owner;
            world = owner.method_51469();
            this.target = target;
            anchor = owner.method_19538();
            currentAnchor = anchor;
            origin = owner.method_33571();
            // Unit vector from the owner's pitch and yaw at cast time. It is never updated, so the
            // crater footprint keeps the cast's starting orientation.
            aim = class_243.method_1030(owner.method_36455(), owner.method_36454()).method_1029();
            contact = target.method_19538();
            targetAnchor = target.method_19538();
            start = world.method_8510();
            this.height = height;
            range = BigBangMod.CONFIG.neoTriBeamRange;
            damage = BigBangMod.CONFIG.neoTriBeamDamage;
            right = owner.method_6068() == class_1306.field_6183;
        }

        long age() {
            return world.method_8510() - start;
        }
    }

    private static final List<Cast> ACTIVE = new ArrayList<>();

    static Cast active(UUID id) {
        // Linear scan that returns the first cast of that owner, or null.
        return ACTIVE.stream().filter(c -> c.owner.method_5667().equals(id)).findFirst().orElse(null);
    }

    public static boolean casting(UUID id) {
        return active(id) != null;
    }

    public static int activeCount() {
        return ACTIVE.size();
    }

    public static int jobs() {
        // Counts casts that still have queued terrain blocks.
        return (int) ACTIVE.stream().filter(c -> !c.terrain.isEmpty()).count();
    }

    public static boolean reserves(class_1297 entity) {
        // Owner and target stay reserved through age END - 34 = 124, whatever their fighter
        // status, but only while alive and in the cast's world.
        return entity != null && entity.method_5805() && ACTIVE.stream().anyMatch(c ->
                entity.method_37908() == c.world && c.age() <= NeoTriBeamMath.END - 34
                        && (c.owner == entity || c.target == entity));
    }

    public static boolean frozen(class_1297 entity) {
        // The owner is frozen for the whole cast, through age 158. The target is frozen only in
        // ages 26 to 124, and only when KiAbilityCombat does not mark it as a fighter for this
        // cast.
        return entity != null && entity.method_5805() && ACTIVE.stream().anyMatch(c ->
                entity.method_37908() == c.world && ((c.owner == entity && c.age() <= NeoTriBeamMath.END)
                        || (c.target == entity && !KiAbilityCombat.fighter(entity, c.id)
                        && c.age() >= 26 && c.age() <= NeoTriBeamMath.END - 34)));
    }

    /**
     * A frozen owner gets its lifted position and a frozen target its locked position; anything
     * else gets its current position.
     */
    public static class_243 anchor(class_1297 entity) {
        for (Cast cast : ACTIVE) {
            if (cast.owner == entity && frozen(entity)) return cast.currentAnchor;
            if (cast.target == entity && frozen(entity)) return cast.targetAnchor;
        }
        return entity.method_19538();
    }

    public static class_1309 target(class_3222 player) {
        return PrecisionSupport.target(player, BigBangMod.CONFIG.neoTriBeamRange);
    }

    public static boolean cast(class_3222 player) {
        if (!PrecisionSupport.admission(player, BigBangMod.NEO_TRI_BEAM)) return false;
        class_1309 target = target(player);
        if (target == null) {
            player.method_7353(class_2561.method_43471("message.bigbang100x.neo_tri_beam_miss"), true);
            return false;
        }
        // Steps up in quarter blocks to 8, keeping the last offset where the head block is
        // accessible and the shifted box is free. The scan stops at the first failure, so if 3.25
        // is blocked the height is 3.0, and if 0.25 is blocked it is 0.
        double height = 0;
        class_3218 world = player.method_51469();
        for (double y = 0.25; y <= 8; y += 0.25) {
            class_238 box = player.method_5829().method_989(0, y, 0);
            if (!PrecisionSupport.accessible(world, class_2338.method_49638(
                    player.method_19538().method_1031(0, y + player.method_17682(), 0)))
                    || !world.method_8587(player, box)) break;
            height = y;
        }
        Cast cast = new Cast(player, target, height);
        ACTIVE.add(cast);
        player.method_5848();
        player.method_7357().method_7906(BigBangMod.NEO_TRI_BEAM, BigBangMod.CONFIG.neoTriBeamCooldownTicks);
        // Viewers are told about the cast on the same tick it starts.
        sync(cast);
        return true;
    }

    public static void tick(MinecraftServer server) {
        tick(server, BigBangMod.CONFIG.blocksPerTick);
    }

    public static void tick(MinecraftServer server, int terrainBudget) {
        // The terrain budget is split evenly by integer division over the casts counted before any
        // removal. Example: 100 blocks and 3 casts gives 33 each; with more casts than blocks,
        // each gets 0.
        int budget = Math.max(0, terrainBudget) / Math.max(1, ACTIVE.size());
        var it = ACTIVE.iterator();
        while (it.hasNext()) {
            Cast cast = it.next();
            long age = cast.age();
            // Ends the cast if its age is outside 0 to 158, if the owner is dead or in another
            // world, if method_7325() is true, if the server's player-list entry for the UUID is
            // no longer this object, or if the owner's block is not accessible.
            boolean invalid = age < 0 || age > NeoTriBeamMath.END
                    || !cast.owner.method_5805() || cast.owner.method_7325()
                    || cast.owner.method_37908() != cast.world
                    || server.method_3760().method_14602(cast.owner.method_5667()) != cast.owner
                    || !PrecisionSupport.accessible(cast.world, cast.owner.method_24515());
            // A live target must stay eligible, stay accessible, and stay within range + 8 of the
            // anchor (compared as squares). A dead target ends the cast only if no pulse has fired
            // yet.
            if (cast.target.method_5805()) {
                invalid |= !PrecisionSupport.eligible(cast.owner, cast.target)
                        || !PrecisionSupport.accessible(cast.world, cast.target.method_24515())
                        || cast.anchor.method_1025(cast.target.method_19538())
                        > Math.pow(cast.range + 8, 2);
            } else {
                invalid |= cast.pulses == 0;
            }
            if (invalid) {
                finish(cast);
                it.remove();
                continue;
            }

            // The lifted position is applied only if the path to it is clear; a blocked path ends
            // the cast instead of moving the owner.
            class_243 proposed = NeoTriBeamMath.caster(cast.anchor, cast.height, age);
            if (!safeMove(cast, proposed)) {
                finish(cast);
                it.remove();
                continue;
            }
            cast.currentAnchor = proposed;
            PrecisionSupport.hold(cast.owner, proposed, cast.world);
            cast.origin = cast.owner.method_33571();
            // Before age 26 the contact follows the target's feet, snapped to the ground below.
            // After that it stays fixed, so every pulse lands on the same spot.
            if (age < 26) {
                cast.targetAnchor = cast.target.method_19538();
                cast.contact = ground(cast.world, cast.targetAnchor);
            } else if (age <= NeoTriBeamMath.END - 34) {
                cast.locked = true;
                if (!KiAbilityCombat.fighter(cast.target, cast.id)) {
                    PrecisionSupport.hold(cast.target, cast.targetAnchor, cast.world);
                }
            }
            // Fires every pulse that is due, in order and once each, so a tick with a large age
            // jump still fires the pulses it passed; pulsesThrough caps the total at 9.
            while (cast.pulses < NeoTriBeamMath.pulsesThrough(age)) {
                pulse(cast, cast.pulses);
                cast.pulses++;
            }
            sync(cast);
            // Runs after the pulses, so blocks queued on this tick can be broken on the same tick.
            PrecisionSupport.terrain(cast.world, cast.owner, cast.terrain, budget);
        }
    }

    private static class_243 ground(
            class_3218 world, class_243 feet) {
        // Starts just below the feet and checks up to 6 blocks downward. It returns the feet
        // position on top of the first block with a non-empty collision shape, stops at an
        // inaccessible block, and returns feet unchanged if nothing is found. Example: feet at y
        // 70.0 start the check at 69, and a solid block at 67 gives y 68.
        class_2338 at = class_2338.method_49638(feet.method_1031(0, -0.05, 0));
        for (int i = 0; i < 6; i++) {
            class_2338 p = at.method_10087(i);
            if (!PrecisionSupport.accessible(world, p)) break;
            if (!world.method_8320(p).method_26220(world, p).method_1110()) {
                return new class_243(feet.field_1352, p.method_10264() + 1, feet.field_1350);
            }
        }
        return feet;
    }

    /* 目的地までを0.25マス刻みで辿り、頭上の可入性と当たり判定の空きを確かめる。 */
    private static boolean safeMove(Cast cast, class_243 destination) {
        class_243 delta = destination.method_1020(cast.owner.method_19538());
        // At least one step, even for zero distance. Example: a 1.0 move checks 0.25, 0.5, 0.75
        // and 1.0; the starting point itself is not checked.
        int n = Math.max(1, (int) Math.ceil(delta.method_1033() / 0.25));
        for (int i = 1; i <= n; i++) {
            class_243 at = cast.owner.method_19538().method_1019(delta.method_1021(i / (double) n));
            if (!PrecisionSupport.accessible(cast.world, class_2338.method_49638(
                    at.method_1031(0, cast.owner.method_17682(), 0)))
                    || !cast.world.method_8587(cast.owner, cast.owner.method_5829()
                    .method_997(at.method_1020(cast.owner.method_19538())))) return false;
        }
        return true;
    }

    private static void pulse(Cast cast, int pulse) {
        // Coarse query box of 31 by 31 around the contact, from depth + 3 below to 4 above.
        // footprint and contactHeight narrow it afterwards.
        class_238 column = new class_238(cast.contact.field_1352 - 15,
                cast.contact.field_1351 - NeoTriBeamMath.depth(pulse) - 3, cast.contact.field_1350 - 15,
                cast.contact.field_1352 + 15, cast.contact.field_1351 + 4, cast.contact.field_1350 + 15);
        for (class_1309 e : cast.world.method_8390(class_1309.class, column,
                candidate -> PrecisionSupport.eligible(cast.owner, candidate)
                        && (candidate == cast.target || !LegendaryAbilities.reserved(candidate)))) {
            class_243 position = PrecisionSupport.centre(e);
            class_243 d = position.method_1020(cast.contact);
            if (!NeoTriBeamMath.footprint(d.field_1352, d.field_1350, cast.aim)
                    || !NeoTriBeamMath.contactHeight(d.field_1351, pulse)) continue;
            /* 目から対象の中心までを遮る障害物があれば当てない。 */
            class_3965 shield = cast.world.method_17742(new class_3959(cast.origin,
                    position, class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, cast.owner));
            // Any ray result other than field_1333 blocks the hit, unless it lands within 0.4 of
            // the entity's centre.
            if (shield.method_17783() != class_239.class_240.field_1333
                    && shield.method_17784().method_1022(position) > 0.4) continue;
            PrecisionSupport.rapidDamage(cast.world, cast.owner, e, cast.damage, cast.id, cast.damage * 9.0F);
            if (e.method_5805() && e != cast.target) {
                // Only bystanders, not the target, are pushed away from the contact by 0.06 of
                // their offset and pushed down.
                e.method_5762(d.field_1352 * 0.06, -0.55, d.field_1350 * 0.06);
                e.field_6037 = true;
            }
        }
        // Damage has already been applied at this point. Only the terrain queueing depends on the
        // config flag.
        if (!BigBangMod.CONFIG.destroyTerrain) return;
        class_2338 centre = class_2338.method_49638(cast.contact.method_1031(0, -0.05, 0));
        // Each pulse adds the layers from depth(pulse - 1) up to depth(pulse). Pulse 0 covers
        // layers 0 to 1, because depth(-1) is 0, and pulse 8 covers layers 16 to 17.
        int prior = NeoTriBeamMath.depth(pulse - 1);
        int depth = NeoTriBeamMath.depth(pulse);
        for (int x = -15; x <= 15; x++) {
            for (int z = -15; z <= 15; z++) {
                if (!NeoTriBeamMath.footprint(x, z, cast.aim)) continue;
                for (int y = prior; y < depth; y++) {
                    class_2338 p = centre.method_10069(x, -y, z);
                    /* 詠唱者の足元の柱は掘らない。 */
                    if (Math.abs(p.method_10263() + 0.5 - cast.anchor.field_1352) < 1.25
                            && Math.abs(p.method_10260() + 0.5 - cast.anchor.field_1350) < 1.25
                            && p.method_10264() <= cast.anchor.field_1351) continue;
                    // seen makes sure a position enters the terrain queue at most once across all
                    // pulses.
                    if (cast.seen.add(p)) cast.terrain.add(p);
                }
            }
        }
    }

    private static void sync(Cast cast) {
        PrecisionSupport.sync(cast.world, cast.owner, cast.viewers, cast.id, cast.start,
                cast.target.method_5628(), cast.right, cast.range, cast.origin, cast.aim,
                cast.contact, START, UPDATE, STOP);
    }

    private static void finish(Cast cast) {
        // The owner is returned to the start only if it is alive, in the same world, and the path
        // back is clear; otherwise it stays where it is.
        if (cast.owner.method_5805() && cast.owner.method_37908() == cast.world
                && safeMove(cast, cast.anchor)) {
            PrecisionSupport.hold(cast.owner, cast.anchor, cast.world);
        }
        cast.owner.field_6017 = 0;
        PrecisionSupport.finish(cast.world, cast.viewers, cast.id, STOP);
        // Drops blocks not yet broken, so a finished cast stops digging.
        cast.terrain.clear();
    }

    /**
     * Removes every cast owned by the UUID, not just the first.
     */
    public static void cancel(UUID owner) {
        Iterator<Cast> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Cast cast = it.next();
            if (cast.owner.method_5667().equals(owner)) {
                finish(cast);
                it.remove();
            }
        }
    }

    public static void clear() {
        // Iterates without removing, then empties the list in one step.
        for (Cast cast : ACTIVE) finish(cast);
        ACTIVE.clear();
    }
}
