/*
 * Server-side helpers for an aimed ability. target() chooses one victim using eligible() and
 * accessible(). clip() shortens a path so it stops before protected blocks. queueSegment() fills a
 * shared queue and seen set with blocks along a segment, and terrain() later drains that queue a
 * budgeted number of positions per call, so queueSegment must run first. The caller owns the
 * viewers set and keeps it across calls: sync() adds players to it and sends a begin packet the
 * first time and update packets after that. finish() sends stop to everyone still in the set and
 * empties it.
 */
package dev.bigbang;

import java.util.ArrayDeque;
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
import net.minecraft.class_1792;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_2784;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/**
 * Holds only static methods, and the private constructor means no instance can be made.
 */
final class PrecisionSupport {
    private PrecisionSupport() {}

    /**
     * Returns true only when every clause holds. The entity is not p, passes the three state
     * checks, has the same method_37908 as p, and is a class_1308 or class_1657. It is not a
     * class_1321 whose method_6139 equals p's UUID. When method_5722 is true for p, it passes only
     * if p's method_5781 is null or its method_1205 is true. A player victim also needs
     * KiAbilityCombat.playerAllowed with the affectPlayers config.
     */
    static boolean eligible(class_3222 p, class_1309 entity) {
        return entity != p
            && entity.method_5805()
            && !entity.method_31481()
            && !entity.method_7325()
            && !entity.method_5655()
            && entity.method_37908() == p.method_37908()
            && (entity instanceof class_1308 || entity instanceof class_1657)
            && (!(entity instanceof class_1321 tame) || !p.method_5667().equals(tame.method_6139()))
            && (!entity.method_5722(p) || p.method_5781() == null || p.method_5781().method_1205())
            && (!(entity instanceof class_1657 victim) || KiAbilityCombat.playerAllowed(p, victim, BigBangMod.CONFIG.affectPlayers));
    }

    /**
     * Y must lie in [method_31607, method_31600), and method_22340 and the border's method_11952
     * must pass. The whole one-block footprint must also fit inside the square of side
     * method_11965 centred on (method_11964, method_11980). Example: centre 0 and size 10 give
     * half 5, so x from -5 to 4 passes (4 + 1 <= 5) and x = 5 fails.
     */
    static boolean accessible(class_3218 world, class_2338 pos) {
        class_2784 border = world.method_8621();
        double half = border.method_11965() * 0.5;
        return pos.method_10264() >= world.method_31607()
            && pos.method_10264() < world.method_31600()
            && world.method_22340(pos)
            && border.method_11952(pos)
            && pos.method_10263() >= border.method_11964() - half
            && pos.method_10263() + 1 <= border.method_11964() + half
            && pos.method_10260() >= border.method_11980() - half
            && pos.method_10260() + 1 <= border.method_11980() + half;
    }

    /**
     * Gate for starting a cast. p must pass its own state checks and stand on an accessible block.
     * LegendaryAbilities must not report it busy or frozen, and method_7904 on p.method_7357()
     * must be false for the item. The active count must also be below maxConcurrentBlasts, so with
     * a cap of 3 a fourth concurrent cast is refused.
     */
    static boolean admission(class_3222 p, class_1792 item) {
        return p.method_5805()
            && !p.method_7325()
            && !p.method_31481()
            && accessible(p.method_51469(), p.method_24515())
            && !LegendaryAbilities.busy(p)
            && !LegendaryAbilities.frozen(p)
            && !p.method_7357().method_7904(item)
            && LegendaryAbilities.activeCount() < BigBangMod.CONFIG.maxConcurrentBlasts;
    }

