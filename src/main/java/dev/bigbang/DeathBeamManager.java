/*
 * Runs multi-target death beam casts on the server. cast checks the cooldown, the per-owner and
 * global limits and the targets, then records a Cast with ten beams and sends a start packet to
 * nearby players. tick ages each cast from world time. For 60 ticks each beam is held at the
 * owner's hand; after that it flies along DeathBeamMath.path, sweeping the segment it covers each
 * tick for the nearest living body, which it kills. update sends every beam's head and status each
 * tick, and finish sends an end packet when the cast expires or its owner is lost.
 */
package dev.bigbang;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Server-side simulation of multi-target death beam casts. */
public final class DeathBeamManager {
    private static final List<Cast> ACTIVE = new ArrayList<>();

    static final class Beam {
        final class_1309 target;
        /**
         * Status 1 and 3 are final, and advance skips any beam whose status is not 0.
         */
        class_243 origin, head; int status; // 0 running, 1 hit, 3 missed
        Beam(class_1309 target, class_243 origin) { this.target = target; this.origin = origin; this.head = origin; }
    }

    static final class Cast {
        final UUID id = UUID.randomUUID(); final class_3222 owner; final class_3218 world; final class_243 aim; final long start; final int count;
        /**
         * There are always ten beams, and targets are reused in turn. With 3 targets, beams 0 to 9
         * go to targets 0,1,2,0,1,2,0,1,2,0, so target 0 gets four beams. An empty list would
         * divide by zero, which cast prevents.
         */
        final Beam[] beams = new Beam[10];
        Cast(class_3222 owner, List<class_1309> targets) {
            // The aim is fixed when the cast starts, even though the origins follow the owner
            // during the charge.
            this.owner = owner; this.world = owner.method_51469(); this.aim = class_243.method_1030(owner.method_36455(), owner.method_36454()).method_1029();
            this.start = world.method_8510(); this.count = targets.size();
            for (int i = 0; i < 10; i++) beams[i] = new Beam(targets.get(i % count), DeathBeamMath.handOrigin(owner.method_33571(), aim, i));
        }
    }

    /** Up to ten nearby living targets, nearest first with the entity id as tie-breaker. */
    public static List<class_1309> targets(class_3222 user) {
        class_3218 world = user.method_51469();
        // The box is inflated by 50, and the squared-distance test (2500 = 50²) then trims its
        // corners to a sphere.
        return world.method_8390(class_1309.class, user.method_5829().method_1014(50.0),
                        entity -> entity != user
                                && (entity instanceof class_1308 || entity instanceof class_1657)
                                && (!(entity instanceof class_1657 target)
                                || KiAbilityCombat.playerAllowed(user, target, BigBangMod.CONFIG.affectPlayers))
                                && entity.method_5805() && !entity.method_31481() && !entity.method_7325()
                                && user.method_5858(entity) <= 2500.0
                                && world.method_22340(entity.method_24515())).stream()
                .sorted(Comparator.<class_1309>comparingDouble(user::method_5858)
                        .thenComparingInt(class_1297::method_5628)).limit(10L).toList();
    }

    /**
     * Beams aim at 60% of the entity's height above its feet.
     */
    static class_243 point(class_1309 entity) { return entity.method_19538().method_1031(0, entity.method_17682() * .6, 0); }

    public static boolean cast(class_3222 user) {
        if (HakaiManager.frozen(user)) return false;
        // A player on cooldown, or one who already owns an active cast, is refused without a
        // message.
        if (user.method_7357().method_7904(BigBangMod.MULTI_DEATH_BEAM)
                || ACTIVE.stream().anyMatch(c -> c.owner == user)) return false;
        // The limit counts casts from all players together.
        if (ACTIVE.size() >= BigBangMod.CONFIG.maxConcurrentBlasts) { user.method_7353(class_2561.method_43471("message.bigbang100x.busy"), true); return false; }
        List<class_1309> targets = targets(user);
        if (targets.isEmpty()) { user.method_7353(class_2561.method_43471("message.bigbang100x.death_beam_miss"), true); return false; }
        Cast cast = new Cast(user, targets); ACTIVE.add(cast);
        user.method_7357().method_7906(BigBangMod.MULTI_DEATH_BEAM, BigBangMod.CONFIG.deathBeamCooldownTicks);
        // Only players within 160 blocks (squared 25,600) receive the start packet.
        for (class_3222 viewer : cast.world.method_18456()) if (viewer.method_5858(user) < 160.0 * 160.0) {
            class_2540 buf = PacketByteBufs.create(); buf.method_10797(cast.id); buf.method_10797(user.method_5667()); buf.writeLong(cast.start);
            buf.method_10804(cast.count); vec(buf, user.method_33571()); vec(buf, cast.aim);
            // All ten beams are encoded, so a target shared by several beams appears more than
            // once.
            for (Beam beam : cast.beams) { buf.method_10804(beam.target.method_5628()); vec(buf, point(beam.target)); }
            ServerPlayNetworking.send(viewer, BigBangMod.DEATH_START, buf);
        }
        BigBangMod.LOGGER.info("MULTI DEATH BEAM: 10 beams, {} distinct nearby targets, three-second charge", cast.count);
        return true;
    }

