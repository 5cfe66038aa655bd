/*
 * Runs each Hellzone Grenade cast on the server, from choosing a target through impact and crater
 * clearing. `cast` adds an entry to the shared `ACTIVE` list. `tick` then advances every entry
 * once per server tick: it pins caster and target until `IMPACT`, applies area damage and
 * knockback exactly once, and drains the queued crater blocks under a per-tick budget. Each `Cast`
 * remembers which players were sent its START packet, so STOP reaches only them. Every removal
 * path calls `finish` before dropping the entry, so clients are told the cast ended.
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
import net.minecraft.class_1321;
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

/** Server-side state and client sync for Hellzone Grenade casts. */
public final class HellzoneGrenadeManager {
    /**
     * Packet channels: START carries the full cast description, UPDATE carries only the id and the
     * moving contact point, and STOP carries only the id.
     */
    public static final class_2960 START = BigBangMod.id("hellzone_grenade_start");
    public static final class_2960 UPDATE = BigBangMod.id("hellzone_grenade_update");
    public static final class_2960 STOP = BigBangMod.id("hellzone_grenade_stop");

    /**
     * Processed in insertion order by `tick`; `active` returns the first entry whose owner
     * matches.
     */
    private static final List<Cast> ACTIVE = new ArrayList<>();

    /**
     * One cast. `anchor` is where the caster is pinned, `origin` and `aim` are the eye and unit
     * look vector at cast time, and `contact` tracks the target's body centre until `CHARGE`.
     * `viewers` holds the players who received START, and `terrain` queues the crater block
     * positions.
     */
    static final class Cast {
        final UUID id = UUID.randomUUID();
        final class_3222 owner;
        final class_3218 world;
        final class_1309 target;
        final class_243 anchor, origin, aim;
        final long start;
        class_243 contact;
        boolean struck;
        final Set<UUID> viewers = new HashSet<>();
        final ArrayDeque<class_2338> terrain = new ArrayDeque<>();

        Cast(class_3222 p, class_1309 target) {
            owner = p; world = p.method_51469(); this.target = target;
            // For a player target, `fighter` runs the defence check, which records a ki defence
            // for this cast id when the player is protected, so later hits with this id use ki
            // accounting.
            if (target instanceof class_3222) KiAbilityCombat.fighter(target, id);
            anchor = p.method_19538(); origin = p.method_33571();
            aim = class_243.method_1030(p.method_36455(), p.method_36454()).method_1029();
            // Contact sits 0.55 of the target's height above its feet; a 1.8-tall target gives a
            // point 0.99 above its position.
            start = world.method_8510(); contact = target.method_19538().method_1031(0, target.method_17682() * .55, 0);
        }

        /**
         * Ticks since the cast began; `tick` treats a negative age as invalid.
         */
        long age() { return world.method_8510() - start; }
    }

    public static boolean casting(UUID owner) { return active(owner) != null; }
    static Cast active(UUID owner) { return ACTIVE.stream().filter(c -> c.owner.method_5667().equals(owner)).findFirst().orElse(null); }
    public static int activeCount() { return ACTIVE.size(); }
    /**
     * Counts casts that still have crater blocks waiting.
     */
    public static int jobs() { return (int) ACTIVE.stream().filter(c -> !c.terrain.isEmpty()).count(); }
    /**
     * True only for a living target in the cast's world before `IMPACT`, so other abilities can
     * leave it alone.
     */
    public static boolean reserves(class_1297 e) { return e != null && e.method_5805() && ACTIVE.stream().anyMatch(c -> e.method_37908() == c.world && c.target == e && c.age() < HellzoneGrenadeMath.IMPACT); }
    /**
     * The caster is frozen from the first tick, but the target only from `CHARGE`; both are
     * released at `IMPACT`.
     */
    public static boolean frozen(class_1297 e) { return e.method_5805() && ACTIVE.stream().anyMatch(c -> e.method_37908() == c.world && c.age() < HellzoneGrenadeMath.IMPACT && (c.owner == e || c.target == e && c.age() >= HellzoneGrenadeMath.CHARGE)); }
    /**
     * Returns the caster's stored anchor, or the target's feet below the fixed contact point. It
     * falls back to the entity's current position when it is not frozen.
     */
    public static class_243 anchor(class_1297 e) { for (Cast c : ACTIVE) if (frozen(e)) { if (c.owner == e) return c.anchor; if (c.target == e) return c.contact.method_1031(0, -e.method_17682() * .55, 0); } return e.method_19538(); }

