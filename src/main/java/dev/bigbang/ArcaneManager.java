/*
 * Runs arcane casts on the server. start picks a target along the caster's view, builds a Cast and
 * adds it to the shared ACTIVE list; tick then advances every cast once per server tick through
 * the ArcaneMath phases contact, transform and end, pinning caster and target in place. At the
 * transform tick DONUTS deals rapid damage while the other kinds capture the target into an item.
 * Nearby players get START, UPDATE and END packets, and finish, cancel and clear end casts and
 * notify viewers.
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
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1510;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.server.MinecraftServer;

/** Server-authoritative authored control of target motion for all arcane attacks. */
public final class ArcaneManager {
    public enum Kind { DONUTS, MAFUBA, CANDY }

    /**
     * Channel ids: START goes once to each viewer, UPDATE on every sync, and END when a viewer
     * leaves range or the cast finishes.
     */
    public static final class_2960 START = BigBangMod.id("arcane_start");
    public static final class_2960 UPDATE = BigBangMod.id("arcane_update");
    public static final class_2960 END = BigBangMod.id("arcane_end");
    /**
     * Every running cast in every world. start adds entries; tick, cancel and clear remove them,
     * calling finish first.
     */
    private static final List<Cast> ACTIVE = new ArrayList<>();

    /**
     * Caster feet, eye, target feet and aim are fixed at creation, so every phase plays relative
     * to where things stood when the cast began; contact, transformed and success change during
     * tick.
     */
    public static final class Cast {
        public final UUID id = UUID.randomUUID();
        public final Kind kind;
        public final class_3222 owner;
        public final class_1309 target;
        public final class_3218 world;
        public final long start;
        public final class_243 casterFeet, casterEye, targetFeet, aim;
        public final boolean right;
        public class_243 contact;
        public boolean transformed, success;
        /**
         * UUIDs of players who have been sent START and not yet END.
         */
        final Set<UUID> viewers = new HashSet<>();

        Cast(class_3222 owner, class_1309 target, Kind kind) {
            this.owner = owner;
            this.target = target;
            // Player targets are registered with KiAbilityCombat under this cast's id as soon as
            // the Cast is built, before start runs its capture-block check.
            if (target instanceof class_3222) KiAbilityCombat.fighter(target, id);
            this.kind = kind;
            this.world = owner.method_51469();
            this.start = world.method_8510();
            this.casterFeet = owner.method_19538();
            this.casterEye = owner.method_33571();
            this.targetFeet = target.method_19538();
            this.contact = targetFeet;
            // Unit view direction from pitch and yaw; right records whether the main arm is
            // field_6183 and is sent to viewers in START.
            this.aim = class_243.method_1030(owner.method_36455(), owner.method_36454()).method_1029();
            this.right = owner.method_6068() == class_1306.field_6183;
        }

        /**
         * Counted from world time, so the age is negative if world time falls below start, which
         * tick treats as invalid.
         */
        public int age() { return (int) (world.method_8510() - start); }
    }

    public static Cast active(UUID owner) {
        // Linear search; when several casts share an owner, the first one wins.
        return ACTIVE.stream().filter(c -> c.owner.method_5667().equals(owner)).findFirst().orElse(null);
    }
    public static int activeCount() { return ACTIVE.size(); }
    public static boolean casting(UUID owner) { return active(owner) != null; }

    public static boolean reserves(class_1297 e) {
        // Holds for a living owner or target in the cast's world up to and including the end tick.
        return e != null && e.method_5805() && ACTIVE.stream().anyMatch(c ->
                e.method_37908() == c.world && (c.owner == e || c.target == e)
                        && c.age() <= ArcaneMath.end(c.kind));
    }

    public static boolean frozen(class_1297 e) {
        // The windows differ by role: the owner is frozen before transform, the target from
        // contact up to but not including end. For MAFUBA that is owner ticks 0 to 167 and target
        // ticks 56 to 191.
        return e != null && e.method_5805() && ACTIVE.stream().anyMatch(c ->
                e.method_37908() == c.world && (c.owner == e && c.age() < ArcaneMath.transform(c.kind)
                        || c.target == e && c.age() >= ArcaneMath.contact(c.kind)
                        && c.age() < ArcaneMath.end(c.kind)));
    }

