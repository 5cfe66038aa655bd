/*
 * Computes volume and pitch for the supernova sounds by numeric role, from charge age, shock
 * phase, impact time, hull and overlap. Non-finite inputs are neutralised first. Roles without a
 * case play at full volume.
 */
package dev.bigbang;

/** Pure per-role volume envelope and pitch for the supernova sounds. */
public final class SupernovaAudioMix {
    private SupernovaAudioMix() {}
    /**
     * NaN and infinities become 0.
     */
    private static double clean(double value) { return Double.isFinite(value) ? value : 0; }
    /**
     * An invalid value or a total of zero or below gives silence.
     */
    public static float fade(double remaining, double total) { return Double.isFinite(remaining) && Double.isFinite(total) && total > 0 ? (float)SupernovaPresentation.ease(remaining / total) : 0; }
    public static float pitch(int role, double age, int shockPhase) {
        // Role 1 pitch is 0.84 + 0.25·ease(age/360); role 2 is fixed at 1.03; every other role is
        // 1.
        double t = SupernovaPresentation.ease(clean(age) / 360.0); return role == 1 ? (float)(.84 + .25 * t) : role == 2 ? 1.03f : 1;
    }
    public static float envelope(int role, double age, int shockPhase, double impact, double hull, int overlap) {
        // A non-finite impact is treated as -1, meaning no impact yet.
        age = Math.max(0, clean(age)); hull = Math.max(0, Math.min(1, clean(hull))); impact = Double.isFinite(impact) ? impact : -1;
        // The contact ease argument runs from 0 at impact 5 to 1 at 8, then decays with time
        // constant 16. The planet argument runs from impact 56 to 60, then decays with constant
        // 26.
        double contact = impact < 0 ? 0 : Math.exp(-Math.max(0, impact - 8) / 16) * SupernovaPresentation.ease((impact - 5) / 3);
        double planet = impact < 0 ? 0 : Math.exp(-Math.max(0, impact - 60) / 26) * SupernovaPresentation.ease((impact - 56) / 4);
        double duck = Math.max(contact, planet);
        // Charge rises linearly from 0 to 1 over age 360.
        double charge = Math.max(0, Math.min(1, age / 360.0)), value;
        switch (role) {
            // Example: charge 0.5 with hull 1 gives 0.62 × 0.17 = 0.1054.
            case 1: value = shockPhase == 0 ? (.24 + .76 * charge) * (1 - .83 * hull) : 0; break;
            case 2: value = shockPhase == 1 ? 1 - .58 * hull : 0; break;
            // The fade's ease argument spans impact 205 to 290, and duck can remove up to 82%.
            case 3: value = hull * (impact < 0 ? 1 : 1 - SupernovaPresentation.ease((impact - 205) / 85)) * (1 - .82 * duck); break;
            // The fade's ease argument spans impact 180 to 280, and duck can remove up to 88%.
            case 8: value = (.38 + .62 * charge) * (impact < 0 ? 1 : 1 - SupernovaPresentation.ease((impact - 180) / 100)) * (1 - .88 * duck); break;
            default: value = 1;
        }
        // Overlapping instances share loudness through 1/√overlap, clamped to 1–8: an overlap of 4
        // halves the volume.
        return (float)Math.max(0, Math.min(1, value / Math.sqrt(Math.max(1, Math.min(8, overlap)))));
    }
}
