// Stand-in for the host's PlayerAbilities (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class PlayerAbilities {
	public boolean field_7478; // allowFlying
	public boolean field_7479; // flying
	public boolean field_7480; // invulnerable
}