    private static boolean eligible(class_3222 p, class_1309 e, Kind kind) {
        if (!KiAbilityCombat.connected(e)) return false;
        // For non-DONUTS kinds a player target needs arcaneAllowPlayers plus a series of state,
        // world, server and team checks; teammates pass only when the caster has no team or the
        // team flag allows it. A DONUTS player target falls through to PrecisionSupport.
        if (kind != Kind.DONUTS && e instanceof class_3222 victim)
            return BigBangMod.CONFIG.arcaneAllowPlayers && victim != p && victim.method_5805() && !victim.method_31481()
                    && !victim.method_7325() && !victim.method_5655() && !victim.method_31549().field_7480
                    && victim.method_37908() == p.method_37908() && p.method_5682().method_3852() && p.method_7256(victim)
                    && (!victim.method_5722(p) || p.method_5781() == null || p.method_5781().method_1205());
        if (PrecisionSupport.eligible(p, e)) return true;
        // When PrecisionSupport refuses, non-DONUTS kinds still accept the caster's own tamed
        // animal under similar checks.
        return kind != Kind.DONUTS && e instanceof class_1321 tame && p.method_5667().equals(tame.method_6139())
                && e.method_5805() && !e.method_31481() && !e.method_5655() && !e.method_7325()
                && e.method_37908() == p.method_37908() && (!e.method_5722(p) || p.method_5781() == null || p.method_5781().method_1205());
    }

    /**
     * The one-argument form ranks candidates with MAFUBA rules.
     */
    public static class_1309 target(class_3222 p) { return target(p, Kind.MAFUBA); }

    public static class_1309 target(class_3222 p, Kind kind) {
        class_243 eye = p.method_33571();
        class_243 aim = class_243.method_1030(p.method_36455(), p.method_36454());
        class_243 end = eye.method_1019(aim.method_1021(48.0));
        var wall = p.method_37908().method_17742(new class_3959(eye, end, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, p));
        // Reach is capped at the first block along the view, or 48 when the ray hits nothing.
        double max = wall.method_17783() == class_239.class_240.field_1333 ? 48 : eye.method_1022(wall.method_17784());
        class_1297 best = null; double score = Double.POSITIVE_INFINITY;
        for (class_1309 e : p.method_37908().method_8390(class_1309.class, p.method_5829().method_1014(64),
                v -> eligible(p, v, kind) && !LegendaryAbilities.reserved(v))) {
            if (!PrecisionSupport.accessible(p.method_51469(), e.method_24515())) continue;
            // Non-DONUTS casts match a dragon by ray against its part boxes, ranked only by hit
            // distance; a part hit 20 blocks away ranks 2.4.
            if (e instanceof class_1510 dragon && kind != Kind.DONUTS) {
                var hit = ArcaneDragonSupport.aimed(dragon, eye, aim, Math.min(48, max));
                if (hit.isEmpty()) continue;
                double rank = eye.method_1022(hit.get()) * 0.12;
                if (rank < score) { score = rank; best = dragon; }
                continue;
            }
            // For other targets, along is the projection of the centre offset onto the aim and off
            // is the perpendicular miss distance.
            class_243 d = PrecisionSupport.centre(e).method_1020(eye);
            double along = d.method_1026(aim), off = d.method_1020(aim.method_1021(along)).method_1033();
            // Rejects targets behind the eye, more than half a block past the wall, or over 48
            // blocks away in a straight line.
            if (along <= 0 || along > max + .5 || d.method_1027() > 48 * 48) continue;
            // The allowed miss grows with range: max(1.15, along * 0.055) stays 1.15 up to about
            // 21 blocks and is 2.2 at 40.
            if (off > Math.max(1.15, along * 0.055) || !p.method_6057(e)) continue;
            // Miss distance weighs four times as much as range: off 0.5 at along 10 ranks 2 + 1.2
            // = 3.2, beating off 0.2 at along 30 at 0.8 + 3.6 = 4.4.
            double rank = off * 4 + along * 0.12;
            if (rank < score) { score = rank; best = e; }
        }
        return (class_1309) best;
    }

    private static boolean visible(Cast c) {
        if (c.target instanceof class_1510 dragon) return ArcaneDragonSupport.visible(c.owner, dragon);
        return c.owner.method_6057(c.target);
    }

    /**
     * A dragon goes through ArcaneDragonSupport so its parts move with it.
     */
    private static void holdTarget(Cast c, class_243 position) {
        if (c.target instanceof class_1510 dragon) ArcaneDragonSupport.hold(dragon, position, c.world);
        else PrecisionSupport.hold(c.target, position, c.world);
    }

    /**
     * Admission, targeting and the capture-block check must all pass before the cast is added.
     * Only an accepted cast dismounts the caster, gets its cooldown (240 ticks for MAFUBA, 140 for
     * CANDY, 160 for DONUTS) and is synced at once, so viewers get START on the same tick.
     */
    public static boolean start(class_3222 p, Kind kind) {
        if (!PrecisionSupport.admission(p, ArcaneItems.ability(kind))) return false;
        class_1309 victim = target(p, kind);
        if (victim == null) {
            p.method_7353(class_2561.method_43470("Look at a living target within 48 blocks."), true);
            return false;
        }
        Cast c = new Cast(p, victim, kind);
        if (kind != Kind.DONUTS && KiAbilityCombat.captureBlocked(victim, c.id)) {
            p.method_7353(class_2561.method_43470("Ki armor or active Ki Guard blocks this transformation."), true);
            return false;
        }
        ACTIVE.add(c);
        p.method_5848();
        p.method_7357().method_7906(ArcaneItems.ability(kind), kind == Kind.MAFUBA ? 240 : kind == Kind.CANDY ? 140 : 160);
        sync(c);
        return true;
    }

