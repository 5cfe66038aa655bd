// Stand-in for the host's SkullBlock (Minecraft 1.20.1): only its skull types are used here.
package net.minecraft;

public class class_2484 {
	public interface class_2485 {} // SkullType

	/**
	 * Only PLAYER exists here; the host's Type enum also lists the mob skulls.
	 */
	public enum class_2486 implements class_2485 { field_11510 } // Type.PLAYER
}
