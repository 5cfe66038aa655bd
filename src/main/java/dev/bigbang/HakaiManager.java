/*
 * Runs the hakai ability on the server: cast picks the mob or player under the caster's crosshair,
 * pins it and also pins the caster, and tick, run each server tick, holds both in place, erases
 * the target at HakaiMath.eraseTick and frees the caster at the later casterReleaseTick. State
 * lives in two concurrent maps, ACTIVE keyed by target UUID and CASTERS keyed by caster UUID,
 * linked by a shared cast id. Clients learn of each phase through start, end and unlock packets
 * that all finish with the same stamp.
 */
package dev.bigbang;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.server.MinecraftServer;

public final class HakaiManager {
    /**
     * Keyed by the frozen target's UUID; entries leave only through clear, or through tick on
     * abort or once the target is erased.
     */
    private static final Map<UUID, Stasis> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Keyed by the caster's UUID; a lock outlives its stasis until its until tick, and only unlock
     * removes it.
     */
    private static final Map<UUID, CasterLock> CASTERS = new ConcurrentHashMap<>();

    /**
     * position, yaw and pitch are captured at cast time and reapplied every tick; start is the
     * world time of the cast.
     */
    private record Stasis(UUID id, UUID owner, class_1297 target, class_3218 world, class_243 position,
                          float yaw, float pitch, long start, int duration) {}

    /**
     * until is start plus casterReleaseTick; cast and started copy the stasis id and start so
     * unlock packets match their cast.
     */
    private record CasterLock(class_3222 player, class_3218 world, class_243 position,
                              float yaw, float pitch, long until, UUID cast, long started) {}

    /**
     * The world's client flag is checked first, so a client-side entity is never frozen here; on
     * the server this covers stasis targets and locked casters alike.
     */
    public static boolean frozen(class_1297 entity) {
        Stasis stasis = ACTIVE.get(entity.method_5667());
        return !entity.method_37908().field_9236
                && (stasis != null || CASTERS.containsKey(entity.method_5667()));
    }

    public static boolean casterLocked(UUID owner) {
        return CASTERS.containsKey(owner);
    }

    public static int activeCount() {
        return ACTIVE.size();
    }

    /**
     * Each stasis gets an end packet with erased false before the map is emptied; the caster keys
     * are copied because unlock removes from CASTERS during the loop.
     */
    public static void clear() {
        for (Stasis stasis : ACTIVE.values()) {
            stasis.target().method_18799(class_243.field_1353);
            stop(stasis, false);
        }
        ACTIVE.clear();
        for (UUID owner : List.copyOf(CASTERS.keySet()))
            unlock(owner);
    }

    /**
     * Returns the closest living mob or player, not a spectator and not the caster, whose slightly
     * enlarged box the eye ray enters before any solid block, or null.
     */
    public static class_1297 target(class_3222 player) {
        class_3218 world = player.method_51469();
        class_243 eye = player.method_33571();
        class_243 direction = class_243.method_1030(player.method_36455(), player.method_36454()).method_1029();
        double range = BigBangMod.CONFIG.hakaiRange;
        // Shorten the reach so the ray never crosses into unloaded chunks
        for (double distance = 0.0; distance <= range; distance += 1.0) {
            if (!world.method_22340(class_2338.method_49638(eye.method_1019(direction.method_1021(distance))))) {
                // Backs off one step from the first unloaded point: with a range of 64 and an
                // unloaded chunk at distance 10, the ray is cut to 9.
                range = Math.max(0.0, distance - 1.0);
                break;
            }
        }
        class_243 end = eye.method_1019(direction.method_1021(range));
        // Blocks are tested by their collision shapes and fluids are ignored.
        class_239 block = world.method_17742(new class_3959(eye, end, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, player));
        // nearest starts at the block hit distance, or the full range on a miss, so rayBox rejects
        // any entity behind a wall.
        double nearest = block.method_17783() == class_239.class_240.field_1333 ? range : eye.method_1022(block.method_17784());
        class_1297 chosen = null;
        // The search box spans both ray endpoints plus one block, catching candidates slightly off
        // the line before the exact test.
        for (class_1297 entity : world.method_8333(player, new class_238(eye, end).method_1014(1.0),
                candidate -> (candidate instanceof class_1308 || candidate instanceof class_1657)
                        && !candidate.method_31481() && candidate.method_5805() && !candidate.method_7325()
                        && !candidate.method_5667().equals(player.method_5667()))) {
            // Each box grows by 0.15 on every side so thin targets are easier to hit.
            class_238 box = entity.method_5829().method_1014(0.15);
            double hit = HakaiMath.rayBox(new double[]{eye.field_1352, eye.field_1351, eye.field_1350},
                    new double[]{direction.field_1352, direction.field_1351, direction.field_1350},
                    new double[]{box.field_1323, box.field_1322, box.field_1321},
                    new double[]{box.field_1320, box.field_1325, box.field_1324}, nearest);
            // Strictly less keeps the first of two entities at the same distance.
            if (hit < nearest) {
                nearest = hit;
                chosen = entity;
            }
        }
        return chosen;
    }

