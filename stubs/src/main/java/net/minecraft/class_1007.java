// Stand-in for the host's PlayerEntityRenderer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Draws players with the player model and their skin. */
public class class_1007 extends class_922<class_742, class_591<class_742>> {
	public class_1007() { super(new class_591<>()); }

	@Override public class_2960 method_3931(class_742 player) { return player.method_3117(); } // getTexture
}