    /** Picks the single best-aligned visible entity inside the aim beam. */
    static class_1309 target(class_3222 p, double range) {
        // Casts a ray of length range from the eye along the direction built from method_36455 and
        // method_36454. When the hit type is field_1333, max is the full range; otherwise max is
        // the distance to the hit point, which caps how far along the aim line a candidate may
        // sit.
        class_243 eye = p.method_33571();
        class_243 aim = class_243.method_1030(p.method_36455(), p.method_36454());
        class_243 end = eye.method_1019(aim.method_1021(range));
        class_3965 wall = p.method_37908().method_17742(new class_3959(eye, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, p));
        double max = wall.method_17783() == class_239.class_240.field_1333 ? range : eye.method_1022(wall.method_17784());
        class_1309 best = null;
        double score = Double.POSITIVE_INFINITY;
        // Candidates come from the player's box grown by range on every side. That box is a cube,
        // so the squared-distance test below removes its corners.
        for (class_1309 entity : p.method_37908().method_8390(class_1309.class,
            p.method_5829().method_1014(range),
            candidate -> eligible(p, candidate) && !LegendaryAbilities.reserved(candidate))) {
            // With aim as the unit direction, along is how far down the aim line the centre
            // projects, and off is the perpendicular miss. Example: a centre 10 blocks ahead and
            // 0.3 sideways gives along 10 and off 0.3.
            class_243 d = centre(entity).method_1020(eye);
            double along = d.method_1026(aim);
            double off = d.method_1020(aim.method_1021(along)).method_1033();
            // Skips entities behind the eye, more than half a block past the ray hit, or beyond
            // range in straight-line distance. It also skips those failing method_6057, those on
            // an inaccessible block, and those whose off exceeds max(1.15, 0.055 * along). The
            // tolerance stays 1.15 up to along of about 20.9 and grows to 2.2 at along 40.
            if (along <= 0 || along > max + 0.5 || d.method_1027() > range * range
                || off > Math.max(1.15, along * 0.055) || !p.method_6057(entity)
                || !accessible(p.method_51469(), entity.method_24515())) continue;
            // Lowest rank wins, and the strict < keeps the first-seen entity on ties. Sideways
            // miss counts far more than distance: off 0.2 at 30 blocks ranks 0.8 + 3.6 = 4.4,
            // which beats off 1.0 at 5 blocks (4.0 + 0.6 = 4.6).
            double rank = off * 4.0 + along * 0.12;
            if (rank < score) {
                score = rank;
                best = entity;
            }
        }
        // Null when no candidate passes every test.
        return best;
    }

    /**
     * The aim point is method_19538 raised by 55% of method_17682, so a value of 1.8 lifts it by
     * 0.99.
     */
    static class_243 centre(class_1309 entity) {
        return entity.method_19538().method_1031(0.0, entity.method_17682() * 0.55, 0.0);
    }

    /**
     * Meant to be called repeatedly to pin the entity. It zeroes the velocity and field_6017 every
     * call but moves the entity only when it is more than 0.01 blocks away (squared 1.0e-4), so a
     * settled hold sends no repeated moves. A class_3222 is moved through field_13987 keeping its
     * own rotation, and other entities through method_30634. It does nothing for entities failing
     * method_5805, in another world, or at an inaccessible position.
     */
    static void hold(class_1297 entity, class_243 position, class_3218 world) {
        if (!entity.method_5805() || entity.method_37908() != world || !accessible(world, class_2338.method_49638(position))) return;
        entity.method_18799(class_243.field_1353);
        entity.field_6017 = 0.0f;
        if (entity.method_19538().method_1025(position) > 1.0e-4) {
            if (entity instanceof class_3222 p) p.field_13987.method_14363(position.field_1352, position.field_1351, position.field_1350, p.method_36454(), p.method_36455());
            else entity.method_30634(position.field_1352, position.field_1351, position.field_1350);
        }
        entity.field_6037 = true;
    }

    /**
     * True means the block must be left alone. An inaccessible position, or one where the server's
     * method_3785 returns true, is protected before the state is read. Otherwise the state
     * protects itself by matching BigBangMod.PROTECTED, by method_31709, by a negative
     * method_26214, or by being one of three specific class_2246 blocks.
     */
    static boolean protectedBlock(class_3218 world, class_2338 pos, class_3222 owner) {
        if (!accessible(world, pos) || world.method_8503().method_3785(world, pos, owner)) return true;
        class_2680 state = world.method_8320(pos);
        return state.method_26164(BigBangMod.PROTECTED)
            || state.method_31709()
            || state.method_26214(world, pos) < 0.0f
            || state.method_27852(class_2246.field_9987)
            || state.method_27852(class_2246.field_10027)
            || state.method_27852(class_2246.field_10398);
    }

