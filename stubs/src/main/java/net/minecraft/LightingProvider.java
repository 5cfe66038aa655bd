// Stand-in for the host's LightingProvider (Minecraft 1.20.1): the stand-in has no light to update.
package net.minecraft;

public class LightingProvider {
	public int method_15516() { return 0; } // doLightUpdates
}
