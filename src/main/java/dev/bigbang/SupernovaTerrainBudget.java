/*
 * Clamps requested per-tick limits into bounded operation counts and deadlines, and window sizes
 * one terrain transaction from measured journal and write costs so the caller can stop scanning in
 * time to commit it.
 */
package dev.bigbang;

/** Hard per-tick cost and deadline policy for server-authoritative terrain work. */
public final class SupernovaTerrainBudget {
  public static final int MAX_OPERATIONS = 120_000; // cap scan plus batch snapshot writes
  public static final int MAX_TRANSACTION = 4_096; // cap cells per journal transaction
  private SupernovaTerrainBudget() {}
  public static int operations(int requested) { return Math.max(512, Math.min(MAX_OPERATIONS, requested)); }
  public static long micros(int requested) { return Math.max(500, Math.min(35_000, requested)); }
  /**
   * The deadline is never later than 35 ms after tickStart, however much time is requested.
   */
  public static long deadline(long now, long tickStart, long requestedMicros) {
    return Math.min(now + Math.max(500, Math.min(35_000, requestedMicros)) * 1_000L, tickStart + 35_000_000L);
  }
  public static long shareDeadline(long now, long deadline, int jobs) {
    // Remaining time is split evenly among jobs; jobs at or below zero count as one, and a passed
    // deadline yields now.
    return now + Math.max(0, deadline - now) / Math.max(1, jobs);
  }
  public record Window(int limit, long reserveNanos) {}

  /** Size one transaction from measured costs and reserve force/IO publication within the caller deadline. */
  public static Window window(long available, double forceEstimateNanos, double writeEstimateNanos,
      int transactionLimit, int remainingBudget) {
    double force = finiteCost(forceEstimateNanos, 650_000.0), write = finiteCost(writeEstimateNanos, 2_200.0);
    // Example: available 5,000,000, force 650,000, write 2,200, limit 2,048, budget 10,000 gives
    // reserve 750,000 and usable 4,250,000; the time cap 4,250,000*0.65/2,200 = 1,255 beats 2,048,
    // and the reserve grows by 1,255*2,200 to 3,511,000.
    long reserve = (long) Math.max(150_000.0, Math.min(8_000_000.0, force)) + 100_000L;
    long usable = available - reserve;
    // A zero limit tells the caller to stop gathering; half the remaining budget is kept for the
    // writes.
    if (usable < 200_000L || remainingBudget < 2) return new Window(0, Math.max(0, available));
    int transaction = Math.min(Math.min(MAX_TRANSACTION, Math.max(64, transactionLimit)), remainingBudget / 2);
    transaction = Math.min(transaction, (int) Math.min((double) MAX_TRANSACTION,
        usable * 0.65 / Math.max(500.0, write)));
    if (transaction < 1) return new Window(0, Math.max(0, available));
    reserve += (long) (transaction * Math.max(500.0, write));
    return new Window(transaction, Math.min(available, reserve));
  }

  /**
   * NaN, infinite or negative estimates fall back to the defaults.
   */
  private static double finiteCost(double value, double fallback) { return Double.isFinite(value) && value >= 0.0 ? value : fallback; }
}