    /**
     * Walks from start toward end in 0.35-block steps and returns the last sample before the first
     * blocking position. A position blocks when it is protected or, with terrain false, when its
     * method_26220 shape fails method_1110. If start itself blocks, start is returned. Segments
     * shorter than 0.001 return end unchecked. Example: length 1.0 samples 0, 0.35 and 0.7, then
     * checks end's own block.
     */
    static class_243 clip(class_3218 world, class_3222 owner, class_243 start, class_243 end, boolean terrain) {
        class_243 delta = end.method_1020(start);
        double length = delta.method_1033();
        if (length < 1.0e-3) return end;
        class_243 direction = delta.method_1021(1.0 / length);
        class_243 prior = start;
        for (double d = 0.0; d <= length; d += 0.35) {
            class_243 at = start.method_1019(direction.method_1021(d));
            class_2338 pos = class_2338.method_49638(at);
            if (protectedBlock(world, pos, owner) || !terrain && !world.method_8320(pos).method_26220(world, pos).method_1110()) return prior;
            prior = at;
        }
        class_2338 last = class_2338.method_49638(end);
        return protectedBlock(world, last, owner) || !terrain && !world.method_8320(last).method_26220(world, last).method_1110() ? prior : end;
    }

    /**
     * Samples the segment at steps + 1 points spaced at most 0.6 apart. It queues every block
     * whose method_46558 point lies within radius + 0.35 of a sample, and seen stops duplicates
     * across samples and across calls. Example: length 3 gives 5 steps with samples 0.6 apart, and
     * radius 1.5 gives r = 2, a 5x5x5 scan per sample. Once the queue reaches 16384 or seen
     * reaches 32768, the call returns at once and the far end is not queued.
     */
    static void queueSegment(ArrayDeque<class_2338> queue, Set<class_2338> seen, class_243 from, class_243 to, double radius) {
        class_243 delta = to.method_1020(from);
        double length = delta.method_1033();
        int steps = Math.max(1, (int) Math.ceil(length / 0.6));
        int r = (int) Math.ceil(radius);
        for (int i = 0; i <= steps; i++) {
            class_243 at = from.method_1019(delta.method_1021(i / (double) steps));
            class_2338 centre = class_2338.method_49638(at);
            for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
                class_2338 pos = centre.method_10069(x, y, z);
                if (pos.method_46558().method_1025(at) > (radius + 0.35) * (radius + 0.35)) continue;
                if (queue.size() >= 16_384 || seen.size() >= 32_768) return;
                if (seen.add(pos)) queue.add(pos);
            }
        }
    }

    /**
     * Removes at most budget positions from the head of the queue per call, treating a negative
     * budget as zero, so clearing spreads over several calls. Positions are dequeued even when
     * skipped, so protected blocks and a disabled destroyTerrain drain the queue without change.
     * Non-empty states are replaced by the default state of class_2246.field_10124 with flags 18.
     */
    static void terrain(class_3218 world, class_3222 owner, ArrayDeque<class_2338> queue, int budget) {
        for (int i = 0; i < Math.max(0, budget) && !queue.isEmpty(); i++) {
            class_2338 pos = queue.remove();
            if (!BigBangMod.CONFIG.destroyTerrain || protectedBlock(world, pos, owner)) continue;
            class_2680 state = world.method_8320(pos);
            if (!state.method_26215()) world.method_8652(pos, class_2246.field_10124.method_9564(), 18);
        }
    }

    /**
     * Grows the entity's box by radius and reports a hit when either endpoint lies inside it or
     * the segment a-b crosses it.
     */
    static boolean segmentHits(class_1309 entity, class_243 a, class_243 b, double radius) {
        class_238 box = entity.method_5829().method_1014(radius);
        return box.method_1006(a) || box.method_1006(b) || box.method_992(a, b).isPresent();
    }

    /**
     * Runs method_5643 with field_6008 at zero. The finally block then restores the larger of the
     * old value and the value left by the call, so the field is never lowered below its earlier
     * value, even if the call throws. Non-positive damage returns false without touching the
     * field.
     */
    private static boolean rapidDamage(class_3218 world, class_3222 owner, class_1309 victim, float damage) {
        if (damage <= 0.0f) return false;
        int prior = victim.field_6008;
        victim.field_6008 = 0;
        try {
            return victim.method_5643(world.method_48963().method_48815(owner, owner), damage);
        } finally {
            victim.field_6008 = Math.max(prior, victim.field_6008);
        }
    }

    static boolean rapidDamage(class_3218 world, class_3222 owner, class_1309 victim, float damage, UUID cast, float budget) {
        // Player victims go through KiAbilityCombat.rapidDamage with the cast id and budget. Every
        // other victim uses the field-reset path above, which ignores cast and budget.
        return victim instanceof class_3222 ? KiAbilityCombat.rapidDamage(victim, world.method_48963().method_48815(owner, owner), damage, cast, budget) : rapidDamage(world, owner, victim, damage);
    }

    /** Starts or advances the stream for each nearby client. */
    static void sync(class_3218 world, class_3222 owner, Set<UUID> viewers, UUID id, long start,
        int targetId, boolean right, double range, class_243 origin, class_243 aim, class_243 contact,
        class_2960 begin, class_2960 update, class_2960 stop) {
        // Short form: head is origin, and age is the ticks since start, floored at 0 and cast to
        // int. The stream is not stopped, the path is empty, and updates go out only on even
        // ticks.
        sync(world, owner, viewers, id, start, targetId, right, range, origin, aim, contact,
            origin, (int) Math.max(0L, world.method_8510() - start), false, List.of(), false,
            begin, update, stop);
    }

    static void sync(class_3218 world, class_3222 owner, Set<UUID> viewers, UUID id, long start,
        int targetId, boolean right, double range, class_243 origin, class_243 aim, class_243 contact,
        class_243 head, int serverAge, boolean stopped, List<class_243> path, boolean everyTick,
        class_2960 begin, class_2960 update, class_2960 stop) {
        // A player farther than 180 blocks from owner (compared squared, 32400) is removed from
        // viewers and sent stop, but only if it was in the set, so out-of-range strangers get
        // nothing.
        for (class_3222 viewer : world.method_18456()) {
            if (viewer.method_5858(owner) > 180.0 * 180.0) {
                if (viewers.remove(viewer.method_5667())) stop(viewer, id, stop);
                continue;
            }
            // Set.add is true only the first time, so the full begin packet goes once per viewer
            // while it stays in range. Leaving range and returning sends begin again with the
            // current head, age and path.
            if (viewers.add(viewer.method_5667())) {
                class_2540 buf = PacketByteBufs.create();
                buf.method_10797(id);
                buf.method_10797(owner.method_5667());
                buf.writeLong(start);
                buf.method_10804(targetId);
                buf.writeBoolean(right);
                buf.writeDouble(range);
                vec(buf, origin);
                vec(buf, aim);
                vec(buf, contact);
                motion(buf, head, serverAge, stopped, path);
                ServerPlayNetworking.send(viewer, begin, buf);
            }
            // Unless everyTick is set, updates go out only when the ticks since start are even.
            // Begin is not throttled, so a viewer added on an even tick gets both begin and update
            // in one call.
            if (!everyTick && (world.method_8510() - start) % 2L != 0L) continue;
            class_2540 buf = PacketByteBufs.create();
            buf.method_10797(id);
            vec(buf, origin);
            vec(buf, aim);
            vec(buf, contact);
            motion(buf, head, serverAge, stopped, path);
            ServerPlayNetworking.send(viewer, update, buf);
        }
    }

    /**
     * Only the newest 19 path points are sent, oldest first, after their count. For example, 25
     * points send indices 6 to 24, and an empty path sends count 0.
     */
    private static void motion(class_2540 buf, class_243 head, int age, boolean stopped, List<class_243> path) {
        vec(buf, head);
        buf.method_10804(age);
        buf.writeBoolean(stopped);
        int count = Math.min(19, path.size());
        buf.method_10804(count);
        for (int i = path.size() - count; i < path.size(); i++) vec(buf, path.get(i));
    }

    /**
     * Players whose method_14602 lookup returns null get no packet. The set is emptied either way,
     * so a later sync treats every viewer as new and sends begin.
     */
    static void finish(class_3218 world, Set<UUID> viewers, UUID id, class_2960 stop) {
        for (UUID uuid : viewers) {
            class_3222 p = world.method_8503().method_3760().method_14602(uuid);
            if (p != null) stop(p, id, stop);
        }
        viewers.clear();
    }

    private static void stop(class_3222 p, UUID id, class_2960 channel) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10797(id);
        ServerPlayNetworking.send(p, channel, buf);
    }

    /**
     * Writes the three components as doubles in field_1352, field_1351, field_1350 order, which
     * every packet above relies on.
     */
    private static void vec(class_2540 buf, class_243 p) {
        buf.writeDouble(p.field_1352);
        buf.writeDouble(p.field_1351);
        buf.writeDouble(p.field_1350);
    }
}
