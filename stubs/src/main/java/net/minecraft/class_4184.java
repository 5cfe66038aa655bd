// Stand-in for the host's Camera (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Where the view is: a position. */
public class class_4184 {
	/**
	 * Always the origin here; the host's camera follows its focused entity.
	 */
	private class_243 field_18712 = new class_243(0, 0, 0); // pos

	public class_243 method_19326() { return field_18712; } // getPos
}
