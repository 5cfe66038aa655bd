package dev.bigbang;

/** Client-local one-shot cue scheduler. */
public final class SupernovaAudioTimeline {
    public enum Cue { CONTACT, CRUST, COMPRESSION, PLANET, DEBRIS, DECAY, MOON0, MOON1, MOON2, MOON3, MOON4, MOON5, MOON6, MOON7 }
    private int consumed;
    public static int tick(Cue cue, boolean cinematic) { return switch (cue) {
        case CONTACT -> cinematic ? 8 : 0;
        case CRUST -> 20;
        case COMPRESSION -> 52;
        case PLANET -> 60;
        case DEBRIS -> 72;
        case DECAY -> 170;
        // Moon cue ticks are the hit time scaled by 20 and rounded.
        default -> (int)Math.round(SupernovaCataclysm.impactorHitTime(cue.ordinal() - Cue.MOON0.ordinal()) * 20);
    }; }
    /**
     * Returns a bitmask in enum order of the cues that have just become due. Each cue is consumed once;
     * a cue passed by more than its tolerance is consumed without being reported.
     */
    public int poll(int scalePhase, double worldRemaining, boolean cinematic) {
        // Cues are due once worldRemaining reaches their tick.
        if (scalePhase != 2 || !Double.isFinite(worldRemaining) || worldRemaining < 0) return 0;
        int out = 0;
        for (Cue cue : Cue.values()) {
            int bit = 1 << cue.ordinal(), at = tick(cue, cinematic);
            if ((consumed & bit) != 0 || worldRemaining < at) continue;
            // A bit is consumed even when it is not reported. For example, PLANET at 60 with 70
            // remaining is consumed silently, since 10 exceeds its tolerance of 8.
            consumed |= bit; double tolerance = cue == Cue.COMPRESSION ? 4 : (cue == Cue.CONTACT || cue == Cue.PLANET ? 8 : 6);
            if (worldRemaining - at <= tolerance) out |= bit;
        }
        return out;
    }
    public static boolean has(int mask, Cue cue) { return (mask & (1 << cue.ordinal())) != 0; }
}