    /**
     * Every failed check returns false before any state changes, with the messages shown on the
     * action bar; on success target and caster are dismounted, stopped and locked, the cooldown
     * starts and nearby players get the start packet.
     */
    public static boolean cast(class_3222 player, class_1268 hand) {
        if (LegendaryAbilities.busy(player) || player.method_7357().method_7904(BigBangMod.HAKAI))
            return false;
        class_1297 entity = target(player);
        if (entity == null) {
            player.method_7353(class_2561.method_43471("message.bigbang100x.hakai_miss"), true);
            return false;
        }
        if (!KiAbilityCombat.connected(entity))
            return false;
        if (entity instanceof class_3222 victim
                && !KiAbilityCombat.playerAllowed(player, victim, BigBangMod.CONFIG.hakaiAllowPlayers)) {
            player.method_7353(class_2561.method_43471("message.bigbang100x.hakai_protected"), true);
            return false;
        }
        // The cap counts only ACTIVE entries against twice maxConcurrentBlasts.
        if (LegendaryAbilities.reserved(entity) || ACTIVE.size() >= BigBangMod.CONFIG.maxConcurrentBlasts * 2) {
            player.method_7353(class_2561.method_43471("message.bigbang100x.busy"), true);
            return false;
        }
        // The target is dismounted, stopped and flagged for velocity sync, and every passenger is
        // ejected (from a copy, since ejecting changes the list), so nothing carries it while
        // pinned.
        entity.method_5848();
        entity.method_18799(class_243.field_1353);
        entity.field_6037 = true;
        for (class_1297 passenger : List.copyOf(entity.method_5685()))
            passenger.method_5848();
        Stasis stasis = new Stasis(UUID.randomUUID(), player.method_5667(), entity, player.method_51469(),
                entity.method_19538(), entity.method_36454(), entity.method_36455(),
                player.method_37908().method_8510(), BigBangMod.CONFIG.hakaiDurationTicks);
        ACTIVE.put(entity.method_5667(), stasis);
        player.method_5848();
        player.method_18799(class_243.field_1353);
        player.field_6037 = true;
        // With a 200-tick duration the lock ends at start + 222, that is ceil(210) + 12, well
        // after the erase at start + 164.
        CASTERS.put(player.method_5667(), new CasterLock(player, player.method_51469(),
                player.method_19538(), player.method_36454(), player.method_36455(),
                stasis.start + HakaiMath.casterReleaseTick(stasis.duration), stasis.id, stasis.start));
        player.method_7357().method_7906(BigBangMod.HAKAI, BigBangMod.CONFIG.hakaiCooldownTicks);
        for (class_3222 viewer : stasis.world.method_18456()) {
            // Only players within 192 blocks of the target receive the start packet; squared
            // distance avoids a square root.
            if (viewer.method_5707(stasis.position) < 192.0 * 192.0) {
                // Field order is owner, target UUID, network id, position, width, height,
                // duration, main-hand flag, caster position, yaw, pitch, then the stamp with start
                // as both times; the reader must match it.
                class_2540 buf = PacketByteBufs.create();
                buf.method_10797(stasis.owner);
                buf.method_10797(entity.method_5667());
                buf.method_10804(entity.method_5628());
                vec(buf, stasis.position);
                buf.writeFloat(entity.method_17681());
                buf.writeFloat(entity.method_17682());
                buf.method_10804(stasis.duration);
                buf.writeBoolean(hand == class_1268.field_5808);
                vec(buf, player.method_19538());
                buf.writeFloat(player.method_36454());
                buf.writeFloat(player.method_36455());
                stamp(buf, stasis.world, stasis.owner, stasis.id, stasis.start, stasis.start);
                ServerPlayNetworking.send(viewer, BigBangMod.HAKAI_START, buf);
            }
        }
        BigBangMod.LOGGER.info("Hakai trapped {} at {}", entity.method_5864().method_5897().getString(), stasis.position);
        return true;
    }

