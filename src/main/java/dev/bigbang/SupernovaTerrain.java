/*
 * Carves a precomputed set of columns into the world in slices bounded by an operation budget and
 * a deadline. The column plan is built on a background thread by prepare and read once it is
 * ready; tick then walks each column from a top height down to a floor, choosing a replacement
 * state per position and gathering changed cells into a snapshot. Each snapshot is recorded
 * through journal.batch first, then queued in forced and written by drainForced, which rechecks
 * every cell against its scanned state before setting it. Measured journal and write times feed
 * running estimates that SupernovaTerrainBudget.window uses to size the next snapshot, while
 * public counters, bounds and tick/nanosecond marks record progress.
 */
package dev.bigbang;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3486;

/** Server-thread terrain transaction stream. */
public final class SupernovaTerrain {
  /**
   * One worker with room for eight waiting tasks; once that queue is full, submit throws
   * RejectedExecutionException straight out of prepare. Daemon threads do not hold the JVM open.
   */
  private static final ThreadPoolExecutor BUILDERS = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(8), r -> {
        Thread t = new Thread(r, "Supernova detached geometry");
        t.setDaemon(true);
        return t;
      }, new ThreadPoolExecutor.AbortPolicy());
  private final class_3218 world;
  private final class_3222 owner;
  private final class_2338 centre;
  public final SupernovaJournal journal;
  private final Future<List<SupernovaMath.Column>> columns;
  /**
   * Stays null until the future completes; tick fills it once and keeps it.
   */
  private List<SupernovaMath.Column> plan;
  /**
   * Index into plan of the column being scanned; y, top and floor describe that column and are
   * recomputed whenever columnReady is false.
   */
  private int column;
  private int y;
  private int top;
  private int floor;
  private boolean columnReady;
  private boolean cancelled;
  public int changed;
  public int scanned;
  public int stale;
  public int excluded;
  public int unloaded;
  public double frontRadius;
  public long forceNanos;
  public long commitNanos;
  public int minChangedX = Integer.MAX_VALUE, minChangedY = Integer.MAX_VALUE, minChangedZ = Integer.MAX_VALUE;
  public int maxChangedX = Integer.MIN_VALUE, maxChangedY = Integer.MIN_VALUE, maxChangedZ = Integer.MIN_VALUE;
  /**
   * Only the first 2400 tick durations are kept as samples; later ticks still update
   * maximumWorkNanos.
   */
  private final long[] workSamples = new long[2400]; private int workCount; public long maximumWorkNanos;

  /**
   * Nearest-rank percentile over a sorted copy, with q clamped to 0..1 and result in milliseconds:
   * with five samples and q=0.9, index floor(0.9*4)=3 picks the fourth smallest.
   */
  public double percentileMs(double q) {
    if (workCount == 0) return 0.0;
    long[] v = java.util.Arrays.copyOf(workSamples, workCount); java.util.Arrays.sort(v);
    return v[Math.min(v.length - 1, (int) Math.floor(Math.max(0, Math.min(1, q)) * (v.length - 1)))] / 1_000_000.0;
  }

  /**
   * Position is the packed long from method_10063; original and replacement are raw state ids from
   * method_9507, compared later in drainForced.
   */
  private record Cell(long position, int original, int replacement) {}
  /**
   * Cells already journaled but not yet written, drained in insertion order.
   */
  private final ArrayDeque<Cell> forced = new ArrayDeque<>();
  /**
   * Largest distance of a fully scanned column, held back until forced is empty so frontRadius
   * never runs ahead of queued writes.
   */
  private double pendingCompletedFront;
  /**
   * Starting guesses; each is replaced by a 0.8/0.2 running average once real timings arrive.
   */
  private double forceEstimateNanos = 650_000.0;
  private double writeEstimateNanos = 2_200.0;
  private int transactionLimit = 2_048;
  public int maximumTransaction;
  public long deferredWrites;
  private final int radius, depth, seed;
  public long firstMutationTick = -1, lastMutationTick = -1, finishedTick = -1;
  public long firstMutationNanos, lastMutationNanos, finishedNanos, scanNanos;

  public int transactions;
  public final LinkedHashMap<class_2338, class_2680> fragments = new LinkedHashMap<>();
  public final LongOpenHashSet lavaSources = new LongOpenHashSet();

  public SupernovaTerrain(class_3218 world, class_3222 owner, class_243 contact, int radius, int depth, int seed,
      SupernovaJournal journal, Future<List<SupernovaMath.Column>> columns) {
    this.world = world; this.owner = owner; this.centre = class_2338.method_49638(contact);
    this.radius = radius; this.depth = depth; this.seed = seed; this.journal = journal; this.columns = columns;
  }

  public static Future<List<SupernovaMath.Column>> prepare(int radius, int depth, int seed) {
    return BUILDERS.submit(() -> SupernovaMath.columns(radius, depth, seed));
  }

  public static boolean eligible(class_3218 world, class_2338 pos, class_2680 state, class_3222 owner) {
    return world.method_24794(pos) && world.method_8621().method_11952(pos) && world.method_22340(pos)
        && !state.method_26164(BigBangMod.PROTECTED) && !state.method_31709() && state.method_26214(world, pos) >= 0.0F
        && !world.method_8503().method_3785(world, pos, owner);
  }

  /**
   * A cancelled job is never done; otherwise the plan must be loaded, every column passed and no
   * writes queued.
   */
  public boolean done() { return !cancelled && plan != null && column >= plan.size() && forced.isEmpty(); }
  public double progress() { return plan == null ? 0.0 : done() ? 1.0 : Math.min(0.999, column / (double) Math.max(1, plan.size())); }
  /**
   * cancel(false) lets a running column build finish; clearing forced discards cells that were
   * journaled but not written.
   */
  public void cancel() { cancelled = true; columns.cancel(false); forced.clear(); }

  public int tick(int budget, long deadline) throws IOException {
    if (!world.method_8503().method_18854()) throw new IllegalStateException("Supernova terrain requires authoritative server thread");
    if (cancelled || budget <= 0 || System.nanoTime() >= deadline) return 0;
    int used = 0;
    // scan and write under the same hard operation budget
    long workStart = System.nanoTime(); boolean successful = false;
    try {
      try {
    // Until the future completes the tick does nothing; get cannot block here, and a failed build
    // surfaces as ExecutionException, rethrown below as IOException.
    if (plan == null) { if (!columns.isDone()) return 0; plan = columns.get(); }
    while (used < budget && System.nanoTime() < deadline) {
      // Queued writes go first, so a new snapshot is never gathered while an earlier one is still
      // pending.
      used += drainForced(budget - used, deadline);
      if (!forced.isEmpty() || used >= budget || column >= plan.size()) break;
      var limits = SupernovaTerrainBudget.window(deadline - System.nanoTime(),
          forceEstimateNanos, writeEstimateNanos, transactionLimit, budget - used);
      if (limits.limit() == 0) break;
      // Scanning stops early enough to leave reserveNanos for the journal batch and the writes.
      long gatherDeadline = deadline - limits.reserveNanos();
      long scanStart = System.nanoTime();
      List<Cell> snapshot = new ArrayList<>(limits.limit());
      List<SupernovaJournal.Change> intents = new ArrayList<>(limits.limit());
      int before = used;
      // Subtracting snapshot.size() keeps one operation aside per gathered cell for its later
      // write, so scanning plus writing stays within budget.
      while (column < plan.size() && used < budget - snapshot.size() && snapshot.size() < limits.limit() && System.nanoTime() < gatherDeadline) {
        SupernovaMath.Column c = plan.get(column);
        if (!columnReady) {
          class_2338 col = centre.method_10069(c.x(), 0, c.z());
          // A column failing these checks is skipped whole at a cost of one operation.
          if (!world.method_22340(col) || !world.method_8621().method_11952(col)) { unloaded++; column++; used++; continue; }
          int surface = world.method_8624(class_2902.class_2903.field_13202, col.method_10263(), col.method_10260()) - 1;
          // scan starts no higher than 80 blocks above the centre
          top = Math.min(world.method_31600() - 1, Math.min(centre.method_10264() + 80, surface));
          // Rim columns stop at the surface, others at centre height plus c.floor(): centre y 64
          // with floor -10 stops at 54; never below method_31607 plus one.
          floor = Math.max(world.method_31607() + 1, c.rim() ? surface : centre.method_10264() + c.floor());
          y = top; columnReady = true;
        }
        // When y passes the floor the column is finished, and its distance, capped at radius,
        // becomes a pending front value.
        if (y < floor) { column++; columnReady = false; pendingCompletedFront = Math.max(pendingCompletedFront, Math.min(radius, c.distance())); continue; }
        // y is decremented after use; subtracting the centre height turns the absolute height into
        // the offset method_10069 expects.
        class_2338 p = centre.method_10069(c.x(), y-- - centre.method_10264(), c.z()); used++; scanned++;
        if (!world.method_22340(p)) { unloaded++; continue; }
        class_2680 state = world.method_8320(p);
        if (!eligible(world, p, state, owner)) { excluded++; continue; }
        class_2680 replacement = state;
        // Rim columns change only the floor cell, and only if it is not method_26215 and its fluid
        // passes method_15769; non-rim cells above the floor become field_10124, and the floor
        // cell gets field_10164 or a heat-chosen state.
        if (c.rim()) {
          if (p.method_10264() == floor && !state.method_26215() && state.method_26227().method_15769()) replacement = (SupernovaMath.heat(c.x() + 0.5, c.z() + 0.5, radius, seed) > 0.61 ? class_2246.field_10092 : class_2246.field_22091).method_9564();
        } else if (p.method_10264() > floor) { if (!state.method_26215()) replacement = class_2246.field_10124.method_9564(); }
        else if (!state.method_26215() && state.method_26227().method_15769()) replacement = (c.lava() && !waterNeighbor(p) ? class_2246.field_10164 : SupernovaMath.heat(c.x() + 0.5, c.z() + 0.5, radius, seed) > 0.48 ? class_2246.field_10092 : class_2246.field_23869).method_9564();
        // Reference comparison: cells whose chosen state is the scanned one produce no write and
        // no journal entry.
        if (replacement != state) {
          int original = class_2248.method_9507(state), expected = class_2248.method_9507(replacement);
          snapshot.add(new Cell(p.method_10063(), original, expected));
          // The Cell keeps the scanned id for the staleness check, while the journal entry takes
          // whatever journal.state.original returns for this position and id.
          intents.add(new SupernovaJournal.Change(p.method_10063(), journal.state.original(p.method_10063(), original), expected));
        }
      }
      scanNanos += System.nanoTime() - scanStart;
      if (!snapshot.isEmpty()) {
        long forceStart = System.nanoTime();
        // Intents are journaled before any cell is queued; if batch throws, none of this snapshot
        // is written.
        journal.batch(intents);
        long force = System.nanoTime() - forceStart; forceNanos += force;
        // Running average: estimate 650,000 with a measured 1,000,000 becomes
        // 0.8*650,000+0.2*1,000,000 = 720,000.
        forceEstimateNanos = 0.8 * forceEstimateNanos + 0.2 * force; transactions++;
        maximumTransaction = Math.max(maximumTransaction, snapshot.size());
        forced.addAll(snapshot);
        int lava = class_2248.method_9507(class_2246.field_10164.method_9564());
        // Collected at queue time, so a cell later found stale still stays in lavaSources.
        for (Cell cell : snapshot) if (cell.replacement == lava) lavaSources.add(cell.position);
        used += drainForced(budget - used, deadline);
      }
      publishCompletedFront();
      // A pass that consumed no operations ends the loop instead of spinning until the deadline.
      if (used == before) break;
    }
      } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("Supernova preparation interrupted", e); }
      catch (ExecutionException | RejectedExecutionException e) { throw new IOException("Supernova preparation failed", e); }
      // Set only on a normal return, so the finish log below is skipped when an exception escapes.
      successful = true;
      return used;
    } finally {
      long work = System.nanoTime() - workStart;
      maximumWorkNanos = Math.max(maximumWorkNanos, work);
      // Samples are recorded even when the tick threw.
      if (workCount < workSamples.length) workSamples[workCount++] = work;
      // finishedTick starts at -1, so the finish is logged once.
      if (successful && done() && finishedTick < 0) {
        finishedTick = world.method_8510(); finishedNanos = System.nanoTime();
        BigBangMod.LOGGER.info("Supernova terrain work finished id={} changed={} firstTick={} lastTick={} finishedTick={} mutationSpanMs={} transactions={}", journal.state.meta.cast(), changed, firstMutationTick, lastMutationTick, finishedTick, firstMutationTick < 0 ? 0.0 : (lastMutationNanos - firstMutationNanos) / 1_000_000.0, transactions);
      }
    }
  }

  /**
   * Each removed cell costs one operation whether it is written, skipped as unloaded or found
   * stale.
   */
  private int drainForced(int budget, long deadline) {
    if (forced.isEmpty()) {
      publishCompletedFront();
      return 0;
    }
    if (budget <= 0) return 0;
    int used = 0;
    long start = System.nanoTime();
    while (!forced.isEmpty() && used < budget && System.nanoTime() < deadline) {
      Cell c = forced.removeFirst(); used++;
      class_2338 p = class_2338.method_10092(c.position);
      if (!world.method_22340(p)) { unloaded++; continue; }
      class_2680 current = world.method_8320(p);
      // Stale if the block id changed since the scan, the position is no longer eligible, or a
      // field_10164 write now has a water neighbour.
      if (class_2248.method_9507(current) != c.original || !eligible(world, p, current, owner)
          || c.replacement == class_2248.method_9507(class_2246.field_10164.method_9564()) && waterNeighbor(p)) { stale++; continue; }
      // Only a true result from method_8652 counts toward changed, the bounds and the mutation
      // marks.
      if (world.method_8652(p, class_2248.field_10651.method_10200(c.replacement), 18)) {
        long now = System.nanoTime();
        if (firstMutationTick < 0) { firstMutationTick = world.method_8510(); firstMutationNanos = now; }
        lastMutationTick = world.method_8510(); lastMutationNanos = now;
        changed++;
        // Horizontal distance from the cell's middle to the centre block's corner: 3 east and 4
        // south gives hypot(3.5, 4.5) ≈ 5.70.
        frontRadius = Math.max(frontRadius, Math.hypot(p.method_10263() + 0.5 - centre.method_10263(), p.method_10260() + 0.5 - centre.method_10260()));
        minChangedX = Math.min(minChangedX, p.method_10263()); minChangedY = Math.min(minChangedY, p.method_10264()); minChangedZ = Math.min(minChangedZ, p.method_10260());
        maxChangedX = Math.max(maxChangedX, p.method_10263()); maxChangedY = Math.max(maxChangedY, p.method_10264()); maxChangedZ = Math.max(maxChangedZ, p.method_10260());
        // At most 48 cleared non-empty blocks are kept, chosen when the low five bits of the
        // seeded hash are zero.
        if (!current.method_26215() && c.replacement == class_2248.method_9507(class_2246.field_10124.method_9564())
            && fragments.size() < 48 && (SupernovaMath.mix(p.method_10063() ^ seed) & 31L) == 0)
          fragments.put(p, current);
      }
    }
    long elapsed = System.nanoTime() - start; commitNanos += elapsed;
    if (used > 0) {
      // Per-write cost is floored at 500 ns. With force 650,000 and write 2,200, target =
      // 13,350,000/2,200 = 6,068, but growth is capped at 1.5x, so a limit of 2,048 becomes 3,072.
      writeEstimateNanos = 0.8 * writeEstimateNanos + 0.2 * Math.max(500.0, elapsed / (double) used);
      int target = (int) ((14_000_000.0 - Math.min(forceEstimateNanos, 8_000_000.0))
          / Math.max(500.0, writeEstimateNanos));
      transactionLimit = Math.max(128, Math.min(SupernovaTerrainBudget.MAX_TRANSACTION,
          Math.min((int) (transactionLimit * 1.5), Math.max(128, target))));
    }
    // The leftover queue size is added on every call that leaves cells behind, so a cell waiting
    // several calls is counted each time.
    if (!forced.isEmpty()) deferredWrites += forced.size();
    else publishCompletedFront();
    return used;
  }

  private void publishCompletedFront() {
    if (forced.isEmpty()) {
      frontRadius = Math.max(frontRadius, pendingCompletedFront);
      pendingCompletedFront = 0.0;
    }
  }

  /**
   * Neighbours that fail method_22340 count as water, so cells beside unloaded positions never get
   * field_10164.
   */
  private boolean waterNeighbor(class_2338 pos) {
    for (class_2350 direction : class_2350.values()) {
      class_2338 adjacent = pos.method_10093(direction);
      if (!world.method_22340(adjacent) || world.method_8316(adjacent).method_15767(class_3486.field_15517)) return true;
    }
    return false;
  }
}
