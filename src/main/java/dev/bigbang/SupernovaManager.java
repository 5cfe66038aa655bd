/*
 * Runs the life of each Supernova cast as server-side state held in static maps and lists. cast()
 * checks a request and queues a Preparation; prepareRegions() loads its chunk region and promotes
 * it to a Cast once it is ready and still valid. tick() moves every Cast through charge (phase 0),
 * flight (phase 1) and impact (phase 2), splitting a per-tick operation and time budget across
 * terrain jobs, and retires finished casts by completing their journal. Interrupted casts, and
 * unfinished WAL files found by initializeRecovery(), become Recovery jobs that restore original
 * blocks and the owner's body before deleting the log. beginServerTick() should run earlier in the
 * same server tick so budgets are measured from the tick's start.
 */
package dev.bigbang;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3612;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class SupernovaManager {
    /**
     * Channel identifiers: sync() sends the full cast state on STATE and end() sends the finish
     * notice on END.
     */
    public static final class_2960 STATE = BigBangMod.id("supernova_state");
    public static final class_2960 END = BigBangMod.id("supernova_end");
    /**
     * Active casts keyed by cast id. Insertion order is the base order that tick() rotates so
     * terrain shares move between casts.
     */
    private static final LinkedHashMap<UUID, Cast> ACTIVE = new LinkedHashMap<>();
    /**
     * Block and actor restoration jobs from interrupted casts or from journals found at startup.
     * An entry is removed only when its tick() returns true.
     */
    private static final List<Recovery> RECOVERIES = new ArrayList<>();
    /**
     * Journal paths, or the whole data directory, that could not be read or closed. While any
     * entry exists, cast() refuses every new request; only clear() empties it.
     */
    private static final Set<Path> QUARANTINE = new HashSet<>();
    /**
     * Casts whose journal failed to close during recover(). They stay here so their region tickets
     * show in regionStats() and their expected lava still freezes fluids. clear() is the only
     * place they are closed.
     */
    private static final Map<UUID, Cast> QUARANTINED_OWNERSHIP = new LinkedHashMap<>();

    /**
     * Snapshot of one cast's terrain work. Tick fields count ticks after impact and are -1 when
     * the event has not happened. Millisecond fields are nanosecond counters divided by 1e6. The
     * changed-block bounds are 0 when no block changed.
     */
    public record TerrainMetrics(UUID id, int changed, int scanned, int stale, int excluded, int unloaded,
                                 double p95Ms, double p99Ms, double maximumMs, double forceMs,
                                 double commitMs, long firstMutationImpactTick, long lastMutationImpactTick,
                                 long finishedImpactTick, double mutationSpanMs, double scanMs,
                                 int transactions, int maximumTransaction, long deferredWrites,
                                 int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                                 int ledgerCells, long ledgerPrimitiveBytes, int preparedChunks,
                                 long retirementImpactTick, double retirementSinceImpactMs,
                                 double lavaScheduleMs, double durableSaveMs) {}

    /**
     * History of retired casts with terrain. finish() keeps at most 32 entries by dropping the
     * oldest first.
     */
    private static final ArrayDeque<TerrainMetrics> FINISHED_METRICS
            = new ArrayDeque<>();

    /**
     * Joins the retired history with a live snapshot of every active cast that currently has
     * terrain, and returns an unmodifiable copy.
     */
    public static List<TerrainMetrics> terrainMetrics() {
        List<TerrainMetrics> result = new ArrayList<>(FINISHED_METRICS);
        for (Cast c : ACTIVE.values()) if (c.terrain != null) result.add(metrics(c));
        return List.copyOf(result);
    }

    /**
     * Turns an absolute tick into ticks since impact and keeps the negative "not yet" sentinel as
     * -1. For example, tick 1250 with impact at 1200 gives 50.
     */
    private static long impactTick(long tick, Cast c) {
        return tick < 0 ? -1 : tick - c.impacted;
    }

    /**
     * Mutation span is the nanosecond gap between the first and last mutation, and 0 if nothing
     * was mutated. Ledger size comes from the journal state and preparedChunks from the region's
     * loaded count.
     */
    private static TerrainMetrics metrics(Cast c) {
        SupernovaTerrain t = c.terrain;
        return new TerrainMetrics(c.id, t.changed, t.scanned, t.stale, t.excluded,
                t.unloaded, t.percentileMs(.95), t.percentileMs(.99),
                t.maximumWorkNanos / 1e6, t.forceNanos / 1e6, t.commitNanos / 1e6,
                impactTick(t.firstMutationTick, c),
                impactTick(t.lastMutationTick, c),
                impactTick(t.finishedTick, c),
                t.firstMutationTick < 0 ? 0
                        : (t.lastMutationNanos - t.firstMutationNanos) / 1e6,
                t.scanNanos / 1e6, t.transactions, t.maximumTransaction,
                t.deferredWrites, t.changed == 0 ? 0 : t.minChangedX,
                t.changed == 0 ? 0 : t.minChangedY, t.changed == 0 ? 0 : t.minChangedZ,
                t.changed == 0 ? 0 : t.maxChangedX, t.changed == 0 ? 0 : t.maxChangedY,
                t.changed == 0 ? 0 : t.maxChangedZ, c.journal.state.cellCount(),
                c.journal.state.retainedPrimitiveBytes(), c.region.stats().loaded(),
                impactTick(c.retiredTick, c), c.retirementSinceImpactMs,
                c.lavaScheduleMs, c.durableSaveMs);
    }
    /**
     * Reads the system property on every call (default 280) and passes it through
     * SupernovaScale.radius, so a changed property only affects later preparations.
     */
    public static int radius() {
        return SupernovaScale.radius(Integer.getInteger("bigbang.supernovaRadius", 280));
    }

    /**
     * Same pattern as radius(): property bigbang.supernovaDepth, default 70, passed through
     * SupernovaScale.depth.
     */
    public static int depth() {
        return SupernovaScale.depth(Integer.getInteger("bigbang.supernovaDepth", 70));
    }

    /**
     * Length of the charge phase. Cast.tick() launches once age - started reaches 360 ticks, which
     * is 18 seconds at the 20 ticks per second used in 20 * 300 and 20 * 60.
     */
    public static int chargeTicks() {
        return 360;
    }

    /**
     * Pending preparations keyed by player UUID. cast() refuses a second request while a key is
     * present, so each player has at most one.
     */
    private static final Map<UUID, Preparation> PREPARATIONS = new LinkedHashMap<>();
    /**
     * Set by beginServerTick(). tick() uses serverTickStarted only when the same server object is
     * passed in; otherwise it measures from its own start.
     */
    private static MinecraftServer budgetServer;
    private static long serverTickStarted;
    /**
     * Block registry hash written into each journal and compared on recovery. It is set in
     * initializeRecovery() or lazily in the Cast constructor.
     */
    private static int fingerprint;
    /**
     * Counter for the rotation in tick(). floorMod keeps the offset non-negative even after the
     * int wraps.
     */
    private static int terrainTurn;

    public static int activeCount() {
        return ACTIVE.size();
    }

    public static int pendingPreparationCount() {
        return PREPARATIONS.size();
    }

    /**
     * Checks the player's own preparation first, but only if it belongs to this exact player
     * object. Otherwise it reports whether any active cast of that player has a ready region.
     */
    public static boolean preparationReady(class_3222 player) {
        Preparation preparation = PREPARATIONS.get(player.method_5667());
        if (preparation != null && preparation.player == player) return preparation.region.ready();
        return ACTIVE.values().stream().anyMatch(c -> c.player == player && c.region.ready());
    }

    /**
     * Gathers region statistics from preparations, active casts, recoveries that own a region, and
     * quarantined casts.
     */
    public static java.util.List<SupernovaRegion.Stats> regionStats() {
        ArrayList<SupernovaRegion.Stats> stats = new ArrayList<>();
        for (Preparation preparation : PREPARATIONS.values()) stats.add(preparation.region.stats());
        for (Cast cast : ACTIVE.values()) stats.add(cast.region.stats());
        for (Recovery recovery : RECOVERIES) if (recovery.region != null) stats.add(recovery.region.stats());
        // Quarantined casts still hold their region tickets.
        for (Cast cast : QUARANTINED_OWNERSHIP.values()) stats.add(cast.region.stats());
        return List.copyOf(stats);
    }

    public static int quarantinedOwnershipCount() {
        return QUARANTINED_OWNERSHIP.size();
    }

    /**
     * Each preparation and active cast reserves 12,000,000 changes. One of each gives 24,000,000,
     * which cast() passes to SupernovaScale.admit together with another 12,000,000 request.
     */
    private static long reservedChanges() {
        return (ACTIVE.size() + PREPARATIONS.size()) * 12_000_000L;
    }

    /**
     * Sums chunk counts over preparations, active casts and recoveries with a region. Quarantined
     * casts are not counted. cast() refuses when this total plus a new region would exceed 4,200.
     */
    private static long reservedChunks() {
        long count = 0;
        for (Preparation preparation : PREPARATIONS.values()) count += preparation.region.bounds.count();
        for (Cast cast : ACTIVE.values()) count += cast.region.bounds.count();
        for (Recovery recovery : RECOVERIES) {
            if (recovery.region != null) count += recovery.region.bounds.count();
        }
        return count;
    }

    /**
     * Snapshot of a request, made at the moment of casting. current() later compares the live
     * player against it.
     */
    private static final class Preparation {
        final class_3222 player;
        final class_3218 world;
        final class_243 anchor;
        final class_243 origin;
        final class_243 target;
        final class_243 direction;
        final int radius;
        final int depth;
        final int requestedTick;
        final SupernovaRegion region;

        /**
         * Opens the region with a fresh random UUID that later becomes the Cast id. The region
         * covers SupernovaRegionMath.corridor from the anchor's horizontal position to the
         * target's, using a seed drawn from the world random. cast() catches
         * IllegalArgumentException and RejectedExecutionException around this construction.
         */
        Preparation(class_3222 player, class_243 origin, class_243 target) {
            this.player = player;
            world = player.method_51469();
            requestedTick = world.method_8503().method_3780();
            anchor = player.method_19538();
            this.origin = origin;
            this.target = target;
            direction = player.method_5828(1.0F);
            radius = SupernovaManager.radius();
            depth = SupernovaManager.depth();
            int seed = world.field_9229.method_43054();
            region = new SupernovaRegion(world, UUID.randomUUID(),
                    SupernovaRegionMath.corridor(anchor.field_1352, anchor.field_1350,
                            target.field_1352, target.field_1350, radius),
                    target, radius, depth, seed);
        }

        /**
         * A preparation stays valid for 6000 ticks (20 * 300) after the request. Beyond that, the
         * player must be the same online object, alive and connected, in the same world, still at
         * the anchor (.0625 threshold), aiming the same way (above .999), holding the Supernova
         * item in either hand, not busy and not on cooldown. Any failure cancels the preparation.
         */
        boolean current() {
            return world.method_8503().method_3780() - requestedTick <= 20 * 300
                    && ShatteredEarthDimension.available(world.method_8503())
                    && world.method_8503().method_3760().method_14602(player.method_5667()) == player
                    && player.method_5805() && !player.method_7325()
                    && KiAbilityCombat.connected(player) && player.method_51469() == world
                    && player.method_19538().method_1025(anchor) < .0625
                    && player.method_5828(1).method_1026(direction) > .999
                    && (player.method_6047().method_31574(BigBangMod.SUPERNOVA)
                    || player.method_6079().method_31574(BigBangMod.SUPERNOVA))
                    && !LegendaryAbilities.busy(player)
                    && !player.method_7357().method_7904(BigBangMod.SUPERNOVA);
        }
    }

    /**
     * front is 0 before phase 2. The other counts are 0 while the cast has no terrain job.
     */
    public record Observation(UUID id, UUID owner, int phase, long started, long launched,
                              long impacted, class_243 position, class_243 contact, double front,
                              int removed, double progress, boolean terrainAllowed,
                              int fragments) {
    }

    /**
     * Before terrain exists, front comes from SupernovaMath.front over the ticks since impact;
     * afterwards it is the terrain's own frontRadius.
     */
    public static List<Observation> observations() {
        ArrayList<Observation> out = new ArrayList<>();
        for (Cast c : ACTIVE.values())
            out.add(new Observation(c.id, c.owner, c.phase, c.started, c.launched,
                    c.impacted, c.position, c.contact,
                    c.phase < 2 ? 0 : c.terrain == null ? SupernovaMath.front(c.world.method_8510() - c.impacted, c.radius) : c.terrain.frontRadius,
                    c.terrain == null ? 0 : c.terrain.changed,
                    c.terrain == null ? 0 : c.terrain.progress(), c.terrainAllowed,
                    c.terrain == null ? 0 : c.terrain.fragments.size()));
        return List.copyOf(out);
    }

    public record CollisionObservation(UUID id, String kind, UUID entity, class_243 stepStart,
                                       class_243 stepEnd, double fraction, class_243 sphereCentre,
                                       class_243 surface, class_243 normal, class_238 entityBox,
                                       int flightAge) {
    }

    /**
     * Reports only phase-2 casts, whose collision fields describe the flight step that ended in
     * impact.
     */
    public static List<CollisionObservation> collisionObservations() {
        ArrayList<CollisionObservation> result = new ArrayList<>();
        for (Cast c : ACTIVE.values()) if (c.phase == 2) {
            result.add(new CollisionObservation(c.id, c.collisionKind, c.collisionEntity,
                    c.collisionStart, c.collisionEnd, c.collisionFraction, c.position,
                    c.contact, c.normal, c.collisionBox, c.flightAge));
        }
        return List.copyOf(result);
    }

    /**
     * A position is frozen when a phase-2 active cast, a quarantined cast or a recovery expects
     * lava there. The -1 default handles positions that are not in a journal. Always false on the
     * client side (field_9236).
     */
    public static boolean fluidFrozen(class_1937 world, class_2338 pos) {
        if (world.field_9236) return false;
        int lava = class_2248.method_9507(class_2246.field_10164.method_9564());
        long key = pos.method_10063();
        for (Cast cast : ACTIVE.values()) if (cast.world == world && cast.phase == 2
                && cast.journal.state.expected(key, -1) == lava) return true;
        for (Cast cast : QUARANTINED_OWNERSHIP.values()) if (cast.world == world
                && cast.journal.state.expected(key, -1) == lava) return true;
        for (Recovery recovery : RECOVERIES) if (recovery.world == world && recovery.state.expected(key, -1) == lava) return true;
        return false;
    }

    /**
     * Blocks random ticks at a cell only while its recovery still has cells left, and only if the
     * current state id matches the one recovery wrote there.
     */
    public static boolean restoredRandomTicksFrozen(class_3218 world, class_2338 pos, class_2680 actual) {
        int actualId = class_2248.method_9507(actual);
        for (Recovery recovery : RECOVERIES) {
            if (recovery.world == world && !recovery.state.original.isEmpty()
                    && recovery.restoredLease.getOrDefault(pos.method_10063(), -1) == actualId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts recoveries that have restored all their cells but still have to repair the owner's
     * body.
     */
    public static int pendingActorRecoveries() {
        return (int) RECOVERIES.stream().filter(r -> r.state.original.isEmpty() && !r.state.actorDone).count();
    }

    /**
     * Recoveries count as jobs only while they still hold cells to restore. Actor-only work does
     * not block new casts.
     */
    public static int jobs() {
        return PREPARATIONS.size() + ACTIVE.size() + (int) RECOVERIES.stream().filter(r -> !r.state.original.isEmpty()).count();
    }

    /**
     * True while any cast owned by this UUID is in the charge phase.
     */
    public static boolean casting(UUID player) {
        return ACTIVE.values().stream().anyMatch(c -> c.owner.equals(player) && c.phase == 0);
    }

    /**
     * Server-side only. The entity must be the charging caster, as the same object and in the same
     * world.
     */
    public static boolean frozen(class_1297 entity) {
        return !entity.method_37908().field_9236
                && ACTIVE.values().stream().anyMatch(c
                -> c.player == entity && c.world == entity.method_37908() && c.phase == 0);
    }

    /**
     * While charging, the caster is held at the stored anchor. Any other entity gets its own
     * position back.
     */
    public static class_243 anchor(class_1297 entity) {
        for (Cast c : ACTIVE.values())
            if (c.player == entity && c.world == entity.method_37908() && c.phase == 0)
                return c.anchor;
        return entity.method_19538();
    }

    /**
     * Returns false on every path except the early Shattered Earth return. A successful request
     * only queues a Preparation, and prepareRegions() starts the actual cast later. The checks run
     * in order: eligibility, quarantine and block-restoring recoveries, concurrency, reservation,
     * dimension, sky, target conflict, duplicate request, then chunk capacity.
     */
    public static boolean cast(class_3222 player) {
        if (ShatteredEarthDimension.contains(player)) return ShatteredEarthDimension.returnPlayer(player);
        if (!player.method_5805() || player.method_7325() || LegendaryAbilities.busy(player)
                || player.method_7357().method_7904(BigBangMod.SUPERNOVA) || !QUARANTINE.isEmpty()
                || RECOVERIES.stream().anyMatch(r -> !r.state.original.isEmpty()))
            return false;
        // The job cap is at most 2 whatever maxConcurrentBlasts says. A lower configured value
        // lowers it further.
        if (jobs() >= Math.min(2, BigBangMod.CONFIG.maxConcurrentBlasts)
                || !SupernovaScale.admit(reservedChanges(), 12_000_000L))
            {
                player.method_7353(class_2561.method_43470(
                        "Supernova is still settling. Try again shortly."), true);
                return false;
            }
        if (!ShatteredEarthDimension.available(player.method_5682())) {
            player.method_7353(class_2561.method_43470("Shattered Earth is not currently available."), true);
            return false;
        }
        // Asks for the dimension to be prepared before the remaining checks, even if a later check
        // rejects the cast.
        ShatteredEarthDimension.requestPreparation(player.method_5682());
        class_243 anchor = player.method_19538();
        // The formation origin sits 42 blocks above the caster.
        class_243 origin = anchor.method_1031(0, 42, 0);
        if (!formationClear(player, origin)) {
            player.method_7353(class_2561.method_43470("Supernova needs open sky above you."), true);
            return false;
        }
        class_243 eye = player.method_33571();
        class_243 longEnd = eye.method_1019(player.method_5828(1).method_1021(160));
        // Walks the look ray in 2-block steps up to 160 and stops just before the first invalid
        // position. If step 50 is invalid, projectEnd is 48; if step 2 is invalid, it is 0 and the
        // Math.max below raises it to 2.
        double projectEnd = 160;
        for (double step = 2; step <= 160; step += 2)
            if (!valid(player.method_51469(), class_2338.method_49638(eye.method_35590(longEnd, step / 160.0)))) {
                projectEnd = step - 2;
                break;
            }
        longEnd = eye.method_1019(player.method_5828(1).method_1021(Math.max(2, projectEnd)));
        // Raycasts to the trimmed end. A result of type field_1333 counts as a miss and uses the
        // ray's end as the aim point.
        class_239 hit = player.method_37908().method_17742(new class_3959(
                eye, longEnd, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, player));
        // The final impact point comes from aim assist around the ray result.
        class_243 target = SpiritBombManager.aimedTarget(player, eye, player.method_5828(1),
                hit.method_17783() == class_239.class_240.field_1333
                        ? longEnd : hit.method_17784());
        // Passing null for the ignored id compares the target against every active cast in this
        // world.
        if (conflicts(player.method_51469(), target, radius(), null)) {
            player.method_7353(class_2561.method_43470(
                    "Another Supernova is using this impact region."), true);
            return false;
        }
        if (PREPARATIONS.containsKey(player.method_5667())) return false;
        try {
            Preparation preparation = new Preparation(player, origin, target);
            // The region is built before the capacity check, so a rejected one has to be closed
            // here to release its tickets.
            if (reservedChunks() + preparation.region.bounds.count() > 4_200L) {
                preparation.region.close();
                player.method_7353(class_2561.method_43470(
                        "Supernova's chunk preparation is at capacity."), true);
                return false;
            }
            PREPARATIONS.put(player.method_5667(), preparation);
            player.method_7353(class_2561.method_43470(
                    "Preparing Supernova's impact region. Keep the item selected and "
                            + "hold your aim; moving cancels preparation."), true);
            BigBangMod.LOGGER.info("Supernova preparation queued owner={} chunks={} radius={} depth={}",
                    player.method_5667(), preparation.region.bounds.count(),
                    preparation.radius, preparation.depth);
            return false;
        } catch (IllegalArgumentException | RejectedExecutionException exception) {
            BigBangMod.LOGGER.warn("Supernova preparation declined before player lock", exception);
            player.method_7353(class_2561.method_43470(
                    "Supernova cannot safely prepare this impact region."), true);
            return false;
        }
    }

    /**
     * Shares 4 chunk requests per tick across all preparations, in map order. The deadline is 3 ms
     * from now but no later than 35 ms after the server tick started. region.tick returns how many
     * requests it used, and Math.max(0, ...) keeps a later preparation from getting a negative
     * allowance.
     */
    private static void prepareRegions(MinecraftServer server, long tickStart) {
        int regionRequests = 4;
        long deadline = Math.min(System.nanoTime() + 3_000_000L, tickStart + 35_000_000L);
        Iterator<Preparation> iterator = PREPARATIONS.values().iterator();
        while (iterator.hasNext()) {
            Preparation preparation = iterator.next();
            // Stale preparations are dropped before they use any budget, and the player is told
            // why.
            if (!preparation.current()) {
                preparation.region.close();
                iterator.remove();
                preparation.player.method_7353(class_2561.method_43470(
                        "Supernova preparation cancelled: intent changed, preparation timed out, "
                                + "or its destination became unavailable."), true);
                continue;
            }
            try {
                regionRequests -= preparation.region.tick(Math.max(0, regionRequests), deadline);
                // Waits until both the region and the Shattered Earth dimension are ready,
                // retrying on later ticks.
                if (!preparation.region.ready() || !ShatteredEarthDimension.ready(server)) continue;
                // The world may have changed while chunks loaded, so clearance, footprint loading
                // and conflicts are checked again. The IOException sends failure through the
                // shared catch, which closes the region.
                if (!formationClear(preparation.player, preparation.origin)
                        || !footprintLoaded(preparation.world, preparation.target, preparation.radius)
                        || conflicts(preparation.world, preparation.target, preparation.radius, null)) {
                    throw new IOException("Prepared region no longer has safe formation or impact clearance");
                }
                // The Cast takes over the preparation's region and id. If the journal cannot be
                // created, the constructor throws and the catch below closes the region.
                Cast cast = new Cast(preparation);
                ACTIVE.put(cast.id, cast);
                iterator.remove();
                // Sets the caster up for charging: method_5848, zero velocity, method_5875(true),
                // and a 1200-tick (20 * 60) item cooldown. Then it sends the first state packet.
                preparation.player.method_5848();
                preparation.player.method_18799(class_243.field_1353);
                preparation.player.method_5875(true);
                preparation.player.method_7357()
                        .method_7906(BigBangMod.SUPERNOVA, 20 * 60);
                cast.sync();
                BigBangMod.LOGGER.info("Supernova admitted id={} radius={} depth={} target={} preparedChunks={} estimatedCells={}",
                        cast.id, cast.radius, cast.depth, cast.target, cast.region.stats().loaded(),
                        cast.region.stats().estimatedCells());
            } catch (IOException | RuntimeException exception) {
                preparation.region.close();
                iterator.remove();
                BigBangMod.LOGGER.error("Supernova deferred admission failed before lock", exception);
                preparation.player.method_7353(class_2561.method_43470(
                        "Supernova could not safely finish preparing that region."), true);
            }
        }
    }

    /**
     * A position is usable only when all three world checks pass. flight(), formationClear() and
     * clearFooting() rely on this.
     */
    private static boolean valid(class_3218 world, class_2338 pos) {
        return world.method_24794(pos) && world.method_8621().method_11952(pos)
                && world.method_22340(pos);
    }

    /**
     * Compares horizontal distance to each other cast's contact point once it has impacted, or to
     * its target before that. The limit is both radii plus 12, so two 280-radius casts conflict
     * when closer than 572 blocks.
     */
    private static boolean conflicts(class_3218 world, class_243 point, int radius, UUID ignored) {
        for (Cast cast : ACTIVE.values()) {
            if (cast.world != world || cast.id.equals(ignored)) continue;
            class_243 existing = cast.phase == 2 ? cast.contact : cast.target;
            if (Math.hypot(existing.field_1352 - point.field_1352,
                    existing.field_1350 - point.field_1350) < cast.radius + radius + 12) return true;
        }
        return false;
    }

    /**
     * Converts the square target ± (radius + 5) to chunk coordinates with >> 4 and checks one
     * corner position per chunk, with y clamped to the world's height range. For target x 100 and
     * radius 280, the chunk columns run from -185 >> 4 = -12 to 385 >> 4 = 24.
     */
    private static boolean footprintLoaded(class_3218 world, class_243 target, int radius) {
        int minX = class_3532.method_15357(target.field_1352 - radius - 5) >> 4;
        int maxX = class_3532.method_15357(target.field_1352 + radius + 5) >> 4;
        int minZ = class_3532.method_15357(target.field_1350 - radius - 5) >> 4;
        int maxZ = class_3532.method_15357(target.field_1350 + radius + 5) >> 4;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            class_2338 pos = new class_2338(
                    x * 16, class_3532.method_15340(class_3532.method_15357(target.field_1351),
                    world.method_31607(), world.method_31600() - 1), z * 16);
            if (!world.method_22340(pos) || !world.method_8621().method_11952(pos)) return false;
        }
        return true;
    }

    /**
     * Needs room for the formation: origin y plus 32 must stay below the limit from method_31600.
     * It scans a disc of radius 32 (x² + z² ≤ 1024) around the caster's floored position. In each
     * column, the blocks from three above the caster's vertical coordinate up to the lower of high
     * and the heightmap ground must pass the method_1110 shape test.
     */
    private static boolean formationClear(class_3222 player, class_243 origin) {
        class_3218 world = player.method_51469();
        class_2338.class_2339 pos = new class_2338.class_2339();
        if (origin.field_1351 + 32 >= world.method_31600()) return false;
        int low = class_3532.method_15357(player.method_23318()) + 3;
        int high = Math.min(world.method_31600() - 1,
                class_3532.method_15357(origin.field_1351 + 120 + 32));
        for (int x = -32; x <= 32; x++) for (int z = -32; z <= 32; z++) {
            if (x * x + z * z > 32 * 32) continue;
            int bx = class_3532.method_15357(player.method_23317()) + x;
            int bz = class_3532.method_15357(player.method_23321()) + z;
            pos.method_10103(bx, low, bz);
            if (!valid(world, pos)) return false;
            int ground = world.method_8624(class_2902.class_2903.field_13202, bx, bz) - 1;
            for (int y = low; y <= Math.min(high, ground); y++) {
                pos.method_10103(bx, y, bz);
                if (!valid(world, pos) || !world.method_8320(pos).method_26220(world, pos).method_1110())
                    return false;
            }
        }
        return true;
    }

    /**
     * Records the server and the start time so that tick() in the same server tick can measure its
     * budget from the tick's beginning.
     */
    public static void beginServerTick(MinecraftServer server) {
        budgetServer = server;
        serverTickStarted = System.nanoTime();
    }

    /**
     * One server tick's work, in order: advance preparations, tick each active cast and share
     * terrain work among them, then spend the recovery budget. The terrain deadline and operation
     * count come from system properties when set, otherwise from the config.
     */
    public static void tick(MinecraftServer server, int recoveryBudget) {
        long terrainStarted = System.nanoTime();
        long tickStarted = budgetServer == server ? serverTickStarted : terrainStarted;
        prepareRegions(server, tickStarted);
        long deadline = SupernovaTerrainBudget.deadline(
                terrainStarted, tickStarted, SupernovaTerrainBudget.micros(
                        Integer.getInteger("bigbang.supernovaBudgetMicros",
                                BigBangMod.CONFIG.supernovaBudgetMicros)));
        int operations = SupernovaTerrainBudget.operations(
                Integer.getInteger("bigbang.supernovaOperationsPerTick",
                        BigBangMod.CONFIG.supernovaOperationsPerTick));
        // Counts casts that have unfinished terrain at the start. The loop uses this number as the
        // divisor and decrements it after each share.
        int terrainStates = (int) ACTIVE.values().stream()
                .filter(cast -> cast.terrain != null && !cast.terrain.done()).count();
        ArrayList<Cast> casts = new ArrayList<>(ACTIVE.values());
        // Rotates the snapshot by a changing offset so the first, largest share moves to a
        // different cast each tick.
        if (casts.size() > 1)
            Collections.rotate(casts, -Math.floorMod(terrainTurn++, casts.size()));
        for (Cast cast : casts) {
            // Skips a cast that is no longer active, since the loop walks a copy of the map.
            if (ACTIVE.get(cast.id) != cast) continue;
            boolean hadTerrain = cast.terrain != null && !cast.terrain.done();
            try {
                boolean finished = cast.tick();
                if (cast.terrain != null && !cast.terrain.done()) {
                    // A cast that impacted during this tick just gained terrain and was not
                    // counted at the start.
                    if (!hadTerrain) terrainStates++;
                    // Splits what is left evenly among the casts still waiting. With 900
                    // operations and 3 terrain casts, the first gets 300. If it uses only 100, the
                    // next gets 800 / 2 = 400.
                    int divisor = Math.max(1, terrainStates--);
                    int share = operations / divisor;
                    operations -= cast.terrain.tick(share,
                            SupernovaTerrainBudget.shareDeadline(
                                    System.nanoTime(), deadline, divisor));
                }
                // Retire only once the terrain work is done.
                if (finished && cast.terrain != null && !cast.terrain.done()) finished = false;
                if (finished) {
                    cast.finish(true);
                    ACTIVE.remove(cast.id);
                }
            } catch (IOException | RuntimeException exception) {
                BigBangMod.LOGGER.error("Supernova interrupted; durable recovery retained id={}",
                        cast.id, exception);
                cast.releaseOwner(false);
                cast.end(false);
                cast.recover();
                ACTIVE.remove(cast.id);
            }
        }
        // Recovery work is capped at 3.5 ms after terrain work began. Each job gets remaining /
        // job count, at least 1. With a budget of 100 and 3 recoveries, the shares are 33, 22 and
        // 15.
        int remaining = Math.max(0, recoveryBudget);
        deadline = Math.min(deadline, terrainStarted + 3_500_000L);
        Iterator<Recovery> recoveries = RECOVERIES.iterator();
        while (recoveries.hasNext() && remaining > 0 && System.nanoTime() < deadline) {
            Recovery recovery = recoveries.next();
            int share = Math.max(1, remaining / Math.max(1, RECOVERIES.size()));
            remaining -= share;
            if (recovery.tick(share, deadline)) recoveries.remove();
        }
        // Actor-only recoveries still run once the block budget is spent.
        recoveries = RECOVERIES.iterator();
        // Budget 0 lets actor-only jobs finish, because their tick skips the cell loop.
        while (recoveries.hasNext() && System.nanoTime() < deadline) {
            Recovery recovery = recoveries.next();
            if (recovery.state.original.isEmpty() && recovery.tick(0, deadline)) recoveries.remove();
        }
    }

    /**
     * Cancels by UUID: drops any preparation and hands every active cast owned by that player to
     * recovery, whatever its phase.
     */
    public static void cancel(UUID player) {
        Preparation preparation = PREPARATIONS.remove(player);
        if (preparation != null) preparation.region.close();
        Iterator<Cast> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Cast c = iterator.next();
            if (!c.owner.equals(player)) continue;
            // Release the caster, end the presentation and hand the
            // journal over to durable recovery.
            c.releaseOwner(true);
            c.end(false);
            c.recover();
            iterator.remove();
        }
    }

    /**
     * Acts only on the same player object. Only casts still charging are stopped; casts in flight
     * or after impact keep running.
     */
    public static void disconnect(class_3222 player) {
        Preparation preparation = PREPARATIONS.get(player.method_5667());
        if (preparation != null && preparation.player == player) {
            PREPARATIONS.remove(player.method_5667());
            preparation.region.close();
        }
        List<Cast> casts = new ArrayList<>(ACTIVE.values());
        for (Cast cast : casts)
            if (cast.player == player && cast.phase == 0) {
                cast.releaseOwner(true);
                cast.end(false);
                cast.recover();
                ACTIVE.remove(cast.id);
            }
    }

    /**
     * Full reset. It closes every region and journal and clears all state without queuing
     * recoveries or completing journals. Bodies of active casts are still released with
     * persistence.
     */
    public static void clear() {
        for (Preparation preparation : PREPARATIONS.values()) preparation.region.close();
        PREPARATIONS.clear();
        for (Cast c : ACTIVE.values()) {
            c.releaseOwner(true);
            c.prepared.cancel(false);
            if (c.terrain != null) c.terrain.cancel();
            c.end(false);
            c.region.close();
            try {
                c.journal.close();
            } catch (IOException e) {
                BigBangMod.LOGGER.error("Supernova WAL close", e);
            }
        }
        ACTIVE.clear();
        for (Recovery recovery : RECOVERIES) {
            if (recovery.region != null) recovery.region.close();
        }
        RECOVERIES.clear();
        for (Cast cast : QUARANTINED_OWNERSHIP.values()) {
            cast.region.close();
            try {
                cast.journal.close();
            } catch (IOException exception) {
                BigBangMod.LOGGER.error("Retained quarantined journal close on shutdown", exception);
            }
        }
        QUARANTINED_OWNERSHIP.clear();
        QUARANTINE.clear();
        SupernovaRegion.clearBudget();
        budgetServer = null;
        serverTickStarted = 0;
    }

    /**
     * Hashes the string form of every registry entry in index order, the way List.hashCode does.
     * Adding, removing or reordering entries changes the value, and a journal with a different
     * value is quarantined.
     */
    private static int registryFingerprint() {
        int hash = 1;
        for (int i = 0; i < class_2248.field_10651.method_10204(); i++)
            hash = 31 * hash + String.valueOf((Object) class_2248.field_10651.method_10200(i)).hashCode();
        return hash;
    }

    /**
     * Scans the data directory for bigbang_supernova_*.wal files. A completed journal is just
     * deleted. Any other journal must match the registry fingerprint and name an existing
     * dimension. Every recorded position must be within height, within 512 blocks horizontally and
     * 300 vertically of the journal anchor, and have valid state ids. A journal that passes
     * becomes a Recovery; one that fails is quarantined.
     */
    public static void initializeRecovery(MinecraftServer server) {
        fingerprint = registryFingerprint();
        Path dataDirectory = server.method_27050(class_5218.field_24188).resolve("data");
        // No data directory means nothing to recover, and admission stays open.
        if (!Files.isDirectory(dataDirectory)) return;
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(dataDirectory,
                "bigbang_supernova_*.wal")) {
            for (Path path : paths) {
                try {
                    SupernovaJournal.State state = SupernovaJournal.read(path);
                    if (state.complete) {
                        try {
                            Files.deleteIfExists(path);
                        } catch (IOException cleanup) {
                            BigBangMod.LOGGER.warn(
                                    "Completed Supernova WAL cleanup deferred; no recovery or admission quarantine {}",
                                    path, cleanup);
                        }
                        continue;
                    }
                    if (state.meta.registryFingerprint() != fingerprint)
                        throw new IOException("Registry changed: recovery must use the same block registry");
                    class_3218 world = server.method_3847(class_5321.method_29179(
                            class_7924.field_41223, new class_2960(state.meta.dimension())));
                    if (world == null) throw new IOException("Missing journal dimension");
                    for (var entry : state.original.entrySet()) {
                        class_2338 pos = class_2338.method_10092(entry.getKey());
                        if (!world.method_24794(pos) || Math.abs(pos.method_10263() - state.meta.x()) > 512
                                || Math.abs(pos.method_10260() - state.meta.z()) > 512
                                || Math.abs(pos.method_10264() - state.meta.y()) > 300
                                || class_2248.field_10651.method_10200(entry.getValue()) == null
                                || class_2248.field_10651.method_10200(state.expected.get(entry.getKey())) == null)
                            throw new IOException("Invalid journal state/height/footprint");
                    }
                    RECOVERIES.add(new Recovery(path, world, state));
                    BigBangMod.LOGGER.info("Supernova recovery queued {} cells={}", path, state.original.size());
                } catch (IOException | RuntimeException exception) {
                    // Quarantine only this WAL; other journals still recover.
                    QUARANTINE.add(path);
                    BigBangMod.LOGGER.error("Supernova recovery quarantined; admission blocked {}",
                            path, exception);
                }
            }
        } catch (IOException exception) {
            // If the directory listing itself fails, the data directory is quarantined, which
            // blocks all casts.
            QUARANTINE.add(dataDirectory);
            BigBangMod.LOGGER.error("Supernova recovery scan failed", exception);
        }
    }

    /**
     * Blocking save of player data and then the world. The elapsed milliseconds are returned for
     * metrics.
     */
    private static double durableSave(class_3218 world) {
        long start = System.nanoTime();
        // Blocking save, deliberately outside the commit budget.
        world.method_8503().method_3760().method_14617();
        world.method_14176(null, true, false);
        double ms = (System.nanoTime() - start) / 1e6;
        BigBangMod.LOGGER.info("Supernova durable-save {} ms (outside commit budget)", ms);
        return ms;
    }

    /**
     * Writes x, y and z as three doubles. The client must read vectors in the same order.
     */
    private static void vec(class_2540 b, class_243 v) {
        b.writeDouble(v.field_1352);
        b.writeDouble(v.field_1351);
        b.writeDouble(v.field_1350);
    }

    /**
     * Live cast. phase goes 0 (charge), 1 (flight), 2 (impact). launched, impacted and retiredTick
     * stay -1 until each event. The collision fields describe the most recent flight step.
     */
    private static final class Cast {
        final UUID id;
        final UUID owner;
        final class_3222 player;
        final class_3218 world;
        final class_243 anchor, origin, target;
        final float yaw, pitch;
        final boolean gravity;
        final int seed;
        final int radius, depth;
        final long started;
        final SupernovaJournal journal;
        final Future<List<SupernovaMath.Column>> prepared;
        final SupernovaRegion region;
        long launched = -1, impacted = -1, impactNanos, retiredTick = -1;
        double retirementSinceImpactMs = -1, lavaScheduleMs, durableSaveMs;
        int phase, flightAge;
        boolean released, terrainAllowed = true, transferred, presentationEnded;
        class_243 position, velocity = class_243.field_1353, contact;
        class_243 normal = new class_243(0, 1, 0);
        SupernovaTerrain terrain;
        final Set<UUID> hit = new HashSet<>();
        String collisionKind = "range";
        UUID collisionEntity;
        class_238 collisionBox;
        class_243 collisionStart, collisionEnd;
        double collisionFraction = 1;

        /**
         * Takes over the preparation's region, id and seed. The body starts 3 blocks above the
         * anchor. The journal file is data/bigbang_supernova_<id>.wal, which matches
         * initializeRecovery's pattern. If the journal cannot be created, the geometry future is
         * cancelled before rethrowing.
         */
        Cast(Preparation preparation) throws IOException {
            class_3222 player = preparation.player;
            class_243 origin = preparation.origin;
            class_243 target = preparation.target;
            this.region = preparation.region; id = region.id; owner = player.method_5667();
            this.player = player; world = player.method_51469(); anchor = player.method_19538();
            this.origin = origin; position = anchor.method_1031(0, 3, 0); contact = target; this.target = target;
            yaw = player.method_36454(); pitch = player.method_36455(); gravity = player.method_5740();
            seed = region.seed; radius = preparation.radius; depth = preparation.depth;
            started = world.method_8510();
            // Covers casts created without initializeRecovery() having run.
            if (fingerprint == 0) fingerprint = registryFingerprint();
            prepared = region.geometry;
            try {
                journal = new SupernovaJournal(world.method_8503().method_27050(class_5218.field_24188)
                        .resolve("data/bigbang_supernova_" + id + ".wal"),
                        new SupernovaJournal.Meta(id, world.method_27983().method_29177().toString(), owner, gravity, anchor.field_1352, anchor.field_1351, anchor.field_1350, fingerprint));
            } catch (IOException | RuntimeException exception) {
                prepared.cancel(false);
                throw exception;
            }
        }

        /**
         * Returns the owner only if it is the same online object, alive and connected, and either
         * in the cast's world or transferred into Shattered Earth. Otherwise it returns null, and
         * damage is then attributed without an owner.
         */
        class_1657 liveOwner() {
            class_3222 live = world.method_8503().method_3760().method_14602(owner);
            return live == player && live.method_5805() && KiAbilityCombat.connected(live)
                    && (live.method_37908() == world
                    || transferred && ShatteredEarthDimension.contains(live)) ? live : null;
        }

        /**
         * Returns true once the presentation has ended. tick() in the manager keeps the cast alive
         * until its terrain is done as well.
         */
        boolean tick() throws IOException {
            long age = world.method_8510();
            if (phase == 0) {
                // Thrown as an IOException so the manager's catch moves the cast to recovery.
                if (world.method_8503().method_3760().method_14602(owner) != player
                        || !player.method_5805() || player.method_31481()
                        || player.method_51469() != world) throw new IOException("Formation owner unavailable");
                // Hold the caster still at the anchor while charging.
                player.method_5875(true);
                player.method_18799(class_243.field_1353);
                player.field_6017 = 0;
                player.field_6037 = true;
                if (player.method_19538().method_1025(anchor) > 1e-4)
                    player.field_13987.method_14363(anchor.field_1352, anchor.field_1351, anchor.field_1350, yaw, pitch);
                class_243 previous = position;
                // The sphere rises along SupernovaMath.chargeElevation. velocity is simply the
                // change since the previous tick.
                position = anchor.method_1031(0, SupernovaMath.chargeElevation(
                        age - started, anchor.field_1351, world.method_31600()), 0);
                velocity = position.method_1020(previous);
                // Launch moves the sphere to the origin and releases the caster with a persisted
                // save, so the body is free during flight.
                if (age - started >= chargeTicks()) { phase = 1; launched = age; position = origin; releaseOwner(true); }
            } else if (phase == 1) flight();
            else {
                damage();
                if (!transferred) {
                    // Transfer only after a block or entity collision.
                    boolean collidedWithWorld = collisionKind.equals("block")
                            || collisionKind.equals("entity");
                    // Transfer is tried on every phase-2 tick until it succeeds.
                    // SupernovaMath.canTransfer decides from ticks since impact, whether a block
                    // or entity was hit, and whether the owner is live.
                    if (SupernovaMath.canTransfer(age - impacted,
                            collidedWithWorld, true, liveOwner() == player))
                        transferred = ShatteredEarthDimension.enter(player);
                }
            }
            if (phase == 2 && SupernovaScale.presentationDone(age - impacted)
                    && !presentationEnded) {
                // The presentation ends independently of terrain progress.
                presentationEnded = true;
                end(true);
            }
            // Sync every fourth tick until the presentation ends.
            if (!presentationEnded && age % 4 == 0) sync();
            // After the presentation, the owner gets a progress percentage every 40 ticks until
            // the terrain finishes.
            if (presentationEnded && terrain != null && !terrain.done()
                    && age % 40 == 0) {
                class_1657 live = liveOwner();
                if (live == player) player.method_7353(class_2561.method_43470(
                        "Supernova terrain completion: "
                                + Math.round(terrain.progress() * 100) + "%"), true);
            }
            return presentationEnded;
        }

        /**
         * Moves the sphere one step from origin toward target. Speed comes from
         * SupernovaMath.speed with flightAge incremented first, so the first step uses age 1. The
         * look vector stands in when the origin-to-target direction is degenerate.
         */
        void flight() throws IOException {
            class_243 direction = target.method_1020(origin).method_1029();
            if (direction.method_1027() < .001) direction = player.method_5828(1);
            velocity = direction.method_1021(SupernovaMath.speed(++flightAge));
            class_243 next = position.method_1019(velocity);
            double bestDistance = Double.POSITIVE_INFINITY;
            class_243 hitPoint = null, surfaceNormal = null, physicalCentre = null;
            // Reset every step, so a step with no hit reports kind "range" with fraction 1.
            collisionStart = position; collisionEnd = next; collisionKind = "range";
            collisionEntity = null; collisionBox = null; collisionFraction = 1;
            // Sweep the centre plus 26 points on the sphere's surface.
            ArrayList<class_243> offsets = new ArrayList<>(27);
            offsets.add(class_243.field_1353);
            for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++)
                for (int z = -1; z <= 1; z++) if (x != 0 || y != 0 || z != 0)
                    offsets.add(new class_243(x, y, z).method_1029().method_1021(32));
            for (class_243 offset : offsets) {
                class_243 candidateStart = position.method_1019(offset);
                class_243 candidateEnd = next.method_1019(offset);
                // If any probe leaves the valid world, the cast impacts at once at its current
                // position, with an upward normal and fraction 0.
                if (!valid(world, class_2338.method_49638(candidateStart))
                        || !valid(world, class_2338.method_49638(candidateEnd))) {
                    collisionKind = "loaded-boundary";
                    collisionFraction = 0;
                    impact(position, new class_243(0, 1, 0), position);
                    return;
                }
                class_3965 hit = world.method_17742(new class_3959(candidateStart, candidateEnd,
                        class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
                // Keeps the nearest block hit over all probes. Distance is measured from the
                // probe's start, and the fraction is that distance over the step length, clamped
                // to 0..1. A hit 2 blocks into an 8-block step gives 0.25, and the physical centre
                // is a quarter of the way along.
                if (hit.method_17783() != class_239.class_240.field_1333) {
                    double candidateDistance = candidateStart.method_1022(hit.method_17784());
                    if (candidateDistance < bestDistance) {
                        bestDistance = candidateDistance;
                        hitPoint = hit.method_17784();
                        surfaceNormal = class_243.method_24954(hit.method_17780().method_10163());
                        collisionKind = "block";
                        collisionFraction = Math.max(0, Math.min(1, candidateDistance / velocity.method_1033()));
                        physicalCentre = position.method_35590(next, collisionFraction);
                    }
                }
            }
            class_1657 owner = liveOwner();
            // The search box is the step swept out by 32.000001 so every entity the sphere could
            // touch is included. The owner is excluded by UUID, and players are skipped unless
            // KiAbilityCombat.playerAllowed permits them.
            for (class_1309 e : world.method_8390(class_1309.class,
                        new class_238(position, next).method_1014(32.000001),
                        e -> e.method_5805() && !e.method_5667().equals(this.owner) && !e.method_7325())) {
                if (e instanceof class_1657 targetPlayer && !KiAbilityCombat.playerAllowed(owner, targetPlayer, BigBangMod.CONFIG.affectPlayers)) continue;
                class_238 entityBox = e.method_5829();
                Optional<SupernovaMath.SphereContact> entityHit = SupernovaMath.sweepSphereBox(
                        position.field_1352, position.field_1351, position.field_1350,
                        next.field_1352, next.field_1351, next.field_1350, 32,
                        entityBox.field_1323, entityBox.field_1322, entityBox.field_1321,
                        entityBox.field_1320, entityBox.field_1325, entityBox.field_1324);
                if (entityHit.isPresent()) {
                    SupernovaMath.SphereContact contact = entityHit.get();
                    // Entity distance is the step length times the sweep fraction. It replaces the
                    // block hit only if it is nearer.
                    double candidateDistance = velocity.method_1033() * contact.fraction();
                    if (candidateDistance < bestDistance) {
                        bestDistance = candidateDistance;
                        hitPoint = new class_243(contact.x(), contact.y(), contact.z());
                        surfaceNormal = new class_243(contact.nx(), contact.ny(), contact.nz());
                        collisionKind = "entity";
                        collisionEntity = e.method_5667();
                        collisionBox = entityBox;
                        collisionFraction = contact.fraction();
                        physicalCentre = position.method_35590(next, contact.fraction());
                    }
                }
            }
            if (hitPoint != null) {
                impact(hitPoint, surfaceNormal, physicalCentre);
                return;
            }
            // With no hit the sphere advances. Once it has gone as far as the target, or after 100
            // steps, it impacts at the target with a normal opposite to its travel.
            position = next;
            if (next.method_1022(origin) >= origin.method_1022(target) || flightAge >= 100) {
                collisionFraction = Math.max(0, Math.min(1, collisionStart.method_1022(target) / velocity.method_1033()));
                impact(target, direction.method_1021(-1), target);
            }
        }

        /**
         * Enters phase 2 and records the impact tick and nanos. Terrain is refused when the
         * prepared region does not cover the contact, the footprint is not loaded, or another cast
         * overlaps; damage still happens. An owner inside the radius is moved to safe footing, and
         * if none is found terrain is refused too.
         */
        void impact(class_243 point, class_243 impactNormal, class_243 physicalCentre) throws IOException {
            contact = point; normal = impactNormal; position = physicalCentre; velocity = class_243.field_1353;
            phase = 2; impacted = world.method_8510(); impactNanos = System.nanoTime();
            if (!region.covers(contact, radius)
                    || !footprintLoaded(world, contact, radius)
                    || conflicts(world, contact, radius, id)) terrainAllowed = false; // direct damage still proceeds
            if (player.method_5805() && player.method_37908() == world
                    && !SupernovaMath.outside(player.method_23317() - contact.field_1352,
                    player.method_23321() - contact.field_1350, radius, player.method_17681() * .5)) {
                class_243 safe = safeFooting(world, player, contact, radius);
                if (safe == null) terrainAllowed = false;
                else player.field_13987.method_14363(safe.field_1352, safe.field_1351, safe.field_1350, yaw, pitch);
            }
            // Without a terrain job, the prepared geometry is no longer needed, so its future is
            // cancelled.
            if (BigBangMod.CONFIG.destroyTerrain && terrainAllowed)
                terrain = new SupernovaTerrain(world, player, contact, radius, depth, seed, journal, prepared);
            else prepared.cancel(false);
            BigBangMod.LOGGER.info("Supernova contact id={} at={} terrainAllowed={} radius={}",
                    id, contact, terrainAllowed, radius);
            damage();
            sync();
        }

        /**
         * The damage front grows with ticks since impact but is capped at the terrain front plus
         * 3, so damage cannot run ahead of the terrain. Each entity is hit at most once. A target
         * must be within front + 3 horizontally and depth + 40 vertically of the contact.
         */
        void damage() {
            double front = BigBangMod.CONFIG.destroyTerrain && terrain != null
                    ? Math.min(SupernovaMath.front(world.method_8510() - impacted, radius),
                    terrain.frontRadius + 3)
                    : SupernovaMath.front(world.method_8510() - impacted, radius);
            class_1657 owner = liveOwner();
            for (class_1309 target : world.method_8390(class_1309.class,
                    new class_238(contact, contact).method_1014(front + 4), e ->
                            e.method_5805() && !e.method_7325() && !e.method_5667().equals(this.owner))) {
                if (hit.contains(target.method_5667())
                        || Math.hypot(target.method_23317() - contact.field_1352,
                        target.method_23321() - contact.field_1350) > front + 3
                        || Math.abs(target.method_23318() - contact.field_1351) > depth + 40) continue;
                if (target instanceof class_1657 targetPlayer
                        && !KiAbilityCombat.playerAllowed(owner, targetPlayer,
                        BigBangMod.CONFIG.affectPlayers)) continue;
                hit.add(target.method_5667());
                // With no live owner, the damage source comes from method_48831; otherwise it is
                // attributed to the owner.
                class_1282 source = owner == null ? world.method_48963().method_48831()
                        : world.method_48963().method_48802(owner);
                KiAbilityCombat.ultimate(target, source);
            }
        }

        /**
         * The body reset runs once per cast and restores the gravity flag captured at cast time.
         * With persistence, player data is saved and then actorDone is written to the journal, in
         * that order so recovery never skips a body that was never saved. Either step failing
         * leaves actor recovery pending.
         */
        void releaseOwner(boolean persistReleasedBody) {
            if (!released) {
                released = true;
                player.method_5875(gravity);
                player.method_18799(class_243.field_1353);
                player.field_6017 = 0;
            }
            // Save the released body, then mark the actor as done in the WAL.
            if (persistReleasedBody && !journal.state.actorDone
                    && world.method_8503().method_3760().method_14602(owner) == player) {
                try {
                    world.method_8503().method_3760().method_14617();
                    journal.actorDone();
                } catch (IOException | RuntimeException exception) {
                    // A failed actor save only leaves actor recovery pending.
                    BigBangMod.LOGGER.error("Supernova released body but retains actor recovery WAL {}",
                            id, exception);
                }
            }
        }

        /**
         * Sends the full state to players within 768 blocks of the anchor or the sphere, compared
         * as squared distances. The field order is fixed: ids, entity id, dimension, four ticks,
         * seven vectors, yaw, pitch, seed, phase, sphere radius 32, radius, front, progress, then
         * each fragment's position and state id.
         */
        void sync() {
            for (class_3222 watcher : world.method_18456())
                if (watcher.method_5707(anchor) < 768 * 768 || watcher.method_5707(position) < 768 * 768) {
                    class_2540 b = PacketByteBufs.create();
                    b.method_10797(id); b.method_10797(owner); b.method_10804(player.method_5628());
                    b.method_10812(world.method_27983().method_29177()); b.writeLong(started);
                    b.writeLong(launched); b.writeLong(impacted); b.writeLong(world.method_8510());
                    vec(b, anchor); vec(b, origin); vec(b, target); vec(b, position);
                    vec(b, velocity); vec(b, contact); vec(b, normal); b.writeFloat(yaw);
                    b.writeFloat(pitch); b.writeInt(seed);
                    b.method_10804(phase); b.writeFloat(32); b.writeFloat(radius);
                    // The front is 0 before impact and never runs ahead of the terrain's
                    // frontRadius.
                    b.writeFloat((float) (phase < 2 ? 0 : terrain == null ? SupernovaMath.front(world.method_8510() - impacted, radius) : Math.min(SupernovaMath.front(world.method_8510() - impacted, radius), terrain.frontRadius)));
                    // Progress is 0 before impact, and 1 after impact when the cast has no terrain
                    // job.
                    b.writeFloat((float) (terrain == null ? phase < 2 ? 0 : 1 : terrain.progress()));
                    b.method_10804(terrain == null ? 0 : terrain.fragments.size());
                    if (terrain != null) for (var fragment : terrain.fragments.entrySet()) {
                        b.method_10807(fragment.getKey());
                        b.method_10804(class_2248.method_9507(fragment.getValue()));
                    }
                    ServerPlayNetworking.send(watcher, STATE, b);
                }
        }

        /**
         * The end notice goes to every player in the world, not only those in sync range.
         */
        void end(boolean completed) {
            for (class_3222 watcher : world.method_18456()) {
                class_2540 b = PacketByteBufs.create(); b.method_10797(id); b.writeBoolean(completed);
                ServerPlayNetworking.send(watcher, END, b);
            }
        }

        /**
         * Retirement order: release and save the body, schedule fluid ticks for lava sources that
         * are still lava, do a blocking save, and only then mark the journal complete so recovery
         * never trusts unsaved terrain. After that the region is closed and metrics recorded.
         */
        void finish(boolean completed) throws IOException {
            releaseOwner(true);
            long lavaStart = System.nanoTime();
            if (terrain != null) {
                LongIterator lavaIterator = terrain.lavaSources.iterator();
                while (lavaIterator.hasNext()) {
                    class_2338 pos = class_2338.method_10092(lavaIterator.nextLong());
                    if (world.method_22340(pos)
                            && world.method_8320(pos).method_27852(class_2246.field_10164))
                        world.method_39281(pos, class_3612.field_15908,
                                class_3612.field_15908.method_15789(world));
                }
            }
            lavaScheduleMs = (System.nanoTime() - lavaStart) / 1e6;
            durableSaveMs = SupernovaManager.durableSave(world);
            journal.complete();
            region.close();
            retiredTick = world.method_8510();
            retirementSinceImpactMs = (System.nanoTime() - impactNanos) / 1e6;
            if (!presentationEnded) end(completed);
            BigBangMod.LOGGER.info("Supernova durable retirement id={} impactTick={} elapsedSinceImpactMs={} lavaScheduleMs={} durableSaveMs={} remainingTickets={}",
                    id, retiredTick - impacted, retirementSinceImpactMs,
                    lavaScheduleMs, durableSaveMs, region.stats().requested());
            if (terrain != null) {
                if (FINISHED_METRICS.size() >= 32) FINISHED_METRICS.removeFirst();
                TerrainMetrics metrics = metrics(this);
                FINISHED_METRICS.addLast(metrics);
                BigBangMod.LOGGER.info("Supernova terrain metrics {}", metrics);
            }
            BigBangMod.LOGGER.info("Supernova complete id={} changed={} scanned={} stale={} excluded={} unloaded={} forceMs={} commitMs={}",
                    id, terrain == null ? 0 : terrain.changed, terrain == null ? 0 : terrain.scanned,
                    terrain == null ? 0 : terrain.stale, terrain == null ? 0 : terrain.excluded,
                    terrain == null ? 0 : terrain.unloaded,
                    terrain == null ? 0 : terrain.forceNanos / 1e6,
                    terrain == null ? 0 : terrain.commitNanos / 1e6);
        }

        /**
         * A completed journal is never rolled back. Otherwise terrain and geometry work stop, and
         * the journal's state and region go to a Recovery, so no new region has to be built.
         */
        void recover() {
            if (journal.state.complete) {
                BigBangMod.LOGGER.warn("Supernova rollback refused for durably completed journal {}",
                        journal.path);
                return;
            }
            if (terrain != null) terrain.cancel();
            prepared.cancel(false);
            try {
                journal.close();
                RECOVERIES.add(new Recovery(journal.path, world, journal.state, region));
            } catch (IOException exception) {
                // Keep the log and its chunk tickets; admissions stay blocked.
                QUARANTINE.add(journal.path);
                QUARANTINED_OWNERSHIP.put(id, this);
                BigBangMod.LOGGER.error("Supernova recovery close failed; bounded ownership and region lease retained",
                        exception);
            }
        }
    }

    /**
     * Keeps the entity's current spot if it is already outside the radius and has clear footing.
     * Otherwise it tries 32 points 11.25 degrees apart on a circle of radius + 12, starting at the
     * entity's current bearing and using the column's heightmap top as y. It returns null when
     * none of them fits.
     */
    private static class_243 safeFooting(class_3218 world, class_1297 entity, class_243 center, int radius) {
        class_243 current = entity.method_19538();
        if (SupernovaMath.outside(current.field_1352 - center.field_1352, current.field_1350 - center.field_1350,
                radius, entity.method_17681() / 2) && clearFooting(world, entity, current)) return current;
        double angle = Math.atan2(current.field_1350 - center.field_1350, current.field_1352 - center.field_1352);
        for (int i = 0; i < 32; i++) {
            double a = angle + i * Math.PI * 2 / 32;
            double r = radius + 12;
            class_2338 pos = class_2338.method_49638(center.method_1031(Math.cos(a) * r, 0, Math.sin(a) * r));
            if (!world.method_22340(pos)) continue;
            int top = world.method_8624(class_2902.class_2903.field_13203, pos.method_10263(), pos.method_10260());
            class_243 candidate = new class_243(pos.method_10263() + .5, top, pos.method_10260() + .5);
            if (clearFooting(world, entity, candidate)) return candidate;
        }
        return null;
    }

    /**
     * Both the point and the block below must be valid. The block below must pass the method_15769
     * fluid test and the method_26234 support test, and the entity's box moved to the point must
     * pass method_8587.
     */
    private static boolean clearFooting(class_3218 world, class_1297 entity, class_243 point) {
        class_2338 pos = class_2338.method_49638(point);
        if (!valid(world, pos) || !valid(world, pos.method_10074())) return false;
        class_2680 ground = world.method_8320(pos.method_10074());
        return ground.method_26227().method_15769()
                && ground.method_26234(world, pos.method_10074())
                && world.method_8587(entity, entity.method_5829()
                .method_997(point.method_1020(entity.method_19538())));
    }

    /**
     * Restores one journal's cells. Entries leave state.original once handled. restoredLease
     * records cells that recovery wrote back so their random ticks can be held until the job
     * finishes.
     */
    private static final class Recovery {
        final Path path; final class_3218 world; final SupernovaJournal.State state;
        final SupernovaRegion region;
        Iterator<Map.Entry<Long, Integer>> iterator; long nextActorRetry;
        final Long2IntOpenHashMap restoredLease = new Long2IntOpenHashMap();
        Recovery(Path path, class_3218 world, SupernovaJournal.State state) {
            this(path, world, state, recoveryRegion(world, state));
        }

        Recovery(Path path, class_3218 world, SupernovaJournal.State state,
                 SupernovaRegion region) {
            this.path = path; this.world = world; this.state = state; this.region = region;
        }

        /**
         * Builds a region from the horizontal bounding box of all journal changes. Changes
         * spanning x 10..40 and z -5..20 give cells(10, 40, -5, 20). Returns null when there is
         * nothing to restore.
         */
        private static SupernovaRegion recoveryRegion(class_3218 world,
                                                      SupernovaJournal.State state) {
            if (state.original.isEmpty()) return null;
            int[] bounds = new int[]{Integer.MAX_VALUE, Integer.MIN_VALUE,
                    Integer.MAX_VALUE, Integer.MIN_VALUE};
            state.forEachChange((position, original, expected) -> {
                class_2338 pos = class_2338.method_10092(position);
                bounds[0] = Math.min(bounds[0], pos.method_10263());
                bounds[1] = Math.max(bounds[1], pos.method_10263());
                bounds[2] = Math.min(bounds[2], pos.method_10260());
                bounds[3] = Math.max(bounds[3], pos.method_10260());
            });
            return new SupernovaRegion(world, state.meta.cast(),
                    SupernovaRegionMath.cells(bounds[0], bounds[1], bounds[2], bounds[3]),
                    null, 0, 0, 0);
        }

        /**
         * Returns true only after every cell is handled, the owner's body is settled, the world is
         * saved and the journal deleted. Until the region is ready it only requests up to 4 chunks
         * per call. A budget of 0 skips the cell loop entirely.
         */
        boolean tick(int budget, long deadline) {
            if (region != null && !region.ready()) {
                try { region.tick(4, deadline); }
                catch (IOException exception) {
                    BigBangMod.LOGGER.error("Supernova recovery chunk preparation retained {}", path, exception);
                }
                return false;
            }
            if (iterator == null) iterator = state.original.entrySet().iterator();
            int used = 0;
            while (iterator.hasNext() && used++ < budget && System.nanoTime() < deadline) {
                var entry = iterator.next(); long value = entry.getKey();
                int original = entry.getValue();
                class_2338 pos = class_2338.method_10092(value);
                // Unloaded cells are skipped without being removed, so a later pass retries them.
                if (!world.method_22340(pos)) continue;
                int actual = class_2248.method_9507(world.method_8320(pos));
                // A cell is written back only when SupernovaMath.restore agrees given the
                // original, expected and actual ids. Blocks that fail method_31709 or carry the
                // PROTECTED tag are left alone, and their entries are then dropped.
                if (SupernovaMath.restore(original, state.expected(value, -1), actual)
                        && !world.method_8320(pos).method_31709()
                        && !world.method_8320(pos).method_26164(BigBangMod.PROTECTED)) {
                    world.method_8652(pos, class_2248.field_10651.method_10200(original), 18);
                    // Keep cells that did not take the restored state for a later retry.
                    if (class_2248.method_9507(world.method_8320(pos)) != original) continue;
                    if (world.method_8320(pos).method_26229())
                        restoredLease.put(pos.method_10063(), original);
                }
                // Removing from both maps keeps expected aligned with original, and fluidFrozen()
                // stops matching the cell.
                iterator.remove(); state.expected.remove(value);
            }
            if (iterator.hasNext()) return false;
            // Entries left after a full pass mean cells were skipped, so the next call starts a
            // new pass from the beginning.
            if (!state.original.isEmpty()) { iterator = null; return false; }
            restoredLease.clear();
            if (!state.actorDone) {
                // The body is repaired only after every cell is restored. An offline owner's
                // player file is edited directly; an online owner is fixed in place.
                class_3222 live = world.method_8503().method_3760().method_14602(state.meta.owner());
                if (live == null) {
                    // Offline actor repair runs only after every cell is restored.
                    if (world.method_8510() < nextActorRetry) return false;
                    try {
                        repairOfflineBody(world, state);
                        state.actorDone = true;
                    } catch (IOException exception) {
                        // Retry the player file repair after a backoff.
                        nextActorRetry = world.method_8510() + 100;
                        BigBangMod.LOGGER.error("Supernova offline actor recovery retained "
                                + "(terrain complete, other casts permitted) {}", path, exception);
                        return false;
                    }
                } else {
                    class_243 original = new class_243(
                            state.meta.x(), state.meta.y(), state.meta.z());
                    // Restore gravity only for a player still held near the cast anchor.
                    if (live.method_37908() == world && live.method_5740()
                            && live.method_19538().method_1025(original) < 36) {
                        live.method_5875(state.meta.gravity());
                        live.method_18799(class_243.field_1353);
                        live.field_6017 = 0;
                    }
                    state.actorDone = true;
                }
            }
            // A save or delete failure keeps the job. With cells and actor done, the next call
            // goes straight back to this final step.
            try {
                SupernovaManager.durableSave(world);
                Files.deleteIfExists(path);
                if (region != null) region.close();
                BigBangMod.LOGGER.info("Supernova recovery durably completed {}", path);
                return true;
            } catch (IOException | RuntimeException exception) {
                BigBangMod.LOGGER.error("Supernova recovery retained {}", path, exception);
                return false;
            }
        }
    }

    /**
     * Edits the offline owner's player file. It returns without change when the file is absent,
     * when SupernovaMath.chargeBodyMatches rejects the stored body, or when the journal's gravity
     * flag is true; the caller counts all three as done. It throws when Pos does not have 3
     * entries or the stored UUID differs.
     */
    private static void repairOfflineBody(class_3218 world, SupernovaJournal.State state)
            throws IOException {
        Path file = world.method_8503().method_27050(class_5218.field_24182)
                .resolve(state.meta.owner() + ".dat");
        if (!Files.exists(file)) return;
        byte[] before = Files.readAllBytes(file);
        class_2487 nbt = class_2507.method_10629(new ByteArrayInputStream(before));
        class_2499 positionTag = nbt.method_10554("Pos", 6);
        if (positionTag.size() != 3) throw new IOException("Missing offline body position");
        boolean identity = nbt.method_25928("UUID")
                && nbt.method_25926("UUID").equals(state.meta.owner());
        if (!identity) throw new IOException("Offline body UUID differs from journal");
        boolean matches = SupernovaMath.chargeBodyMatches(identity,
                nbt.method_10558("Dimension").equals(state.meta.dimension()),
                nbt.method_10577("NoGravity"),
                positionTag.method_10611(0) - state.meta.x(),
                positionTag.method_10611(1) - state.meta.y(),
                positionTag.method_10611(2) - state.meta.z());
        if (!matches || state.meta.gravity()) return;
        // Clears NoGravity, zeroes FallDistance and replaces Motion with three zero doubles.
        nbt.method_10556("NoGravity", false);
        nbt.method_10548("FallDistance", 0);
        class_2499 motion = new class_2499();
        motion.add(class_2489.method_23241(0));
        motion.add(class_2489.method_23241(0));
        motion.add(class_2489.method_23241(0));
        nbt.method_10566("Motion", motion);
        ByteArrayOutputStream repairedBytes = new ByteArrayOutputStream();
        class_2507.method_10634(nbt, repairedBytes);
        Path backup = world.method_8503().method_27050(class_5218.field_24188)
                .resolve("data/bigbang_supernova_" + state.meta.cast() + "_player-before.dat");
        Path temporary = file.resolveSibling(file.getFileName()
                + ".supernova-" + state.meta.cast() + ".tmp");
        // The pre-repair backup is written only once per cast. CREATE_NEW would fail rather than
        // overwrite an earlier backup.
        if (!Files.exists(backup)) {
            forceFile(backup, before, StandardOpenOption.CREATE_NEW);
        }
        forceFile(temporary, repairedBytes.toByteArray(),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING);
        // Reads the file again after writing the temporary copy. If another writer changed it, the
        // repair is abandoned and retried after the backoff.
        if (!Arrays.equals(before, Files.readAllBytes(file)))
            { Files.deleteIfExists(temporary); throw new IOException("Offline body changed during repair"); }
        try {
            // The atomic move replaces the player file in one step, so a reader sees either the
            // old or the repaired bytes.
            Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            Files.deleteIfExists(temporary); throw exception;
        }
        BigBangMod.LOGGER.info("Supernova conditional offline body repaired owner={} backup={}",
                state.meta.owner(), backup);
    }

    /**
     * WRITE is always added to the caller's options. channel.write may write only part of the
     * buffer, so it loops until the buffer is empty, then force(true) flushes content and metadata
     * before returning.
     */
    private static void forceFile(Path path, byte[] data,
                                  StandardOpenOption... options)
            throws IOException {
        Set<StandardOpenOption> allOptions =
                new HashSet<>(Arrays.asList(options));
        allOptions.add(StandardOpenOption.WRITE);
        try (FileChannel channel = FileChannel.open(
                path, allOptions)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            while (buffer.hasRemaining()) channel.write(buffer);
            channel.force(true);
        }
    }
}
