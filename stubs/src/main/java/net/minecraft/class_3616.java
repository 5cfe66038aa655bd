// Stand-in for the host's LavaFluid (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class class_3616 extends class_3609 {
	/**
	 * A fixed rate of 30, while Minecraft's lava uses 10 in ultrawarm worlds.
	 */
	public class_3616() { super(30, class_6862.method_40092(class_5321.ofRegistry(new class_2960("minecraft", "fluid")), new class_2960("minecraft", "lava"))); }
}
