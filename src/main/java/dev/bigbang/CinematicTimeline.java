package dev.bigbang;

/** Shared timing curves for the cinematic transition. */
public final class CinematicTimeline {
    private CinematicTimeline() { }

    /**
     * Ages are in ticks. The orbit fades in over 50–75, the moon bore runs 140–155 and the return
     * runs 260–285.
     */
    public static final float ORBIT_START = 50f;
    public static final float ORBIT_FULL = 75f;
    public static final float MOON_HIT = 140f;
    public static final float MOON_EXIT = 155f;
    public static final float RETURN_START = 260f;
    public static final float END = 285f;

    public static float smooth(float x) {
        // Clamped smoothstep: 0.25 gives 0.15625 and 0.5 gives 0.5.
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3f - 2f * x);
    }

    /** Zero before orbit, full during exterior space, fading out again on return. */
    public static float orbitAlpha(float age) {
        // For example, age 62.5 gives 0.5 while fading in, and 272.5 gives 0.5 while fading out.
        return smooth((age - ORBIT_START) / (ORBIT_FULL - ORBIT_START)) * (1f - smooth((age - RETURN_START) / (END - RETURN_START)));
    }
    public static float orbitProgress(float age) { return smooth((age - ORBIT_START) / (RETURN_START - ORBIT_START)); }
    /**
     * Starts 10 ticks early and spans 250–285, so it ends exactly at END.
     */
    public static float returnProgress(float age) { return smooth((age - (RETURN_START - 10f)) / 35f); }
    public static float audioGain(float age) { return age < 0f ? 0f : 1f - returnProgress(age); }
    /** Earth audio fades out as the orbit begins, while space audio fades in. */
    public static float earthAudioGain(float age, boolean orbital) {
        return orbital ? 1f - smooth((age - ORBIT_START) / 25f) : 1f;
    }
    public static float spaceAudioGain(float age, boolean orbital) {
        return orbital ? smooth((age - ORBIT_START) / 25f) * audioGain(age) : 0f;
    }
    /** Ducks the gain shortly before the moon hit and restores it just before impact. */
    public static float pressureGain(float age) {
        // Gain is 1 until 126, drops to 0.4 by 134, holds there to 138, and is back to 1 at 140.
        return 1f - .60f * smooth((age - (MOON_HIT - 14f)) / 8f) * (1f - smooth((age - (MOON_HIT - 2f)) / 2f));
    }
    public static float moonBore(float age) { return smooth((age - MOON_HIT) / (MOON_EXIT - MOON_HIT)); }

    /** Normalised beam reach: sky propagation, fifteen-tick moon bore, then final escape after impact. */
    public static float beamReach(float age) {
        // The pieces join: 1+3.97=4.97 at MOON_HIT, 4.97+.76=5.73 at MOON_EXIT, rising to 17.73 at
        // age 230.
        if (age < MOON_HIT) return 1f + 3.97f * smooth((age - 55f) / 85f);
        if (age < MOON_EXIT) return 4.97f + .76f * moonBore(age);
        return 5.73f + 12f * smooth((age - MOON_EXIT) / 75f);
    }
}
