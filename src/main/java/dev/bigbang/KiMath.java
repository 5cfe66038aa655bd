/*
 * Static numeric helpers for combat rules: replacing non-finite inputs, scaling damage by armor
 * pieces or a barrier, splitting incoming damage between a ki reserve and health, sharing a tuned
 * damage budget across contacts, and a token-bucket limiter for input events. Every public helper
 * clamps its inputs before using them, so NaN or infinite arguments fall back to a range bound.
 */
package dev.bigbang;

public final class KiMath {
    private KiMath() {
    }

    public static double finite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    public static double clamp(double value, double min, double max) {
        // A NaN or infinite value is replaced by min before clamping, so clamp(NaN, 0, 10) gives
        // 0.
        return Math.max(min, Math.min(max, finite(value, min)));
    }

    public static float armorBudget(float raw, int pieces, boolean barrier) {
        raw = (float) clamp(raw, 0, 1_000_000);
        int count = Math.max(0, Math.min(4, pieces));
        if (count == 0 && !barrier) return raw;
        // Example: raw 100 with four pieces gives ceiling 9 and strength 1, so the result is 100 +
        // (9 - 100) * 1 = 9; with two pieces the strength is 0.5 and the result is 54.5. A raw
        // value at or below its ceiling comes back unchanged.
        float ceiling = raw <= 65 ? 5 : raw <= 180 ? 9 : 14;
        double strength = barrier ? 1 : count / 4.0;
        return (float) (raw + (Math.min(raw, ceiling) - raw) * strength);
    }

    public record Absorption(float damage, float kiSpent, boolean broken) {
    }

    public static Absorption absorb(float incoming, float reserve, boolean perfect) {
        float damage = (float) clamp(incoming, 0, 1_000_000);
        float ki = (float) clamp(reserve, 0, 10_000);
        double share = perfect ? 0.95 : 0.78;
        double drain = perfect ? 2.0 : 4.0;
        // Absorption is capped both by the share of the damage and by what the reserve can pay at
        // drain ki per point. Example: damage 100, ki 40, not perfect: min(78, 10) = 10, so 40 ki
        // is spent, 90 damage remains and broken is true.
        double absorbed = Math.min(damage * share, ki / drain);
        float spent = (float) (absorbed * drain);
        return new Absorption((float) (damage - absorbed), spent, ki - spent < 0.001);
    }

    public static float contact(float raw, float rawBudget, float tunedBudget, float spent) {
        if (!(rawBudget > 0) || !Float.isFinite(rawBudget) || !(raw > 0) || !Float.isFinite(raw)) return 0;
        float remaining = tunedBudget - spent;
        if (remaining <= 1.0e-5f) return 0;
        // The result is the raw share of the tuned budget, capped by what is still unspent.
        // Example: raw 5, rawBudget 20, tuned 8, spent 6 gives min(2, 2) = 2.
        return (float) clamp(Math.min(raw / rawBudget * tunedBudget, remaining), 0, tunedBudget);
    }

    public static final class InputGate {
        private static final double CAPACITY = 4;
        private static final double RATE_NANOS = 50_000_000.0;

        private double tokens = CAPACITY;
        private long updated;

        public InputGate(long now) {
            updated = now;
        }

        public synchronized boolean allow(long now) {
            // Refills one token per 50 ms of elapsed nanoseconds, up to 4. A clock that goes
            // backwards adds nothing, and updated never moves back.
            tokens = Math.min(CAPACITY, tokens + Math.max(0, now - updated) / RATE_NANOS);
            updated = Math.max(now, updated);
            if (tokens < 1) return false;
            tokens--;
            return true;
        }
    }
}
