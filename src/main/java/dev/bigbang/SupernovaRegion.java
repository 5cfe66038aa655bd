/*
 * Leases and generates every chunk in a bounded rectangle. When there is a contact point and
 * terrain destruction is on, it then sums the cells each planned column would touch in the real
 * terrain. Callers construct it, call tick on the server thread until ready, then close it; close
 * releases every lease whether or not preparation finished. tick drains finished generation
 * futures, then leases further chunks nearest-first, all under a static per-tick budget shared by
 * every region on the same server. Failures surface as IOException and leave the leases in place
 * until close.
 */
package dev.bigbang;

import dev.bigbang.mixin.SupernovaChunkManagerAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_2902;
import net.minecraft.class_3193;
import net.minecraft.class_3218;
import net.minecraft.class_3230;
import net.minecraft.class_3532;

/**
 * Bounded, cancellable chunk-preparation region. It leases the chunks of its
 * bounds, waits for them to be generated and, when terrain destruction is on,
 * estimates the number of cells the impact geometry will touch.
 */
public final class SupernovaRegion implements AutoCloseable {
    /** Chunk ticket type used for the region's leases. */
    private static final class_3230<UUID> TICKET = class_3230.method_14291("dbs_supernova_region", Comparator.naturalOrder());

    /* Per-tick preparation budget shared by all regions. */
    private static net.minecraft.server.MinecraftServer requestServer;
    /**
     * Server tick the shared budget belongs to; -1 forces a reset on the next tick call.
     */
    private static int requestTick = -1;
    /**
     * Generation requests and already-loaded leases left for the current server tick, and its 3 ms
     * wall-clock deadline.
     */
    private static int requestsRemaining;
    private static int loadedRemaining;
    private static long prepareDeadline;

    /**
     * Forgets the shared budget, so the next tick call on any region starts a fresh one.
     */
    public static void clearBudget() {
        requestServer = null;
        requestTick = -1;
        loadedRemaining = requestsRemaining = 0;
        prepareDeadline = 0L;
    }

    /**
     * A chunk whose generation was requested, paired with the future that completes with a chunk
     * on the left or a failure marker on the right.
     */
    private record Pending(class_1923 pos, java.util.concurrent.CompletableFuture<com.mojang.datafixers.util.Either<class_2791, class_3193.class_3724>> future) {}

    public final class_3218 world;
    public final UUID id;
    public final SupernovaRegionMath.Bounds bounds;
    public final Future<List<SupernovaMath.Column>> geometry;
    public final int seed;
    private final ArrayList<class_1923> chunks = new ArrayList<>();
    private final ArrayList<class_1923> tickets = new ArrayList<>();
    private final ArrayList<Pending> pending = new ArrayList<>();
    private final class_243 estimateContact;
    /**
     * Index in chunks of the next chunk to lease; every chunk before it already holds a ticket.
     */
    private int next;
    /**
     * Counts chunks leased while already present, plus requested chunks whose future finished with
     * a chunk.
     */
    private int completed;
    /**
     * Index in the geometry plan of the next column to sample, so estimation resumes across tick
     * calls.
     */
    private int estimateColumn;
    private long estimate;
    public record Stats(UUID id, int requested, int loaded, int total, int inFlight, boolean ready,
            long estimatedCells, int estimatedColumns) {}
    /** Snapshot of the preparation progress. */
    public Stats stats() { return new Stats(id, tickets.size(), completed, chunks.size(), pending.size(), ready,
            estimate, estimateColumn); }
    private boolean ready;
    private boolean closed;

