/*
 * Timeline in ticks and crater geometry for the beam. The cast age drives the lift, the number of
 * pulses fired, each pulse's progress and the final fade. The pulse index drives the crater depth
 * and the vertical hit window, and footprint tests a square aligned with the aim. With these
 * constants the lift ends at 26, the pulses fall at 44, 54, up to 124, and the cast ends at 158.
 */
package dev.bigbang;

import net.minecraft.class_243;

/** ネオトライビームの時間軸（tick単位）と着弾範囲の計算。 */
public final class NeoTriBeamMath {
    public static final int LIFT = 26;
    public static final int CHARGE = 34;
    public static final int FIRST_PULSE = 44;
    public static final int PULSE_INTERVAL = 10;
    public static final int COUNT = 9;
    public static final int LAST_PULSE = 124;
    public static final int END = 158;
    public static final double CRATER_HALF_WIDTH = 10;

    private NeoTriBeamMath() {
    }

    public static double smooth(double v) {
        v = Math.max(0, Math.min(1, v));
        // Smoothstep: 0 at 0, 0.5 at 0.5, 1 at 1, with the input clamped to that range first.
        return v * v * (3 - 2 * v);
    }

    public static int pulseTick(int index) {
        // Accepts only indices 0 to 8; pulseTick(8) is 124, which equals LAST_PULSE.
        if (index < 0 || index >= COUNT) throw new IllegalArgumentException("pulse index");
        return FIRST_PULSE + index * PULSE_INTERVAL;
    }

    public static int pulsesThrough(double age) {
        if (age < FIRST_PULSE) return 0;
        // Example: age 63 gives floor(19 / 10) + 1 = 2, because the pulses at 44 and 54 are due.
        return Math.min(COUNT, (int) Math.floor((age - FIRST_PULSE) / PULSE_INTERVAL) + 1);
    }

    /** 詠唱者の浮上量。26 tickで上昇し、最終パルスの10 tick後から24 tickかけて降りる。 */
    public static double lift(double age, double height) {
        // The descent runs from 134 to 158. Example: height 4 at age 13 gives 4 * smooth(0.5) * 1
        // = 2.
        return height * smooth(age / (double) LIFT)
                * (1 - smooth((age - LAST_PULSE - PULSE_INTERVAL) / 24.0));
    }

    public static class_243 caster(class_243 anchor, double height, double age) {
        return anchor.method_1031(0, lift(age, height), 0);
    }

    public static int depth(int pulse) {
        // Pulse 0 gives 2 and pulse 8 gives 18; a negative result is clamped to 0, so depth(-1) is
        // 0.
        return Math.min(18, Math.max(0, (pulse + 1) * 2));
    }

    /** 着弾点からの高さが上4マス、下は掘削深さ+3マスの範囲に収まるか。 */
    public static boolean contactHeight(double offset, int pulse) {
        return offset <= 4 && offset >= -depth(pulse) - 3;
    }

    public static class_243 side(class_243 aim) {
        // Horizontal perpendicular to the aim. It falls back to the x axis when the aim has no
        // horizontal part.
        class_243 s = new class_243(-aim.field_1350, 0, aim.field_1352).method_1029();
        return s.method_1027() < 0.01 ? new class_243(1, 0, 0) : s;
    }

    /** 照準の水平方向に揃えた正方形（中心から各辺まで10マス）に入るか。 */
    public static boolean footprint(double x, double z, class_243 aim) {
        class_243 forward = new class_243(aim.field_1352, 0, aim.field_1350).method_1029();
        // A straight up or down aim defaults forward to +z.
        if (forward.method_1027() < 0.01) forward = new class_243(0, 0, 1);
        class_243 lateral = side(forward);
        // The corners lie 10√2 ≈ 14.1 from the centre, which still fits inside the ±15 scans used
        // by callers.
        return Math.abs(x * forward.field_1352 + z * forward.field_1350) <= CRATER_HALF_WIDTH
                && Math.abs(x * lateral.field_1352 + z * lateral.field_1350) <= CRATER_HALF_WIDTH;
    }

    public static double pulseProgress(double age, int pulse) {
        // 0 at the pulse's tick, rising to 1 eight ticks later.
        return Math.max(0, Math.min(1, (age - pulseTick(pulse)) / 8.0));
    }

    public static double fade(double age) {
        // The fade starts at 132 and reaches 0 at 158, which is END.
        return 1 - smooth((age - LAST_PULSE - 8) / 26.0);
    }
}
