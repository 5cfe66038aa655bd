/*
 * Keeps a per-frame budget shared by the client effects. begin sums the sizes of 18 client effect
 * and charge collections into active, never below 1, and refills a pool of 192 fragments. Callers
 * then take fragments one at a time with fragment until the pool runs out.
 */
package dev.bigbang.client;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;

final class PresentationBudget {
    private static int active = 1;
    private static int fragments = 192;

    static void begin(WorldRenderContext context) {
        // The floor of 1 keeps active() at least 1 even when every collection is empty.
        active = Math.max(
                1,
                SupernovaClient.EFFECTS.size()
                        + BigBangClient.CHARGES.size()
                        + BigBangClient.BLASTS.size()
                        + SpiritBombClient.CHARGES.size()
                        + SpiritBombClient.BOMBS.size()
                        + DiscClient.CHARGES.size()
                        + DiscClient.SHOTS.size()
                        + PrettyBlackHoleClient.EFFECTS.size()
                        + FinalExplosionClient.EFFECTS.size()
                        + DragonFistClient.EFFECTS.size()
                        + SuperGhostClient.EFFECTS.size()
                        + DeathBeamClient.EFFECTS.size()
                        + HellzoneGrenadeClient.EFFECTS.size()
                        + PrecisionClient.EFFECTS.size()
                        + StardustBreakerClient.EFFECTS.size()
                        + TimeSkipClient.EFFECTS.size()
                        + HakaiClient.EFFECTS.size()
                        + ArcaneClient.EFFECTS.size());
        fragments = 192;
    }

    static int active() {
        return active;
    }

    static int usedFragments() {
        return 192 - fragments;
    }

    /**
     * Returns false once 192 fragments have been granted since the last begin. For example, after
     * 5 grants usedFragments() is 5 and 187 remain.
     */
    static boolean fragment() {
        if (fragments <= 0) return false;
        fragments--;
        return true;
    }
}
