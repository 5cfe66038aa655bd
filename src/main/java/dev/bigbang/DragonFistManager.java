/*
 * Runs every in-progress Dragon Fist cast on the server from one shared static list. cast() checks
 * the caster, picks a victim with target() and registers a Cast. tick() then advances each cast by
 * its world-time age: it pins the owner, follows the target until CHARGE, pins the target and
 * sweeps the flight path until IMPACT, blasts and queues terrain at IMPACT, and drops the cast
 * after END or when the owner becomes invalid. Clients get START, UPDATE and STOP packets as
 * players enter or leave range, at the end of the charge, and when a cast finishes.
 */
package dev.bigbang;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.server.MinecraftServer;

/**
 * Dragon Fist: the caster picks one target along the aim ray, holds still while the dragon
 * charges, flies to the target, coils around it and detonates at the contact point.
 */
public final class DragonFistManager {
    /**
     * Packet channel ids: START carries the whole cast state, UPDATE the contact point fixed at
     * the end of the charge, and STOP only the cast id.
     */
    public static final class_2960 START = BigBangMod.id("dragon_fist_start");
    public static final class_2960 UPDATE = BigBangMod.id("dragon_fist_update");
    public static final class_2960 STOP = BigBangMod.id("dragon_fist_stop");
    /**
     * Shared by every static method; entries leave only through the iterators in tick() and
     * cancel(), or through clear().
     */
    private static final List<Cast> ACTIVE = new ArrayList<>();

    /**
     * One cast's state; timing comes from world time minus start, so age() keeps advancing while
     * the owner is pinned.
     */
    static final class Cast {
        /**
         * Random id written into every packet and passed to each damage call, so different casts
         * can be told apart.
         */
        final UUID id = UUID.randomUUID();
        final class_3222 owner;
        final class_3218 world;
        /**
         * anchor is where the owner is held, origin lies 0.8 blocks ahead of the eyes along the
         * look vector, and aim is that vector normalised.
         */
        final class_243 anchor, origin, aim;
        final class_1309 target;
        final long start;
        /**
         * contact is the strike point; previous is the end of the last flight segment that was
         * swept for hits, starting at origin.
         */
        class_243 contact, previous;
        boolean struck;
        /**
         * touched lets the flight sweep and the blast each hit an entity at most once; viewers
         * records the players that were sent START.
         */
        final Set<UUID> touched = new HashSet<>(), viewers = new HashSet<>();
        /**
         * Block positions queued at impact and then removed a limited number per tick.
         */
        final ArrayDeque<class_2338> terrain = new ArrayDeque<>();
        Cast(class_3222 p, class_1309 target) {
            owner = p; world = p.method_51469(); anchor = p.method_19538();
            origin = p.method_33571().method_1019(class_243.method_1030(p.method_36455(), p.method_36454()).method_1021(0.8));
            aim = class_243.method_1030(p.method_36455(), p.method_36454()).method_1029();
            this.target = target; if (target instanceof class_3222) KiAbilityCombat.fighter(target, id);
            // With no target the strike point lies 24 blocks down the aim; otherwise it sits at
            // 55% of the target's height, the same offset used while tracking it.
            contact = target == null ? origin.method_1019(aim.method_1021(24)) :
                target.method_19538().method_1031(0.0, target.method_17682() * 0.55, 0.0);
            previous = origin; start = world.method_8510();
        }
        long age() { return world.method_8510() - start; }
    }

    /**
     * Stays true through the post-impact phase until the cast is removed after END.
     */
    public static boolean casting(UUID id) { return ACTIVE.stream().anyMatch(c -> c.owner.method_5667().equals(id)); }
    /**
     * An owner or target counts as reserved from the start of the cast until IMPACT, and only
     * inside the cast's own world.
     */
    public static boolean reserves(class_1297 e) {
        return e != null && e.method_5805() && ACTIVE.stream().anyMatch(c -> e.method_37908() == c.world
            && c.age() < DragonFistMath.IMPACT && (c.owner == e || c.target == e));
    }
    /** The owner is frozen until impact; the target from the end of the charge until impact. */
    public static boolean frozen(class_1297 e) {
        return e.method_5805() && ACTIVE.stream().anyMatch(c -> e.method_37908() == c.world
            && ((c.owner == e && c.age() < DragonFistMath.IMPACT)
                || (c.target == e
                   && c.age() >= DragonFistMath.CHARGE && c.age() < DragonFistMath.IMPACT)));
    }
    /** Position a frozen owner or target is held at; otherwise the entity's own position. */
    public static class_243 anchor(class_1297 e) {
        // The first matching cast wins; for a target, the 0.55-height offset is taken back off so
        // its feet sit below the contact point.
        for (Cast c : ACTIVE) {
            if (c.owner == e && c.age() < DragonFistMath.IMPACT) return c.anchor;
            if (c.target == e && frozen(e))
                return c.contact.method_1031(0, -e.method_17682() * 0.55, 0);
        }
        return e.method_19538();
    }
    public static int activeCount() { return ACTIVE.size(); }
    static Cast active(UUID owner) { return ACTIVE.stream().filter(c -> c.owner.method_5667().equals(owner)).findFirst().orElse(null); }
    /**
     * Counts the casts that still have queued terrain, not all casts.
     */
    public static int jobs() { return (int) ACTIVE.stream().filter(c -> !c.terrain.isEmpty()).count(); }