    public static void clear() { ACTIVE.clear(); }
    public static int activeCount() { return ACTIVE.size(); }
    public static boolean casting(UUID owner) { return ACTIVE.stream().anyMatch(cast -> cast.owner.method_5667().equals(owner)); }

    public static void tick(MinecraftServer server) {
        Iterator<Cast> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            Cast cast = iterator.next(); long age = cast.world.method_8510() - cast.start;
            // A cast ends when its owner dies, changes world or no longer matches the server's
            // player for that UUID, or once it is more than 128 ticks old.
            if (!cast.owner.method_5805() || cast.owner.method_37908() != cast.world || server.method_3760().method_14602(cast.owner.method_5667()) != cast.owner
                    || age > 128L) { finish(cast); iterator.remove(); continue; }
            for (int i = 0; i < 10; i++) advance(cast, i, age);
            update(cast);
        }
    }

    static void advance(Cast cast, int index, long age) {
        Beam beam = cast.beams[index];
        if (beam.status != 0) return;
        // During the 60-tick charge the origin and head follow the owner's eye position, along the
        // aim fixed at the start of the cast.
        if (age < 60L) { beam.origin = beam.head = DeathBeamMath.handOrigin(cast.owner.method_33571(), cast.aim, index); return; }
        class_1309 target = beam.target;
        // A target that is lost, no longer allowed, unloaded or beyond 60 blocks (3600 = 60²)
        // counts as a miss, even though the pick range was only 50.
        if (!target.method_5805() || target.method_31481()
                || (target instanceof class_1657 victim && !KiAbilityCombat.playerAllowed(cast.owner, victim, BigBangMod.CONFIG.affectPlayers))
                || target.method_37908() != cast.world || !cast.world.method_22340(target.method_24515())
                || cast.owner.method_5858(target) > 3600.0) { beam.status = 3; return; }
        // Progress runs from 0 at tick 60 and reaches 1 after that beam's own duration, so beams
        // with different indices finish at different times.
        double duration = (double) (age - 60L) / DeathBeamMath.duration(index);
        class_243 next = DeathBeamMath.path(beam.origin, cast.aim, point(target), index, duration);
        if (!cast.world.method_22340(class_2338.method_49638(next))) { beam.status = 3; return; }

        // The sweep can hit any valid body in the way, not only the assigned target.
        class_1309 touched = null; class_243 contact = null; double nearest = Double.POSITIVE_INFINITY;
        for (class_1309 candidate : cast.world.method_8390(class_1309.class, new class_238(beam.head, next).method_1014(.14),
                e -> e != cast.owner && e.method_5805() && !e.method_31481() && !e.method_7325()
                        && (e instanceof class_1308 || e instanceof class_1657)
                        && (!(e instanceof class_1657 player) || KiAbilityCombat.playerAllowed(cast.owner, player, BigBangMod.CONFIG.affectPlayers)))) {
            class_238 body = candidate.method_5829().method_1014(.14);
            // Tests the whole segment travelled this tick, so a fast beam cannot pass through a body unnoticed.
            class_243 hit = body.method_1006(beam.head) ? beam.head : body.method_992(beam.head, next).orElse(body.method_1006(next) ? next : null);
            // Compares squared distances from the head, so the first body along the segment wins.
            if (hit != null && beam.head.method_1025(hit) < nearest) { nearest = beam.head.method_1025(hit); touched = candidate; contact = hit; }
        }
        // The beam stops at the contact point and is marked as a hit before the kill.
        if (touched != null) { beam.head = contact; beam.status = 1; kill(cast, touched); return; }
        beam.head = next;
        if (duration >= 1.0) beam.status = 3; // reached its stored destination without striking a living target
    }

    private static void kill(Cast cast, class_1309 victim) {
        // The damage source names the owner as both attacker and source.
        class_1282 source = cast.world.method_48963().method_48815(cast.owner, cast.owner);
        victim.method_6015(cast.owner); KiAbilityCombat.execute(victim, source, cast.id);
    }

    private static void update(Cast cast) {
        for (class_3222 viewer : cast.world.method_18456()) if (viewer.method_5858(cast.owner) < 160.0 * 160.0) {
            class_2540 buf = PacketByteBufs.create(); buf.method_10797(cast.id);
            // Each beam adds three doubles and a status byte, in beam order.
            for (Beam beam : cast.beams) { vec(buf, beam.head); buf.writeByte(beam.status); }
            ServerPlayNetworking.send(viewer, BigBangMod.DEATH_UPDATE, buf);
        }
    }

    private static void finish(Cast cast) {
        // The end packet goes to every player in the world, not only those within 160 blocks.
        for (class_3222 viewer : cast.world.method_18456()) {
            class_2540 buf = PacketByteBufs.create(); buf.method_10797(cast.id);
            ServerPlayNetworking.send(viewer, BigBangMod.DEATH_END, buf);
        }
    }
    private static void vec(class_2540 buf, class_243 vector) { buf.writeDouble(vector.field_1352); buf.writeDouble(vector.field_1351); buf.writeDouble(vector.field_1350); }
}
