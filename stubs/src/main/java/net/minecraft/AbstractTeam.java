// Stand-in for the host's AbstractTeam (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class AbstractTeam {
	private final boolean friendlyFire;

	public AbstractTeam(boolean friendlyFire) { this.friendlyFire = friendlyFire; }

	public boolean method_1205() { return friendlyFire; } // isFriendlyFireAllowed
}
