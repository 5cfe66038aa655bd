// Stand-in for the host's ParticleTypes (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public final class class_2398 {
	public static final ParticleEffect field_11207 = new ParticleEffect() {}; // END_ROD
}