    /**
     * Walks every stasis, then every caster lock. A stasis ends without erasure, and its caster is
     * unlocked, when target or caster is gone, dead or in another world, the target's chunk is
     * unloaded, or a player target is no longer allowed.
     */
    public static void tick(MinecraftServer server) {
        Iterator<Stasis> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Stasis stasis = iterator.next();
            class_1297 entity = stasis.target;
            class_3222 caster = server.method_3760().method_14602(stasis.owner);
            if (entity.method_31481() || !entity.method_5805() || !KiAbilityCombat.connected(entity)
                    || entity.method_37908() != stasis.world
                    || caster == null || !caster.method_5805()
                    || caster.method_37908() != stasis.world
                    || !stasis.world.method_22340(entity.method_24515())) {
                stop(stasis, false);
                unlock(stasis.owner);
                iterator.remove();
                continue;
            }
            if (entity instanceof class_3222 victim
                    && !KiAbilityCombat.playerAllowed(caster, victim, BigBangMod.CONFIG.hakaiAllowPlayers)) {
                stop(stasis, false);
                unlock(stasis.owner);
                iterator.remove();
                continue;
            }
            // Player targets also get a network teleport once they drift past 0.01 blocks (squared
            // distance 1.0E-4); every target then has its server position reset.
            if (entity instanceof class_3222 victim && victim.method_5707(stasis.position) > 1.0E-4)
                victim.field_13987.method_14363(stasis.position.field_1352, stasis.position.field_1351,
                        stasis.position.field_1350, stasis.yaw, stasis.pitch);
            entity.method_5808(stasis.position.field_1352, stasis.position.field_1351,
                    stasis.position.field_1350, stasis.yaw, stasis.pitch);
            entity.method_18799(class_243.field_1353);
            entity.field_6037 = true;
            // Fall distance is zeroed each tick so none builds up while pinned.
            entity.field_6017 = 0.0F;
            // With duration 200 this fires 164 ticks after start; the caster lock is left alone
            // and expires through its own until check.
            if (stasis.world.method_8510() - stasis.start >= HakaiMath.eraseTick(stasis.duration)) {
                if (entity instanceof class_3222 victim) {
                    KiAbilityCombat.ultimate(victim, stasis.world.method_48963().method_48815(caster, caster));
                } else {
                    entity.method_31472();
                }
                // erased reports the real outcome, so it is false when a player target survives
                // the damage.
                stop(stasis, !entity.method_5805() || entity.method_31481());
                iterator.remove();
                BigBangMod.LOGGER.info("Hakai completed: {}", entity.method_5864().method_5897().getString());
            }
        }
        // ConcurrentHashMap lets unlock remove entries while this loop runs.
        for (Map.Entry<UUID, CasterLock> entry : CASTERS.entrySet()) {
            CasterLock lock = entry.getValue();
            class_3222 player = lock.player;
            // Comparing by identity unlocks a caster who reconnected, because the player list then
            // holds a different object.
            if (server.method_3760().method_14602(entry.getKey()) == player
                    && player.method_5805()
                    && player.method_37908() == lock.world
                    && lock.world.method_8510() < lock.until) {
                player.method_5808(lock.position.field_1352, lock.position.field_1351, lock.position.field_1350,
                        lock.yaw, lock.pitch);
                // Head and body yaw are pinned too so the held pose cannot turn.
                player.method_5847(lock.yaw);
                player.method_5636(lock.yaw);
                player.method_18799(class_243.field_1353);
                player.field_6037 = true;
                player.field_6017 = 0.0F;
            } else {
                unlock(entry.getKey());
            }
        }
    }

    /**
     * An owner with no lock returns at once, so repeated calls from clear and tick are harmless;
     * otherwise the unlock packet, with the current world time as phase, goes to every player in
     * that world regardless of distance.
     */
    private static void unlock(UUID owner) {
        CasterLock lock = CASTERS.remove(owner);
        if (lock == null)
            return;
        lock.player.method_18799(class_243.field_1353);
        lock.player.field_6037 = true;
        for (class_3222 viewer : lock.world.method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            buf.method_10797(owner);
            stamp(buf, lock.world, owner, lock.cast, lock.started, lock.world.method_8510());
            ServerPlayNetworking.send(viewer, BigBangMod.HAKAI_UNLOCK, buf);
        }
    }

    /**
     * Sends the end packet to every player in the stasis world but leaves ACTIVE untouched, so
     * each caller removes the entry itself.
     */
    private static void stop(Stasis stasis, boolean erased) {
        for (class_3222 viewer : stasis.world.method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            buf.method_10797(stasis.target.method_5667());
            buf.writeBoolean(erased);
            stamp(buf, stasis.world, stasis.owner, stasis.id, stasis.start, stasis.world.method_8510());
            ServerPlayNetworking.send(viewer, BigBangMod.HAKAI_END, buf);
        }
    }

    /**
     * Shared tail of all three packets: a leading varint 1, the world's registry id, owner, cast
     * id, start tick and the tick of the phase being reported.
     */
    private static void stamp(class_2540 buf, class_3218 world, UUID owner, UUID cast, long began, long phase) {
        buf.method_10804(1);
        buf.method_10812(world.method_27983().method_29177());
        buf.method_10797(owner);
        buf.method_10797(cast);
        buf.writeLong(began);
        buf.writeLong(phase);
    }

    private static void vec(class_2540 buf, class_243 position) {
        buf.writeDouble(position.field_1352);
        buf.writeDouble(position.field_1351);
        buf.writeDouble(position.field_1350);
    }
}