    public static void cancel(UUID owner) {
        Iterator<Cast> it = ACTIVE.iterator();
        // finish() sends STOP to every player in the cast's world before the cast is dropped.
        while (it.hasNext()) { Cast c = it.next(); if (c.owner.method_5667().equals(owner)) { finish(c); it.remove(); } }
    }
    public static void clear() { for (Cast c : ACTIVE) finish(c); ACTIVE.clear(); }

    private static boolean eligible(class_3222 owner, class_1309 e) {
        // Excludes the owner and any entity failing the method_5805, method_31481 or method_7325
        // checks; only class_1308 and class_1657 instances can pass, and players must also pass
        // playerAllowed under affectPlayers.
        if (e == owner || !e.method_5805() || e.method_31481() || e.method_7325()) return false;
        return (e instanceof class_1308 || e instanceof class_1657)
            && (!(e instanceof class_1657 p) || KiAbilityCombat.playerAllowed(owner, p, BigBangMod.CONFIG.affectPlayers));
    }

    public static class_1309 target(class_3222 p) {
        class_243 origin = p.method_33571(), aim = class_243.method_1030(p.method_36455(), p.method_36454());
        class_243 end = origin.method_1019(aim.method_1021(BigBangMod.CONFIG.dragonFistRange));
        // The first block hit along the aim ray limits how far along it a target may be chosen.
        class_3965 wall = p.method_37908().method_17742(new class_3959(origin, end,
            class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
        double max = wall.method_17783() == class_239.class_240.field_1333 ? origin.method_1022(end) :
            origin.method_1022(wall.method_17784());
        class_1309 best = null; double score = Double.POSITIVE_INFINITY;
        // Entities already reserved by another legendary ability are skipped, so one entity is not
        // claimed twice.
        for (class_1309 e : p.method_37908().method_8390(class_1309.class,
                p.method_5829().method_1014(BigBangMod.CONFIG.dragonFistRange),
                v -> eligible(p, v) && !LegendaryAbilities.reserved(v))) {
            // d runs from the eyes to the candidate's 55% height point; along is its projection on
            // the unit aim, and off is the distance from the ray.
            class_243 d = e.method_19538().method_1031(0, e.method_17682() * 0.55, 0).method_1020(origin);
            double along = d.method_1026(aim);
            double off = d.method_1020(aim.method_1021(along)).method_1033();
            // The allowed width grows with range: at 10 blocks off may be up to 1.2 (the floor),
            // at 20 blocks up to 1.8; the candidate must also lie no more than 0.8 past the wall,
            // be visible and stand in a loaded chunk.
            if (along > 0 && along <= max + 0.8 && off <= Math.max(1.2, along * 0.09) && p.method_6057(e)
                    && p.method_51469().method_22340(e.method_24515())) {
                // Distance from the aim ray weighs far more than distance along it.
                double rank = off * 4.0 + along * 0.1;
                // For example off 1.0 at 20 blocks ranks 6.0, the same as off 0.5 at 40 blocks;
                // the lowest rank wins and a tie keeps the earlier entity.
                if (rank < score) { score = rank; best = e; }
            }
        }
        return best;
    }

    public static boolean cast(class_3222 p) {
        // Any failed check returns false with no cooldown set; the concurrency cap counts
        // LegendaryAbilities casts, not only Dragon Fists.
        if (p.method_7325() || !p.method_5805() || LegendaryAbilities.busy(p) || HakaiManager.frozen(p)
                || p.method_7357().method_7904(BigBangMod.DRAGON_FIST)
                || LegendaryAbilities.activeCount() >= BigBangMod.CONFIG.maxConcurrentBlasts) return false;
        class_1309 victim = target(p);
        // A miss only shows a message; no cooldown is started.
        if (victim == null) { p.method_7353(class_2561.method_43471("message.bigbang100x.dragon_fist_miss"), true); return false; }
        // The cooldown starts only once a cast exists, and nearby players get START at once
        // instead of on the next tick.
        Cast c = new Cast(p, victim); ACTIVE.add(c);
        p.method_7357().method_7906(BigBangMod.DRAGON_FIST, BigBangMod.CONFIG.dragonFistCooldownTicks);
        syncViewers(c); return true;
    }

    public static void tick(MinecraftServer server) { tick(server, BigBangMod.CONFIG.blocksPerTick); }
    public static void tick(MinecraftServer server, int terrainBudget) {
        // The terrain budget is split evenly: 300 blocks over 4 casts gives 75 each; a negative
        // budget becomes 0, and an empty list never divides by zero.
        int budget = Math.max(0, terrainBudget) / Math.max(1, ACTIVE.size());
        Iterator<Cast> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Cast c = it.next(); long age = c.age();
            // The cast ends if the owner fails the alive or spectator checks, changes world, is no
            // longer the player the server maps to that UUID, or once age passes END.
            if (!c.owner.method_5805() || c.owner.method_7325() || c.owner.method_37908() != c.world
                    || server.method_3760().method_14602(c.owner.method_5667()) != c.owner
                    || age > DragonFistMath.END) {
                finish(c); it.remove(); continue;
            }
            syncViewers(c);
            // Repeated every tick before IMPACT so the owner cannot drift from anchor.
            if (age < DragonFistMath.IMPACT) hold(c.owner, c.anchor, c.world);
            // The contact point follows the target until the charge ends.
            if (age < DragonFistMath.CHARGE && c.target != null && c.target.method_5805()
                    && c.target.method_37908() == c.world) {
                c.contact = c.target.method_19538().method_1031(0, c.target.method_17682() * 0.55, 0);
            }
            // Sent once, to every player in the world rather than only viewers, with the contact
            // point that stays fixed from here on.
            if (age == DragonFistMath.CHARGE) for (class_3222 v : c.world.method_18456()) {
                class_2540 b = PacketByteBufs.create(); b.method_10797(c.id); vec(b, c.contact);
                ServerPlayNetworking.send(v, UPDATE, b);
            }
            if (age >= DragonFistMath.CHARGE && age < DragonFistMath.IMPACT
                    && c.target.method_5805() && c.target.method_37908() == c.world) {
                hold(c.target, c.contact.method_1031(0, -c.target.method_17682() * 0.55, 0), c.world);
            }
            if (age >= DragonFistMath.CHARGE && age < DragonFistMath.IMPACT) {
                // The same origin, contact and aim are used every tick, so each age maps to
                // exactly one point.
                class_243 next = DragonFistMath.path(c.origin, c.contact, c.aim, age);
                // Reaching an unloaded chunk ends the whole cast, blast included.
                if (!c.world.method_22340(class_2338.method_49638(next))) { finish(c); it.remove(); continue; }
                // The search box covers this tick's segment grown by 0.85; the target is left out
                // because impact() hits it.
                for (class_1309 e : c.world.method_8390(class_1309.class, new class_238(c.previous, next).method_1014(0.85),
                        v -> v != c.target && eligible(c.owner, v) && !c.touched.contains(v.method_5667()))) {
                    class_238 b = e.method_5829().method_1014(0.75);
                    // A hit is counted if either end of the segment lies inside the box grown by
                    // 0.75, or if the segment crosses it.
                    if (b.method_1006(c.previous) || b.method_992(c.previous, next).isPresent() || b.method_1006(next)) {
                        c.touched.add(e.method_5667());
                        // Flight hits deal 35% of the configured damage; the full configured value
                        // is passed as well.
                        KiAbilityCombat.damage(e, c.world.method_48963().method_48815(c.owner, c.owner),
                            BigBangMod.CONFIG.dragonFistDamage * 0.35f, c.id,
                            BigBangMod.CONFIG.dragonFistDamage);
                        e.method_5762(c.aim.field_1352 * 1.4, 0.50, c.aim.field_1350 * 1.4);
                        e.field_6037 = true;
                    }
                }
                // Moving previous forward makes consecutive sweeps join with no gaps along the
                // path.
                c.previous = next;
            }
            // struck makes sure the blast runs only once per cast.
            if (age == DragonFistMath.IMPACT && !c.struck) { c.struck = true; impact(c); }
            // Terrain keeps draining every tick after impact until END removes the cast.
            terrain(c, budget);
        }
    }

    private static void impact(Cast c) {
        // Candidates come from a box 5 blocks around contact; the target always qualifies, others
        // only within 4 blocks (squared distance under 16), and entities hit in flight are
        // skipped.
        for (class_1309 e : c.world.method_8390(class_1309.class, new class_238(c.contact, c.contact).method_1014(5.0),
                v -> eligible(c.owner, v) && !c.touched.contains(v.method_5667()))) {
            if (e == c.target || e.method_19538().method_1025(c.contact) < 16.0) {
                c.touched.add(e.method_5667());
                KiAbilityCombat.damage(e, c.world.method_48963().method_48815(c.owner, c.owner),
                    e == c.target ? BigBangMod.CONFIG.dragonFistDamage : BigBangMod.CONFIG.dragonFistDamage * 0.35f,
                    c.id, BigBangMod.CONFIG.dragonFistDamage);
                // Each victim is pushed away from contact horizontally by 1.3 times the unit
                // direction, with a fixed upward 0.45.
                class_243 away = e.method_19538().method_1020(c.contact).method_1029();
                e.method_5762(away.field_1352 * 1.3, 0.45, away.field_1350 * 1.3); e.field_6037 = true;
            }
        }
        if (BigBangMod.CONFIG.destroyTerrain) {
            class_2338 centre = class_2338.method_49638(c.contact);
            // Queues a flattened ellipsoid: x²+z²+2y² < 25 reaches 4 blocks sideways but only 3
            // down and 2 up; at y = 2, for example, it needs x²+z² < 17.
            for (int x = -5; x <= 5; x++) for (int y = -4; y <= 2; y++) for (int z = -5; z <= 5; z++)
                if (x*x + z*z + y*y*2 < 25) c.terrain.add(centre.method_10069(x, y, z));
        }
    }

    private static void hold(class_1297 e, class_243 p, class_3218 world) {
        // Does nothing if the entity is in another world or the hold point is not loaded.
        if (e.method_37908() != world || !world.method_22340(class_2338.method_49638(p))) return;
        e.method_18799(class_243.field_1353); e.field_6017 = 0.0f;
        // Moves the entity only when it is more than 0.01 blocks away; server players are moved
        // through field_13987 and keep their current rotation.
        if (e.method_19538().method_1025(p) > 1.0E-4) {
            if (e instanceof class_3222 player) player.field_13987.method_14363(p.field_1352, p.field_1351,
                p.field_1350, player.method_36454(), player.method_36455()); else e.method_30634(p.field_1352, p.field_1351, p.field_1350);
        }
        e.field_6037 = true;
    }

    private static void terrain(Cast c, int budget) {
        // At most 160 blocks per cast per tick, whatever the shared budget is.
        int cap = Math.min(160, budget);
        for (int i = 0; i < cap && !c.terrain.isEmpty(); i++) {
            class_2338 pos = c.terrain.remove();
            // Skipped positions are still taken off the queue and still use up the budget.
            if (!c.world.method_22340(pos) || !c.world.method_8621().method_11952(pos)
                    || c.world.method_8503().method_3785(c.world, pos, c.owner)
                    || pos.method_10264() < c.world.method_31607() || pos.method_10264() >= c.world.method_31600()) continue;
            class_2680 s = c.world.method_8320(pos);
            if (s.method_26215() || s.method_26164(BigBangMod.PROTECTED) || s.method_31709()
                    || s.method_26214(c.world, pos) < 0 || s.method_27852(class_2246.field_9987)
                    || s.method_27852(class_2246.field_10027) || s.method_27852(class_2246.field_10398)) continue;
            // Air, PROTECTED-tagged blocks and blocks failing the other state checks are left in
            // place.
            c.world.method_8652(pos, class_2246.field_10124.method_9564(), 18);
        }
    }

    private static void syncViewers(Cast c) {
        for (class_3222 v : c.world.method_18456()) {
            // 32400 is 180 squared, so players within 180 blocks of the owner get START once, and
            // those farther away get STOP once, as tracked by viewers.
            if (v.method_5858(c.owner) < 32400) {
                if (c.viewers.add(v.method_5667())) {
                    class_2540 b = PacketByteBufs.create(); b.method_10797(c.id); b.method_10797(c.owner.method_5667());
                    b.writeLong(c.start); b.method_10804(c.target.method_5628());
                    vec(b, c.origin); vec(b, c.aim); vec(b, c.contact);
                    ServerPlayNetworking.send(v, START, b);
                }
            } else if (c.viewers.remove(v.method_5667())) {
                class_2540 b = PacketByteBufs.create(); b.method_10797(c.id);
                ServerPlayNetworking.send(v, STOP, b);
            }
        }
    }
    /**
     * Sends STOP to every player in the world, not only viewers; the caller removes the cast.
     */
    private static void finish(Cast c) {
        for (class_3222 v : c.world.method_18456()) {
            class_2540 b = PacketByteBufs.create(); b.method_10797(c.id);
            ServerPlayNetworking.send(v, STOP, b);
        }
    }
    /**
     * Writes x, y, z as three doubles, the position layout used by every packet here.
     */
    private static void vec(class_2540 b, class_243 p) { b.writeDouble(p.field_1352); b.writeDouble(p.field_1351); b.writeDouble(p.field_1350); }
}