    public static void tick(MinecraftServer server) {
        Iterator<Cast> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Cast c = it.next();
            int age = c.age();
            // Rechecked every tick: the age must lie in 0 to end, and the caster must be alive,
            // not a spectator, in the cast's world, still the online player listed under its UUID
            // and on accessible ground.
            boolean valid = age >= 0 && age <= ArcaneMath.end(c.kind)
                    && c.owner.method_5805() && !c.owner.method_7325() && c.owner.method_37908() == c.world
                    && server.method_3760().method_14602(c.owner.method_5667()) == c.owner
                    && PrecisionSupport.accessible(c.world, c.owner.method_24515());
            // Target checks apply only until the transformation; dragons get a 70-block leash from
            // the caster's starting feet instead of 54.
            if (!c.transformed) {
                valid &= c.target.method_5805() && !c.target.method_31481() && eligible(c.owner, c.target, c.kind)
                        && PrecisionSupport.accessible(c.world, c.target.method_24515())
                        && c.casterFeet.method_1025(c.target.method_19538()) <= (c.target instanceof class_1510 ? 70 * 70 : 54 * 54);
            }
            // The caster must keep sight of the target only before contact.
            if (age < ArcaneMath.contact(c.kind) && !visible(c)) valid = false;
            if (!valid) { finish(c); it.remove(); continue; }
            // Ki protection is rechecked until the transformation, so raising it mid-cast ends the
            // cast.
            if (!c.transformed && c.kind != Kind.DONUTS && KiAbilityCombat.captureBlocked(c.target, c.id)) {
                finish(c); it.remove(); continue;
            }
            // The caster is held at its starting feet until transform, for DONUTS ticks 0 to 75.
            if (age < ArcaneMath.transform(c.kind)) PrecisionSupport.hold(c.owner, c.casterFeet, c.world);
            if (age >= ArcaneMath.contact(c.kind) && !c.transformed) {
                c.target.method_5848();
                // From contact to transform the target follows the ArcaneMath path; capping the
                // age at transform keeps it from running past the final pose.
                class_243 anchor = ArcaneMath.target(c.kind, c.targetFeet, Math.min(age, ArcaneMath.transform(c.kind)));
                if (!(c.target instanceof class_1510)) anchor = ArcanePlacement.constrain(c.world, c.target, c.targetFeet, anchor);
                class_238 destination = c.target.method_5829().method_997(anchor.method_1020(c.target.method_19538()));
                // The cast ends if the new spot is not accessible, falls outside the world border,
                // or, for anything but a dragon, collides with blocks or entities.
                if (!PrecisionSupport.accessible(c.world, class_2338.method_49638(anchor))
                        || !c.world.method_8621().method_11966(destination)
                        || (!(c.target instanceof class_1510) && !c.world.method_8587(c.target, destination))) {
                    finish(c); it.remove(); continue;
                }
                c.contact = anchor;
                holdTarget(c, anchor);
            }
            // Runs once, because transformed is set right after.
            if (age >= ArcaneMath.transform(c.kind) && !c.transformed) {
                if (c.kind == Kind.DONUTS) {
                    // DONUTS applies rapid damage; a survivor is returned to its starting feet and
                    // pushed along the horizontal aim at half strength with 0.2 upward, and the
                    // flag is set so the new velocity is sent.
                    PrecisionSupport.rapidDamage(c.world, c.owner, c.target, 80, c.id, 80);
                    if (c.target.method_5805()) {
                        holdTarget(c, c.targetFeet);
                        c.target.method_5762(c.aim.field_1352 * 0.5, 0.2, c.aim.field_1350 * 0.5);
                        c.target.field_6037 = true;
                    }
                    pressure(c);
                    c.success = true;
                } else {
                    // Other kinds succeed only when capture returns a result; CANDY passes true. A
                    // captured player also takes KiAbilityCombat.ultimate with a damage source
                    // from the caster.
                    c.success = CapturedMobItem.capture(c.world, c.target, c.targetFeet, c.kind == Kind.CANDY) != null;
                    if (c.success && c.target instanceof class_3222) KiAbilityCombat.ultimate(c.target,
                            c.world.method_48963().method_48815(c.owner, c.owner));
                }
                c.transformed = true;
                // A failed capture ends the cast at once, and viewers get END with success false.
                if (!c.success) { finish(c); it.remove(); continue; }
            }
            // A captured player stays in the world, so it is held at its starting feet every tick
            // and contact is reported there.
            if (c.transformed && c.target instanceof class_3222 p && p.method_5805() && p.method_37908() == c.world) {
                c.contact = c.targetFeet; PrecisionSupport.hold(p, c.targetFeet, c.world);
            }
            sync(c);
            // On the end tick the UPDATE is sent first, then finish sends END.
            if (age == ArcaneMath.end(c.kind)) { finish(c); it.remove(); }
        }
    }

    private static void pressure(Cast c) {
        // Only with terrain destruction enabled: blocks within 2.6 of a point 0.8 below the
        // starting feet are queued, and up to blocksPerTick of them, never more than 512, go to
        // PrecisionSupport.terrain.
        if (!BigBangMod.CONFIG.destroyTerrain) return;
        ArrayDeque<class_2338> queue = new ArrayDeque<>();
        HashSet<class_2338> seen = new HashSet<>();
        class_243 floor = c.targetFeet.method_1031(0, -0.8, 0);
        PrecisionSupport.queueSegment(queue, seen, floor, floor, 2.6);
        PrecisionSupport.terrain(c.world, c.owner, queue, Math.min(512, BigBangMod.CONFIG.blocksPerTick));
    }

    /**
     * Viewers are players in the cast's world within 180 blocks of the caster. A player entering
     * range gets START with the fixed setup; one leaving gets END and is forgotten, so coming back
     * sends START again. Every player in range gets UPDATE on each call.
     */
    private static void sync(Cast c) {
        for (class_3222 viewer : c.world.method_18456()) {
            if (viewer.method_5858(c.owner) > 180.0 * 180.0) {
                if (c.viewers.remove(viewer.method_5667())) stop(viewer, c);
                continue;
            }
            if (c.viewers.add(viewer.method_5667())) {
                class_2540 b = PacketByteBufs.create();
                b.writeByte(c.kind.ordinal()); b.method_10797(c.id); b.method_10797(c.owner.method_5667());
                b.writeLong(c.start); b.method_10804(c.target.method_5628()); b.writeBoolean(c.right);
                // This order is the packet layout; anything reading START has to read the fields
                // in the same order.
                vec(b, c.casterEye); vec(b, c.targetFeet); vec(b, c.aim);
                b.writeFloat(c.target.method_17681()); b.writeFloat(c.target.method_17682());
                b.method_10797(c.target.method_5667());
                ServerPlayNetworking.send(viewer, START, b);
            }
            class_2540 b = PacketByteBufs.create();
            b.method_10797(c.id); b.method_10804(c.age()); vec(b, c.contact); b.writeBoolean(c.transformed);
            ServerPlayNetworking.send(viewer, UPDATE, b);
        }
    }

    private static void vec(class_2540 b, class_243 v) {
        b.writeDouble(v.field_1352); b.writeDouble(v.field_1351); b.writeDouble(v.field_1350);
    }

    private static void stop(class_3222 p, Cast c) {
        class_2540 b = PacketByteBufs.create(); b.method_10797(c.id); b.writeBoolean(c.success);
        ServerPlayNetworking.send(p, END, b);
    }

    private static void finish(Cast c) {
        // When the target is alive, in the cast's world, past contact, and its starting spot is
        // accessible and (for anything but a dragon) collision-free, it is put back at its
        // starting feet so an ended cast does not leave it mid-path.
        if (c.target.method_5805() && !c.target.method_31481() && c.target.method_37908() == c.world
                && c.age() >= ArcaneMath.contact(c.kind) && PrecisionSupport.accessible(
                c.world, class_2338.method_49638(c.targetFeet))
                && (c.target instanceof class_1510
                || c.world.method_8587(c.target, c.target.method_5829()
                        .method_997(c.targetFeet.method_1020(c.target.method_19538())))))
            holdTarget(c, c.targetFeet);
        // END goes only to tracked viewers still online; clearing the set keeps a second finish
        // from sending it again.
        for (UUID uuid : c.viewers) {
            class_3222 p = c.world.method_8503().method_3760().method_14602(uuid);
            if (p != null) stop(p, c);
        }
        c.viewers.clear();
    }

    public static void cancel(UUID owner) {
        Iterator<Cast> it = ACTIVE.iterator();
        // Removes every cast this owner has, not only the first.
        while (it.hasNext()) { Cast c = it.next(); if (c.owner.method_5667().equals(owner)) { finish(c); it.remove(); } }
    }

    /**
     * Finishes every cast so viewers get END, then empties the list.
     */
    public static void clear() { for (Cast c : ACTIVE) finish(c); ACTIVE.clear(); }
}
