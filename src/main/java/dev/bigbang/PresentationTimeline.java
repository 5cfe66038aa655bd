package dev.bigbang;

/** Pure cue mathematics. */
public final class PresentationTimeline {
    private PresentationTimeline() {}

    public static double clamp(double x) {
        return Math.max(0.0, Math.min(1.0, x));
    }

    public static double ease(double x) {
        x = clamp(x);
        // Smoothstep: 0, 0.5 and 1 map to themselves, with zero slope at both ends.
        return x * x * (3.0 - 2.0 * x);
    }

    public static double window(double age, double in, double out, double end) {
        // Fades in over [0, in] and out over [out, end]; the 1e-3 floor avoids dividing by zero
        // for empty spans.
        return ease(age / Math.max(1.0e-3, in)) * (1.0 - ease((age - out) / Math.max(1.0e-3, end - out)));
    }

    public static boolean freshCue(long now, long event, int tolerance) {
        // Unlike the server variant, events ahead of now are refused.
        return now >= event && now - event <= tolerance;
    }

    /** Accepts cues whose tick leads the current tick by up to two ticks. */
    public static boolean recentServerCue(long now, long event, int tolerance) {
        // E.g. at now = 100, an event at 102 passes and one at 103 fails.
        return now - event >= -2L && now - event <= tolerance;
    }

    public static boolean crossed(double previous, double current, double event) {
        return previous < event && current >= event;
    }

    public static double charge(double age, double duration) {
        return clamp(age / Math.max(1.0, duration));
    }

    public static double impactFlash(double age) {
        return age < 0.0 ? 0.0 : Math.exp(-age / 2.2);
    }

    public static double aftermath(double age) {
        return window(age, 8.0, 48.0, 90.0);
    }

    /** Short stretch pulse early in the flight. */
    public static double flightStretch(double age) {
        return 1.0 + 0.12 * window(age, 4.0, 9.0, 20.0);
    }

    /** Deterministically staggers a stream head across a long ribbon to produce continuous flow. */
    public static double streamHead(double age, int stream, int packet) {
        double t = age * (0.0065 + (stream % 5) * 0.0008) + stream * 0.173 + packet * 0.31;
        // Fractional part, always in [0, 1).
        return t - Math.floor(t);
    }
}
