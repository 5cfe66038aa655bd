/*
 * Boolean gates for client rendering: two choose the submission path depending on whether the GUI
 * is hidden, one enables a development review mode by age, and one requires full opacity together
 * with its other flags.
 */
package dev.bigbang;

/** Client render predicates. */
public final class SupernovaOrbitalRenderGate {
    private SupernovaOrbitalRenderGate() {}

    public static boolean submission(boolean hideGui, boolean screenOpen, boolean debugOverlay,
            boolean viewportComplete, boolean windowMinimized) {
        // submission and hiddenHudSubmission require opposite values of hideGui, so at most one of
        // them holds for the same flags.
        return !hideGui && !screenOpen && !debugOverlay && viewportComplete && !windowMinimized;
    }

    public static boolean hiddenHudSubmission(boolean levelRenderStage, boolean hideGui,
            boolean screenOpen, boolean debugOverlay, boolean viewportComplete,
            boolean windowMinimized) {
        return levelRenderStage && hideGui && !screenOpen && !debugOverlay
                && viewportComplete && !windowMinimized;
    }

    /** Development review of an owned body, either always or only inside the review window. */
    public static boolean unavailable(boolean developmentMode, boolean review,
            boolean ownedBody, String mode, double age) {
        // && binds tighter than ||, so "always" passes at any finite non-negative age while
        // "window" needs age in [330, 430); mode is read only after the earlier checks pass.
        return developmentMode && review && ownedBody
                && Double.isFinite(age) && age >= 0.0
                && (mode.equals("always") || mode.equals("window")
                && age >= 330.0
                && age < 430.0);
    }

    /** True once every condition holds and the opacity is effectively full. */
    public static boolean hidden(boolean ownedBody, boolean matchingWorld,
            boolean cinematic, boolean orbital,
            boolean shaderReady, boolean persistentRealm, double opacity) {
        // Opacity must be finite and at least 0.99999, which tolerates rounding just below 1;
        // persistentRealm being true alone is enough to make this false.
        return ownedBody && matchingWorld && cinematic
                && orbital && shaderReady && !persistentRealm
                && Double.isFinite(opacity)
                && opacity >= 0.99999;
    }
}
