/*
 * Timeline and shape formulas for the cast. Charging lasts CHARGE = 100 ticks, the front grows for
 * EXPAND = 64, and END = 244. fade falls from 1 to 0 between ages 174 and 244, and contactAge
 * inverts front.
 */
package dev.bigbang;

/** Pure timing and depth rules for the final explosion cast. */
public final class FinalExplosionMath {
    public static final int CHARGE = 100, EXPAND = 64, END = CHARGE + EXPAND + 80;
    private FinalExplosionMath() {}
    public static double smooth(double t) { t = Math.max(0, Math.min(1, t)); return t * t * (3 - 2 * t); }
    /**
     * At age 132, t = 0.5 and 0.5^2.15 ≈ 0.225, so the front is about 0.775 * radius.
     */
    public static double front(double age, double radius) { double t = Math.max(0, Math.min(1, (age - CHARGE) / EXPAND)); return radius * (1 - Math.pow(1 - t, 2.15)); }
    public static double contactAge(double distance, double radius) { return CHARGE + EXPAND * (1 - Math.pow(Math.max(0, 1 - Math.min(1, Math.max(0, distance) / Math.max(0.001, radius))), 1 / 2.15)); }
    public static double fade(double age) { return 1 - smooth((age - CHARGE - EXPAND - 10) / 70); }
    /**
     * Depth is 8 at ring 0 and 0 at the rim: radius 10, ring 5 gives round(8 * 0.75) = 6.
     */
    public static int depth(int ring, int radius) { return Math.max(0, (int) Math.round(8 * (1 - (double) ring * ring / (radius * radius)))); }
    public static boolean inFront(double distance, double age, double radius) { return age >= CHARGE && distance <= front(age, radius); }
}
