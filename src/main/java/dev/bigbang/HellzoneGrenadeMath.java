/*
 * Fixed tick timeline and geometry for the grenade, as pure functions of cast age and orb index,
 * used by the server for timing. Orbs are born every 2 ticks from `CHARGE`, so the 30th starts at
 * tick 98. Each flies for 36 ticks to its cage slot and waits until `COMMAND`. It then converges
 * over 24 ticks, reaching the centre exactly at `IMPACT`. The visuals fade from tick 190 to `END`.
 */
package dev.bigbang;

import net.minecraft.class_243;

/** Pure deterministic timing and geometry for the Hellzone Grenade cast sequence. */
public final class HellzoneGrenadeMath {
    public static final int COUNT = 30;
    public static final int CHARGE = 40;
    public static final int ARRIVE = 134;
    public static final int COMMAND = 156;
    public static final int IMPACT = 180;
    public static final int END = 226;
    public static final double CRATER_RADIUS = 6.0;
    private HellzoneGrenadeMath() {}

    /**
     * Smoothstep clamped to 0–1; 0.25 maps to 0.15625 and 0.5 to 0.5.
     */
    public static double smooth(double t) { t = Math.max(0, Math.min(1, t)); return t*t*(3-2*t); }
    public static int birth(int i) { return CHARGE + i*2; }
    /**
     * Horizontal unit vector perpendicular to the aim. A straight-up or straight-down aim gives a
     * near-zero vector, so +x is used.
     */
    public static class_243 side(class_243 aim) { class_243 s = new class_243(-aim.field_1350,0,aim.field_1352).method_1029(); return s.method_1027() < .01 ? new class_243(1,0,0) : s; }
    /**
     * Even orbs start at one hand and odd orbs at the other, slightly ahead of and below the eye.
     */
    public static class_243 hand(class_243 eye, class_243 aim, int i) { return eye.method_1019(aim.method_1021(.85)).method_1019(side(aim).method_1021(i%2==0 ? .52 : -.52)).method_1031(0,-.35,0); }

    /** Uniformly spiral charges across a low-discrepancy spherical shell, not a one-sided cloud. */
    public static class_243 cage(class_243 centre, int i) {
        // `y` runs from about 0.967 to −0.967, and the angle advances by the golden angle each
        // index. Orb heights therefore span roughly 0.49 to 5.81 above the centre, at a wobbling
        // radius of 6.1 ± 0.5.
        double y = 1 - 2.0*(i+0.5)/COUNT; double angle = i * 2.399963229728653;
        double radial = Math.sqrt(1-y*y); double radius = CRATER_RADIUS + .1 + .5*Math.sin(i*4.71);
        return centre.method_1031(Math.cos(angle)*radial*radius,3.15+y*2.75,Math.sin(angle)*radial*radius);
    }

    public static class_243 orb(class_243 eye, class_243 centre, class_243 aim, int i, double age) {
        class_243 source = hand(eye,aim,i), destination = cage(centre,i);
        // An orb waits at the hand until its birth tick.
        if (age <= birth(i)) return source;
        double flight = (age-birth(i))/36;
        // Flight is a cubic Bézier eased by `smooth`. The first control swings out 8–13 blocks to
        // alternating sides, and the second overshoots outward from the cage and back toward the
        // caster.
        if (flight < 1) { double t=smooth(flight), one=1-t; double sign=i%2==0?1:-1; class_243 ctrlA=source.method_1019(aim.method_1021(5+i%5)).method_1019(side(aim).method_1021(sign*(8+i%6))).method_1031(0,2+i%4,0), ctrlB=destination.method_1019(destination.method_1020(centre).method_1021(.35)).method_1020(aim.method_1021(3)); return source.method_1021(one*one*one).method_1019(ctrlA.method_1021(3*one*one*t)).method_1019(ctrlB.method_1021(3*one*t*t)).method_1019(destination.method_1021(t*t*t)); }
        if (age < COMMAND) return destination;
        // Convergence goes from `COMMAND` over 24 ticks, so t reaches 1 at tick 180 = `IMPACT`.
        // The curl is scaled by (1 − t²) and vanishes at the centre.
        double t=Math.max(0,Math.min(1,(age-COMMAND)/24.0)); double inward=t*t;
        class_243 offset=destination.method_1020(centre), curl=side(offset).method_1021(Math.sin(t*Math.PI)*t*.8);
        return centre.method_1019(offset.method_1021(1-inward)).method_1019(curl.method_1021(1-inward));
    }

    /**
     * Before birth the smooth factor clamps to 0, so the orb has no size. It reaches full size 4
     * ticks later, at a base of 0.30–0.405 with a ±12% pulse.
     */
    public static double orbRadius(double age,int i) { return (.30+.035*(i%4))*smooth((age-birth(i))/4.0)*(1+.12*Math.sin(age*.28+i)); }
    /**
     * Stays 1 until tick 190 and reaches 0 at 226, which is `END`.
     */
    public static double fade(double age) { return 1-smooth((age-190)/36.0); }
    /** The shockwave radius grows linearly once the impact tick has passed. */
    public static double shockRadius(double age) { return Math.max(0, age-IMPACT)*.38; }
}