    /**
     * Removes every cast of that owner through the iterator, sending STOP to its viewers first.
     */
    public static void cancel(UUID owner) { Iterator<Cast> it = ACTIVE.iterator(); while (it.hasNext()) { Cast c = it.next(); if (c.owner.method_5667().equals(owner)) { finish(c); it.remove(); } } }
    public static void clear() { for (Cast c : ACTIVE) finish(c); ACTIVE.clear(); }

    /**
     * The target must be another living, loaded entity in the caster's world, and must be a mob or
     * player. Pets owned by the caster are excluded. Teammates count only when the caster's team
     * allows friendly fire, and players must also pass `playerAllowed`.
     */
    static boolean eligible(class_3222 p, class_1309 e) {
        return e != p && e.method_5805() && !e.method_31481() && !e.method_7325() && !e.method_5655() && e.method_37908() == p.method_37908()
                && (e instanceof class_1308 || e instanceof class_1657) && !(e instanceof class_1321 tame && p.method_5667().equals(tame.method_6139()))
                && (!e.method_5722(p) || p.method_5781() == null || p.method_5781().method_1205())
                && (!(e instanceof class_1657 v) || KiAbilityCombat.playerAllowed(p, v, BigBangMod.CONFIG.affectPlayers));
    }

    /** Picks the eligible entity nearest the line of sight, within range and not behind a wall. */
    public static class_1309 target(class_3222 p) {
        // Ray-casts along the look direction so targets behind the first solid block are rejected.
        // For example, with range 40 and a wall 12 blocks away, `maximum` is 12 and candidates
        // more than 12.6 along the ray are skipped.
        double range = BigBangMod.CONFIG.hellzoneGrenadeRange;
        class_243 eye = p.method_33571(), aim = class_243.method_1030(p.method_36455(), p.method_36454()), end = eye.method_1019(aim.method_1021(range));
        class_3965 wall = p.method_37908().method_17742(new class_3959(eye, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
        double maximum = wall.method_17783() == class_239.class_240.field_1333 ? range : eye.method_1022(wall.method_17784());
        class_1309 best = null; double score = Double.POSITIVE_INFINITY;
        for (class_1309 e : p.method_37908().method_8390(class_1309.class, p.method_5829().method_1014(range),
                v -> eligible(p, v) && !LegendaryAbilities.reserved(v))) {
            // `along` is the distance of the target centre along the unit aim vector, and `off` is
            // its perpendicular miss distance. The allowed miss is max(1.2, along × 0.085), which
            // is 2.55 at 30 blocks.
            class_243 d = e.method_19538().method_1031(0, e.method_17682() * .55, 0).method_1020(eye); double along = d.method_1026(aim);
            double off = d.method_1020(aim.method_1021(along)).method_1033();
            // Aim tolerance widens with distance.
            if (along <= 0 || along > maximum + .6 || d.method_1027() > range * range || off > Math.max(1.2, along * .085) || !p.method_6057(e)
                    || !p.method_51469().method_22340(e.method_24515()) || !p.method_37908().method_8621().method_11952(e.method_24515())) continue;
            // Aim error weighs 40 times more than distance. A target 20 blocks away and 0.5 off
            // scores 4.0, beating one 5 blocks away and 0.9 off, which scores 4.1.
            double rank = off * 4 + along * .1; if (rank < score) { score = rank; best = e; }
        }
        // Null when no candidate passed every check.
        return best;
    }

    /**
     * Refuses while the caster is dead, spectating, busy with another legendary ability, frozen,
     * or on cooldown, or when the global blast limit is reached. Only a missing target produces a
     * player message.
     */
    public static boolean cast(class_3222 p) {
        if (!p.method_5805() || p.method_7325() || LegendaryAbilities.busy(p) || frozen(p) || p.method_7357().method_7904(BigBangMod.HELLZONE_GRENADE)
                || LegendaryAbilities.activeCount() >= BigBangMod.CONFIG.maxConcurrentBlasts) return false;
        class_1309 target = target(p);
        if (target == null) { p.method_7353(class_2561.method_43471("message.bigbang100x.hellzone_grenade_miss"), true); return false; }
        if (LegendaryAbilities.reserved(target)) return false;
        // The cast is registered before the cooldown starts and before `sync` sends START to
        // nearby players.
        Cast c = new Cast(p, target); ACTIVE.add(c); p.method_5848();
        p.method_7357().method_7906(BigBangMod.HELLZONE_GRENADE, BigBangMod.CONFIG.hellzoneGrenadeCooldownTicks); sync(c);
        return true;
    }

    /**
     * Uses the configured blocks-per-tick as the terrain budget.
     */
    public static void tick(MinecraftServer server) { tick(server, BigBangMod.CONFIG.blocksPerTick); }
    public static void tick(MinecraftServer server, int terrainBudget) {
        // The budget is shared evenly among casts; 100 blocks over 3 casts gives 33 each. The
        // divisor is at least 1, so an empty list is harmless.
        int budget = Math.max(0, terrainBudget) / Math.max(1, ACTIVE.size());
        Iterator<Cast> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Cast c = it.next(); long age = c.age();
            // Ends the cast if the owner died, spectates, changed world, or is no longer the
            // player instance registered for its UUID, or if the age falls outside 0 to `END`.
            boolean invalid = !c.owner.method_5805() || c.owner.method_7325() || c.owner.method_37908() != c.world || server.method_3760().method_14602(c.owner.method_5667()) != c.owner || age < 0 || age > HellzoneGrenadeMath.END;
            // Before impact the target must also stay eligible, loaded, inside the world border,
            // and within range plus 12 blocks (compared squared). After impact the target no
            // longer matters.
            if (!c.struck) invalid |= !eligible(c.owner, c.target) || !c.world.method_22340(c.target.method_24515()) || !c.world.method_8621().method_11952(c.target.method_24515()) || c.owner.method_5858(c.target) > Math.pow(BigBangMod.CONFIG.hellzoneGrenadeRange + 12, 2);
            // Any crater blocks still queued are discarded together with the cast.
            if (invalid) { finish(c); it.remove(); continue; }
            if (age < HellzoneGrenadeMath.IMPACT) hold(c.owner, c.anchor, c.world);
            // During the charge the contact point follows the target; from `CHARGE` to `IMPACT`
            // the target is held at that fixed point instead.
            if (age < HellzoneGrenadeMath.CHARGE) c.contact = c.target.method_19538().method_1031(0, c.target.method_17682() * .55, 0);
            else if (age < HellzoneGrenadeMath.IMPACT) hold(c.target, c.contact.method_1031(0, -c.target.method_17682() * .55, 0), c.world);
            // `struck` guarantees the impact runs once even though later ticks still have age ≥
            // `IMPACT`.
            if (age >= HellzoneGrenadeMath.IMPACT && !c.struck) { c.struck = true; impact(c); }
            sync(c); terrain(c, budget);
        }
    }

    private static void impact(Cast c) {
        // With `CRATER_RADIUS` 6 this is 6.5. The box query is refined to a true sphere by the
        // distance check below.
        double radius = HellzoneGrenadeMath.CRATER_RADIUS + 0.5;
        for (class_1309 victim : c.world.method_8390(class_1309.class, new class_238(c.contact, c.contact).method_1014(radius), e -> eligible(c.owner, e) && (e == c.target || !LegendaryAbilities.reserved(e)))) {
            class_243 centre = victim.method_19538().method_1031(0, victim.method_17682() * .55, 0); double distance = centre.method_1022(c.contact); if (distance > radius) continue;
            // Bystanders behind a block are skipped unless the ray's hit point lies within 0.4 of
            // their centre. The main target is never shielded.
            if (victim != c.target) { class_3965 shield = c.world.method_17742(new class_3959(c.contact, centre, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, c.owner)); if (shield.method_17783() != class_239.class_240.field_1333 && shield.method_17784().method_1022(centre) > .4) continue; }
            // The target takes full damage; bystanders take 0.4 × (1 − d/r). With damage 40 at d =
            // 3.25 and r = 6.5, that is 8. The cast id ties the hit to ki defence accounting.
            KiAbilityCombat.damage(victim, c.world.method_48963().method_48815(c.owner, c.owner), victim == c.target ? BigBangMod.CONFIG.hellzoneGrenadeDamage : BigBangMod.CONFIG.hellzoneGrenadeDamage * (float) (.4 * (1 - distance / radius)), c.id, BigBangMod.CONFIG.hellzoneGrenadeDamage);
            // Knockback points away from the contact and shrinks with distance, up to 1.25 at the
            // centre. Vertical lift is at least 0.35.
            class_243 away = centre.method_1020(c.contact).method_1029().method_1021(1.25 * (1 - distance / radius)); victim.method_5762(away.field_1352, .35 + Math.max(0, away.field_1351), away.field_1350); victim.field_6037 = true;
        }
        // Queues an ellipsoid x² + z² + 2y² ≤ 36 that is flattened vertically and cut off at y =
        // 2. For example, (0,−4,0) gives 32 and is included, while (6,1,0) gives 38 and is not.
        if (BigBangMod.CONFIG.destroyTerrain) { class_2338 centre = class_2338.method_49638(c.contact); for (int x = -6; x <= 6; x++) for (int y = -4; y <= 2; y++) for (int z = -6; z <= 6; z++) if (x*x+z*z+y*y*2 <= 36) c.terrain.add(centre.method_10069(x,y,z)); }
    }

    private static void hold(class_1297 e, class_243 p, class_3218 world) {
        // Does nothing if the entity left the world or the hold point is unloaded.
        if (e.method_37908() != world || !world.method_22340(class_2338.method_49638(p))) return;
        // Zeroes velocity and `field_6017`, and only moves the entity when it has drifted (squared
        // distance over 0.0001). Players are moved through their network handler so the client is
        // repositioned too.
        e.method_18799(class_243.field_1353); e.field_6017 = 0; if (e.method_19538().method_1025(p) > .0001) { if (e instanceof class_3222 player) player.field_13987.method_14363(p.field_1352, p.field_1351, p.field_1350, player.method_36454(), player.method_36455()); else e.method_30634(p.field_1352, p.field_1351, p.field_1350); }
        e.field_6037 = true;
    }

    private static void terrain(Cast c, int budget) {
        // At most min(160, budget) positions are consumed per tick, and skipped positions count
        // against that limit.
        for (int i = 0; i < Math.min(160, budget) && !c.terrain.isEmpty(); i++) {
            // Skips unloaded, out-of-border and out-of-height positions, and positions the server
            // reports as protected for the caster.
            class_2338 pos = c.terrain.remove(); if (!c.world.method_22340(pos) || !c.world.method_8621().method_11952(pos) || c.world.method_8503().method_3785(c.world, pos, c.owner) || pos.method_10264() < c.world.method_31607() || pos.method_10264() >= c.world.method_31600()) continue; class_2680 s = c.world.method_8320(pos);
            // Air, `PROTECTED`-tagged blocks, blocks with block entities, unbreakable blocks
            // (negative hardness) and three specific block types are left; everything else becomes
            // air.
            if (!s.method_26215() && !s.method_26164(BigBangMod.PROTECTED) && !s.method_31709() && !(s.method_26214(c.world, pos) < 0) && !s.method_27852(class_2246.field_9987) && !s.method_27852(class_2246.field_10027) && !s.method_27852(class_2246.field_10398)) c.world.method_8652(pos, class_2246.field_10124.method_9564(), 18);
        }
    }

    private static void sync(Cast c) {
        for (class_3222 viewer : c.world.method_18456()) {
            // Players farther than 180 blocks (32,400 squared) get STOP once and leave `viewers`.
            // If they return, they receive START again.
            if (viewer.method_5858(c.owner) > 32_400) { if (c.viewers.remove(viewer.method_5667())) stop(c, viewer); continue; }
            // START fields are cast id, owner UUID, start tick, target entity id, then origin, aim
            // and contact as three doubles each. A client reader must use this order.
            if (c.viewers.add(viewer.method_5667())) { class_2540 b = PacketByteBufs.create(); b.method_10797(c.id); b.method_10797(c.owner.method_5667()); b.writeLong(c.start); b.method_10804(c.target.method_5628()); vec(b,c.origin); vec(b,c.aim); vec(b,c.contact); ServerPlayNetworking.send(viewer,START,b); }
            // UPDATE is sent every tick through `CHARGE`, inclusive, while the contact point can
            // still move.
            if (c.age() <= HellzoneGrenadeMath.CHARGE) { class_2540 b = PacketByteBufs.create(); b.method_10797(c.id); vec(b,c.contact); ServerPlayNetworking.send(viewer,UPDATE,b); }
        }
    }

    /**
     * Only viewers still in the cast's world are sent STOP.
     */
    private static void finish(Cast c) { for (class_3222 viewer : c.world.method_18456()) if (c.viewers.contains(viewer.method_5667())) stop(c,viewer); }
    private static void stop(Cast c, class_3222 viewer) { class_2540 b = PacketByteBufs.create(); b.method_10797(c.id); ServerPlayNetworking.send(viewer,STOP,b); }
    /**
     * Writes x, y, z as doubles.
     */
    private static void vec(class_2540 b, class_243 p) { b.writeDouble(p.field_1352).writeDouble(p.field_1351).writeDouble(p.field_1350); }
}