    public SupernovaRegion(final class_3218 world, final UUID id, final SupernovaRegionMath.Bounds bounds,
                    final class_243 estimateContact, final int radius, final int depth, final int seed) {
        this.world = world; this.id = id; this.bounds = bounds; this.seed = seed;
        this.estimateContact = estimateContact;
        // Bounds built directly, not through corridor or cells, are held to the same chunk
        // ceiling.
        if (bounds.count() > SupernovaScale.MAX_REGION_CHUNKS) throw new IllegalArgumentException("Region ceiling");
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
            class_2338 low = new class_2338(x * 16, world.method_31607(), z * 16);
            class_2338 high = low.method_10069(15, 0, 15);
            // Both horizontal corners of each chunk must pass method_11952; failing throws before
            // any ticket exists, since only tick adds tickets.
            if (!world.method_8621().method_11952(low) || !world.method_8621().method_11952(high)) throw new IllegalArgumentException("Impact region crosses world border");
            chunks.add(new class_1923(x, z));
        }
        // Orders by the hypot of each chunk's method_33940/method_33942 values minus the contact's
        // field_1352/field_1350 (zero when there is no contact), so the smallest distances are
        // leased first.
        chunks.sort(Comparator.comparingDouble(c -> Math.hypot(c.method_33940() - (estimateContact == null ? 0.0 : estimateContact.field_1352), c.method_33942() - (estimateContact == null ? 0.0 : estimateContact.field_1350))));
        // Without a contact no geometry is prepared, which later lets the region become ready with
        // no estimate.
        this.geometry = estimateContact == null ? null : SupernovaTerrain.prepare(radius, depth, seed);
    }

    /**
     * Closing makes the region permanently not ready.
     */
    public boolean ready() { return ready && !closed; }

    public boolean covers(class_243 contact, int radius) { return ready() && bounds.contains(contact.field_1352, contact.field_1350, radius); }

    /** Must be called on the server thread. Work stops at the given deadline or the shared per-tick deadline, whichever is earlier. */
    public int tick(final int requests, final long deadline) throws java.io.IOException {
        if (closed) return 0;
        if (!world.method_8503().method_18854()) throw new IllegalStateException("Region preparation requires main thread");
        net.minecraft.server.MinecraftServer server = world.method_8503();
        // The first call in a new server tick, or on another server instance, resets the shared
        // budget to 4 requests, 128 loaded leases and 3 ms from now.
        if (requestServer != server || requestTick != server.method_3780()) {
            requestServer = server; requestTick = server.method_3780();
            requestsRemaining = SupernovaScale.PREPARE_REQUESTS_PER_TICK;
            loadedRemaining = 128;
            prepareDeadline = System.nanoTime() + 3_000_000L;
        }
        final long stopAt = Math.min(deadline, prepareDeadline);
        Iterator<Pending> it = pending.iterator();
        while (it.hasNext() && System.nanoTime() < stopAt) {
            // Unfinished futures are skipped, not waited on, so one slow chunk does not block
            // draining the rest.
            Pending p = it.next(); if (!p.future.isDone()) continue;
            try {
                // A done future with a null value or nothing on the left aborts preparation; an
                // exceptional completion surfaces as CompletionException and is wrapped as well.
                com.mojang.datafixers.util.Either<class_2791, class_3193.class_3724> loaded = p.future.getNow(null);
                if (loaded == null || loaded.left().isEmpty()) throw new java.io.IOException("Native chunk generation declined: " + p.pos);
                completed++; it.remove();
            } catch (java.util.concurrent.CompletionException failure) { throw new java.io.IOException("Native generation failed", failure); }
        }
        int issued = 0;
        while (next < chunks.size() && System.nanoTime() < stopAt) {
            class_1923 p = chunks.get(next);
            // A non-null method_21730 result means no generation request is needed. The chunk is
            // leased and counted as completed at once, using the shared 128 allowance, and the
            // loop stops when that runs out.
            if (world.method_14178().method_21730(p.field_9181, p.field_9180) != null) {
                if (loadedRemaining > 0) {
                    world.method_14178().method_17297(TICKET, p, 0, id); tickets.add(p);
                    next++;
                    completed++; loadedRemaining--;
                } else break;
            } else if (issued < requests && requestsRemaining > 0 && pending.size() < SupernovaScale.PREPARE_IN_FLIGHT) {
                // Reached only when this call's requests, the shared per-tick count and the 16
                // in-flight cap all have room; otherwise the loop ends, so chunks are never taken
                // out of sorted order.
                next++;
                // The ticket is added before the future is requested, so close releases it even
                // while generation is still running.
                world.method_14178().method_17297(TICKET, p, 0, id); tickets.add(p);
                requestsRemaining--;
                @SuppressWarnings("unchecked") java.util.concurrent.CompletableFuture<com.mojang.datafixers.util.Either<class_2791, class_3193.class_3724>> future =
                        ((SupernovaChunkManagerAccess) world.method_14178()).dbs$getChunkFuture(p.field_9181, p.field_9180, class_2806.field_12803, true);
                pending.add(new Pending(p, future));
                issued++;
            } else break;
        }
        if (completed == chunks.size() && pending.isEmpty()) {
            // Without a contact, or with terrain destruction off, no estimate is made.
            if (geometry == null || !BigBangMod.CONFIG.destroyTerrain) { ready = true; return issued; }
            if (!geometry.isDone()) return issued;
            List<SupernovaMath.Column> plan;
            // An interruption restores the thread's interrupt flag before it is rethrown as an
            // IOException.
            try { plan = geometry.get(); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new java.io.IOException(e); }
            catch (java.util.concurrent.ExecutionException e) { throw new java.io.IOException("Region geometry failed", e); }
            int sampled = 0;
            // Plan columns are offsets from the floored contact position.
            int cy = class_3532.method_15357(estimateContact.field_1351),
                    cx = class_3532.method_15357(estimateContact.field_1352),
                    cz = class_3532.method_15357(estimateContact.field_1350);
            // At most 20,000 columns are sampled per call, and fewer if the deadline comes first.
            while (estimateColumn < plan.size() && sampled++ < 20_000 && System.nanoTime() < stopAt) {
                SupernovaMath.Column column = plan.get(estimateColumn++);
                int x = cx + column.x(), z = cz + column.z();
                if (!world.method_22340(new class_2338(x, cy, z))) throw new java.io.IOException("Prepared chunk became unavailable");
                int surface = world.method_8624(class_2902.class_2903.field_13202, x, z) - 1;
                estimate += SupernovaRegionMath.verticalCeiling(surface, cy, column.floor(), world.method_31607(), world.method_31600(), column.rim());
                // The running sum may not pass 12,000,000 cells, or preparation aborts.
                if (estimate > SupernovaScale.MAX_CHANGES) throw new java.io.IOException("Actual terrain exceeds safe ownership capacity");
            }
            // The region becomes ready only after the last column is summed; otherwise the next
            // call continues from estimateColumn.
            if (estimateColumn == plan.size()) ready = true;
        }
        // Counts only generation requests issued in this call, not already-loaded leases.
        return issued;
    }

    @Override public void close() {
        if (closed) return; closed = true;
        for (class_1923 p : tickets) {
            // Each lease is released with the same ticket type, level 0 and region id it was added
            // with.
            world.method_14178().method_17300(TICKET, p, 0, id);
        }
        // Pending futures are dropped rather than cancelled, and the geometry task is cancelled
        // without interrupting it.
        tickets.clear(); pending.clear();
        if (geometry != null) geometry.cancel(false);
    }
}
