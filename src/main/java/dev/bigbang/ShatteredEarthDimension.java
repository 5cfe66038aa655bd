/*
 * Builds a fixed set of floating islands into the world keyed by WORLD, a bounded amount per
 * server tick. It records where each player stood before sending them in, and sends them back
 * through the dbs_return command or an automatic rescue. All state is static and tied to one save
 * directory: load() compares the resolved ledger path with the last one and, when it differs,
 * resets everything and rereads the layout marker and the saved return points. Every public entry
 * point that needs this state calls load first. Arrivals are refused until preparation has written
 * the marker and set ready, and any read or preparation failure clears healthy, which blocks new
 * arrivals and leaves the files on disk untouched.
 */
package dev.bigbang;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class ShatteredEarthDimension {
    public static final class_5321<class_1937> WORLD = class_5321
            .method_29179(class_7924.field_41223, BigBangMod.id("shattered_earth"));
    /**
     * Maps each player's UUID to the position held before arrival, in insertion order. It is
     * written to disk by saveReturns after every change, and a change is rolled back in memory
     * when that write fails, so the map and the ledger stay in step.
     */
    private static final Map<UUID, ReturnPoint> RETURNS = new LinkedHashMap<>();
    private static Path savedPath;
    private static Path markerPath;
    private static boolean registered;
    /**
     * Set when a layout marker is found or when prepare finishes placing the last island.
     */
    private static boolean ready;
    /**
     * Tells tick to run prepare; it is only set while the state is healthy and not yet ready.
     */
    private static boolean preparing;
    /**
     * Cleared by any failure in load or prepare. While false, arrivals and saves are refused until
     * a different save path triggers a fresh load.
     */
    private static boolean healthy = true;
    /**
     * Computed once when the class loads. islands() throws if it cannot place every fragment,
     * which would fail class initialization.
     */
    private static final List<ShatteredEarthMath.Island> ISLANDS = ShatteredEarthMath.islands();
    /**
     * Resume cursor for prepare: null means the next call generates the cells of ISLANDS[island]
     * and restarts index at 0.
     */
    private static List<ShatteredEarthMath.Cell> cells;
    /**
     * Doubles as the count of fully processed islands, which observation and fragmentCount report
     * as progress.
     */
    private static int island;
    private static int index;
    /**
     * Counts only blocks that prepare actually set, not the cells it skipped.
     */
    private static long placed;

    public record ReturnPoint(String dimension, double x, double y, double z, float yaw, float pitch) {
    }

    public record Observation(boolean ready, boolean preparing, int islandsFinished, int islandsTotal, long placed,
            int savedReturns) {
    }

    /**
     * islandsFinished is the island cursor, so it equals islandsTotal once preparation is
     * complete.
     */
    public static Observation observation() {
        return new Observation(ready, preparing, island, ISLANDS.size(), placed, RETURNS.size());
    }

    /**
     * The registered guard means repeated calls register the command only once.
     */
    public static void initialize() {
        if (registered)
            return;
        registered = true;
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> dispatcher
                .register(class_2170.method_9247("dbs_return").executes(context -> {
                    class_3222 player = context.getSource().method_9207();
                    // The command result is 1 on success and 0, with a message to the player, when
                    // returnPlayer declines.
                    if (returnPlayer(player))
                        return 1;
                    player.method_7353(class_2561.method_43470("A safe return position is not currently available."),
                            false);
                    return 0;
                })));
    }

    public static boolean contains(class_3222 player) {
        return player.method_51469().method_27983().equals(WORLD);
    }

    public static boolean isDimension(class_1937 world) {
        return world.method_27983().equals(WORLD);
    }

    /**
     * Loading first means the flags always describe the current server's save rather than a
     * previous one.
     */
    public static boolean ready(MinecraftServer server) {
        load(server);
        return healthy && ready && server.method_3847(WORLD) != null;
    }

    public static int fragmentCount() {
        // While preparation is still running, this reports how many islands are fully processed so
        // far.
        return ready ? ISLANDS.size() : island;
    }

    public static Observation layoutStats() {
        return observation();
    }

    /**
     * Unlike ready(), this does not wait for preparation to complete.
     */
    public static boolean available(MinecraftServer server) {
        load(server);
        return healthy && server.method_3847(WORLD) != null;
    }

    /**
     * Only raises the flag; the block placement itself happens later, in tick.
     */
    public static void requestPreparation(MinecraftServer server) {
        load(server);
        if (!ready && healthy && server.method_3847(WORLD) != null)
            preparing = true;
    }

    /**
     * Returns at once when the save path is unchanged, so callers can invoke it every tick at
     * little cost. A new path wipes the cursor, the flags and the returns, then reloads them. The
     * v2 marker takes precedence over the v1 marker, and each must hold its exact expected text or
     * the load fails. Any exception, including one from the ledger read, clears healthy; entries
     * read before the failure stay in RETURNS.
     */
    private static void load(MinecraftServer server) {
        Path next = server.method_27050(class_5218.field_24188).toAbsolutePath().normalize()
                .resolve("data/bigbang_shattered_earth_returns.json");
        if (next.equals(savedPath))
            return;
        savedPath = next;
        // The marker sits in the same data directory as the ledger, so both follow the save.
        markerPath = next.resolveSibling("bigbang_shattered_earth_layout_v2.ready");
        RETURNS.clear();
        ready = false;
        preparing = false;
        healthy = true;
        index = 0;
        island = 0;
        placed = 0;
        cells = null;
        try {
            Path legacyMarker = next.resolveSibling("bigbang_shattered_earth_layout_v1.ready");
            if (Files.exists(markerPath)) {
                if (!Files.readString(markerPath).equals("shattered-earth-layout-2"))
                    throw new IOException("Unrecognized preserved island marker");
                ready = true;
                island = ISLANDS.size();
            } else if (Files.exists(legacyMarker)) {
                if (!Files.readString(legacyMarker).equals("shattered-earth-layout-1"))
                    throw new IOException("Unrecognized preserved legacy island marker");
                ready = true;
                island = ISLANDS.size();
            }
            for (var entry : ShatteredEarthReturnStore.read(savedPath).entrySet()) {
                var point = entry.getValue();
                RETURNS.put(entry.getKey(), new ReturnPoint(point.dimension(), point.x(), point.y(), point.z(),
                        point.yaw(), point.pitch()));
            }
        } catch (Exception failure) {
            healthy = false;
            BigBangMod.LOGGER.error("Shattered Earth data retained for repair; new arrivals disabled", failure);
        }
        // Preparation starts automatically after a clean load when no marker exists and the world
        // is present.
        if (healthy && !ready && server.method_3847(WORLD) != null)
            preparing = true;
    }

    /**
     * Writes to a sibling ".tmp" file, forces it to disk, and then renames it over the target. A
     * crash before the rename leaves the previous file intact. When the file system rejects an
     * atomic move, it falls back to a plain replacing move.
     */
    private static void durableWrite(Path path, String text) throws IOException {
        Files.createDirectories(path.getParent());
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            var data = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
            // A channel write may consume only part of the buffer, so the loop runs until the
            // buffer is drained.
            while (data.hasRemaining())
                channel.write(data);
            channel.force(true);
        }
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Copies every entry into the store's Point type and writes the whole map. It throws while
     * unhealthy or before any load, which makes callers take their rollback path.
     */
    private static void saveReturns() throws IOException {
        if (!healthy || savedPath == null)
            throw new IOException("Return ledger unavailable");
        Map<UUID, ShatteredEarthReturnStore.Point> points = new LinkedHashMap<>();
        for (var entry : RETURNS.entrySet()) {
            ReturnPoint point = entry.getValue();
            points.put(entry.getKey(), new ShatteredEarthReturnStore.Point(point.dimension(), point.x(), point.y(),
                    point.z(), point.yaw(), point.pitch()));
        }
        ShatteredEarthReturnStore.write(savedPath, points);
    }

    /**
     * Must run on the server thread. It refuses when the state is unhealthy or not ready, when the
     * player is dead, or when the player looked up by this UUID through method_3760().method_14602
     * is not this same object.
     */
    public static boolean enter(class_3222 player) {
        MinecraftServer server = player.method_5682();
        if (!server.method_18854())
            throw new IllegalStateException("Shattered Earth arrival requires server thread");
        load(server);
        if (!healthy || !ready || !player.method_5805()
                || server.method_3760().method_14602(player.method_5667()) != player)
            return false;
        // A player already inside gets true without any new return point being recorded.
        if (contains(player))
            return true;
        class_3218 target = server.method_3847(WORLD);
        if (target == null)
            return false;
        // The home island is centred at the origin, and its top within 2 blocks of the centre is
        // exactly HOME_Y, so HOME_Y + 1 is standing height above it.
        class_243 at = landing(target, player, new class_243(0.5, ShatteredEarthMath.HOME_Y + 1, 0.5));
        if (at == null)
            return false;
        ReturnPoint point = new ReturnPoint(player.method_51469().method_27983().method_29177().toString(), player.method_23317(),
                player.method_23318(), player.method_23321(), player.method_36454(), player.method_36455());
        // Fails on non-finite or out-of-range coordinates before anything is stored.
        if (!ShatteredEarthMath.validReturn(point.x, point.y, point.z, point.yaw, point.pitch))
            return false;
        // putIfAbsent keeps any earlier stored point, so an older origin is never overwritten. On
        // a failed save, only an entry added by this call is removed.
        var old = RETURNS.putIfAbsent(player.method_5667(), point);
        try {
            saveReturns();
        } catch (IOException failure) {
            if (old == null)
                RETURNS.remove(player.method_5667());
            BigBangMod.LOGGER.error("Arrival cancelled before teleport; return point could not persist", failure);
            return false;
        }
        // The player is moved only after the ledger has persisted, so a crash cannot leave a
        // player inside without a stored way back.
        player.method_5848();
        player.method_14251(target, at.field_1352, at.field_1351, at.field_1350, player.method_36454(), player.method_36455());
        player.method_18799(class_243.field_1353);
        player.field_6017 = 0;
        player.field_6037 = true;
        // tick reapplies this every tick while the player stays inside.
        protect(player);
        server.method_3760().method_14617();
        player.method_7353(
                class_2561.method_43470("Shattered Earth. Jump between the fragments. Use /dbs_return to leave."),
                false);
        BigBangMod.LOGGER.debug("Shattered Earth entered player={} at={} savedReturn={}", player.method_5667(), at,
                RETURNS.get(player.method_5667()));
        return true;
    }

    /**
     * The destination is the saved dimension and position; with no saved point, it is
     * method_30002's world at its method_43126 position. If no landing is found there, it falls
     * back to that default world's spawn position with a message. The ledger entry is removed only
     * after the move, and on a write failure it is put back so that tick retries the cleanup.
     */
    public static boolean returnPlayer(class_3222 player) {
        MinecraftServer server = player.method_5682();
        load(server);
        if (!contains(player) || !player.method_5805())
            return false;
        ReturnPoint point = RETURNS.get(player.method_5667());
        class_3218 target = point == null ? server.method_30002()
                : server.method_3847(class_5321.method_29179(class_7924.field_41223, new class_2960(point.dimension)));
        class_243 wanted = target == null ? null
                : point == null ? class_243.method_24955(target.method_43126()) : new class_243(point.x, point.y, point.z);
        class_243 at = target == null ? null : landing(target, player, wanted);
        if (at == null) {
            target = server.method_30002();
            if (target == null)
                return false;
            at = landing(target, player, class_243.method_24955(target.method_43126()));
            if (at == null)
                return false;
            player.method_7353(
                    class_2561.method_43470("Your previous landing is unavailable. Returning to a safe world spawn."),
                    false);
        }
        // Restores the saved facing when a point exists; otherwise the current facing is kept.
        player.method_14251(target, at.field_1352, at.field_1351, at.field_1350, point == null ? player.method_36454() : point.yaw,
                point == null ? player.method_36455() : point.pitch);
        player.method_18799(class_243.field_1353);
        player.field_6017 = 0;
        player.field_6037 = true;
        server.method_3760().method_14617();
        if (point != null) {
            RETURNS.remove(player.method_5667());
            try {
                saveReturns();
            } catch (IOException failure) {
                RETURNS.put(player.method_5667(), point);
                BigBangMod.LOGGER.warn("Return completed; saved ledger cleanup will retry", failure);
            }
        }
        BigBangMod.LOGGER.debug("Shattered Earth returned player={} destination={} at={}", player.method_5667(),
                target.method_27983().method_29177(), at);
        return true;
    }

    /**
     * Returns wanted itself if it is safe. Otherwise it searches square rings of radius 0 to 8
     * around it, testing the heightmap top of each column, centred on the block. Only cells whose
     * Chebyshev distance equals r are tested, so each ring is visited once, nearest first: ring r
     * has 8r columns, for 289 columns in all. Returns null when nothing qualifies.
     */
    private static class_243 landing(class_3218 world, class_3222 player, class_243 wanted) {
        class_2338 base = class_2338.method_49638(wanted);
        if (!world.method_8621().method_11952(base))
            return null;
        // Loads the chunk at base x>>4, z>>4 before the first probe.
        world.method_8497(base.method_10263() >> 4, base.method_10260() >> 4);
        if (safe(world, player, wanted))
            return wanted;
        // Search outward in square rings for the nearest safe column top.
        for (int r = 0; r <= 8; r++)
            for (int x = -r; x <= r; x++)
                for (int z = -r; z <= r; z++)
                    if (Math.max(Math.abs(x), Math.abs(z)) == r) {
                        int bx = base.method_10263() + x, bz = base.method_10260() + z;
                        class_2338 column = new class_2338(bx, base.method_10264(), bz);
                        // Columns that fail either check are skipped rather than loaded.
                        if (!world.method_22340(column) || !world.method_8621().method_11952(column))
                            continue;
                        int top = world.method_8624(class_2902.class_2903.field_13203, bx, bz);
                        class_243 candidate = new class_243(bx + 0.5, top, bz + 0.5);
                        if (safe(world, player, candidate))
                            return candidate;
                    }
        return null;
    }

    /**
     * Both the landing block and the block below must pass method_24794. The floor block must pass
     * method_26234, and its method_26227 must pass method_15769. The player's box, shifted by the
     * offset from the current position to at, must pass method_8587.
     */
    private static boolean safe(class_3218 world, class_3222 player, class_243 at) {
        class_2338 pos = class_2338.method_49638(at);
        if (!world.method_24794(pos) || !world.method_24794(pos.method_10074())
                || !world.method_22340(pos) || !world.method_8621().method_11952(pos))
            return false;
        class_2680 floor = world.method_8320(pos.method_10074());
        return floor.method_26234(world, pos.method_10074()) && floor.method_26227().method_15769()
                && world.method_8587(player, player.method_5829().method_997(at.method_1020(player.method_19538())));
    }

    /**
     * Applies amplifiers 0 and 8 and resets field_6017. tick calls this every tick for each player
     * inside.
     */
    private static void protect(class_3222 player) {
        refresh(player, class_1294.field_5906, 0);
        refresh(player, class_1294.field_5913, 8);
        player.field_6017 = 0;
    }

    /**
     * Reissues the effect only when it is missing, weaker, or equal with method_5584 below 20,
     * always at 40. For example, amplifier 8 with 25 left is kept, while 19 left is replaced by
     * 40, so calling this every tick does not replace the effect each time.
     */
    private static void refresh(class_3222 player, class_1291 effect, int amplifier) {
        class_1293 old = player.method_6112(effect);
        if (old == null || old.method_5578() < amplifier
                || (old.method_5578() == amplifier && old.method_5584() < 20))
            player.method_6092(new class_1293(effect, 40, amplifier, false, false, false));
    }

    /**
     * Runs one budgeted preparation step, then handles every player. Players inside keep
     * preparation requested, are protected, and are rescued when too low. Players outside who
     * still have a stored return point are treated as having left some other way, so their entry
     * is dropped and saved.
     */
    public static void tick(MinecraftServer server) {
        load(server);
        class_3218 world = server.method_3847(WORLD);
        if (world == null)
            return;
        if (preparing && healthy && !ready) {
            try {
                prepare(world);
            } catch (IOException | RuntimeException failure) {
                healthy = false;
                preparing = false;
                BigBangMod.LOGGER.error("Shattered Earth preparation stopped safely before new arrivals", failure);
            }
        }
        for (class_3222 player : server.method_3760().method_14571())
            if (contains(player)) {
                requestPreparation(server);
                protect(player);
                // With a bottom of 0, for example, a rescue triggers below y 24, or for any
                // non-finite y.
                if (ShatteredEarthMath.needsRescue(player.method_23318(), world.method_31607())) {
                    // The home landing is tried only once the islands are finished; otherwise, or
                    // if no landing is found, the player is sent back.
                    class_243 at = ready ? landing(world, player, new class_243(0.5, ShatteredEarthMath.HOME_Y + 1, 0.5))
                            : null;
                    if (at != null) {
                        player.method_14251(world, at.field_1352, at.field_1351, at.field_1350, player.method_36454(),
                                player.method_36455());
                        player.method_18799(class_243.field_1353);
                        player.field_6017 = 0;
                    } else
                        returnPlayer(player);
                }
            } else if (RETURNS.containsKey(player.method_5667())) {
                ReturnPoint old = RETURNS.get(player.method_5667());
                try {
                    // Any runtime failure here, as well as a failed save, restores the entry so
                    // the next tick tries again.
                    server.method_3760().method_14617();
                    RETURNS.remove(player.method_5667());
                    saveReturns();
                } catch (IOException | RuntimeException failure) {
                    RETURNS.put(player.method_5667(), old);
                    BigBangMod.LOGGER.warn("External Shattered Earth exit retains its return point for retry", failure);
                }
            }
    }

    // Places island blocks within a per-tick time, operation and chunk-load budget.
    private static void prepare(class_3218 world) throws IOException {
        // The budget for each call is 2 ms, 2000 cells and 4 chunk loads. Progress lives in
        // island, cells and index, so the next tick resumes where this one stopped.
        long deadline = System.nanoTime() + 2_000_000L;
        int operations = 0, loads = 0;
        while (island < ISLANDS.size() && operations < 2000 && System.nanoTime() < deadline) {
            if (cells == null) {
                cells = ShatteredEarthMath.cells(ISLANDS.get(island));
                index = 0;
            }
            if (index >= cells.size()) {
                cells = null;
                island++;
                continue;
            }
            var cell = cells.get(index);
            class_2338 pos = new class_2338(cell.x(), cell.y(), cell.z());
            if (!world.method_22340(pos)) {
                if (loads >= 4)
                    break;
                world.method_8497(pos.method_10263() >> 4, pos.method_10260() >> 4);
                loads++;
            }
            index++;
            operations++;
            // Cells that fail these checks still consume an operation. Only blocks passing
            // method_26215, not tagged PROTECTED and failing method_31709 are replaced. Material
            // 0, 1 and 2 pick three different block types.
            if (world.method_24794(pos) && world.method_8621().method_11952(pos)) {
                class_2680 existing = world.method_8320(pos);
                if (existing.method_26215() && !existing.method_26164(BigBangMod.PROTECTED) && !existing.method_31709()
                        && world.method_8652(pos, (cell.material() == 0 ? class_2246.field_10219
                                : cell.material() == 1 ? class_2246.field_10566 : class_2246.field_10340).method_9564(),
                                18))
                    placed++;
            }
        }
        // The marker is written durably before ready flips. A crash before the write means the
        // next load prepares again, and those placements go only into blocks that pass the
        // emptiness check.
        if (island >= ISLANDS.size()) {
            world.method_14176(null, true, false);
            durableWrite(markerPath, "shattered-earth-layout-2");
            ready = true;
            preparing = false;
            BigBangMod.LOGGER.info("Shattered Earth ready islands={} placed={}", ISLANDS.size(), placed);
        }
    }

    /**
     * Resets every field except registered and the paths, so the next load rereads everything from
     * disk.
     */
    public static void clear() {
        RETURNS.clear();
        markerPath = null;
        savedPath = null;
        cells = null;
        preparing = false;
        ready = false;
        healthy = true;
        index = 0;
        island = 0;
        placed = 0;
    }
}
