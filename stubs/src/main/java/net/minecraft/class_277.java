// Stand-in for the host's GlBlendState (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** A blend setting to switch to; the stand-in renderer has no GL state to change. */
public class class_277 {
	public class_277() {}

	public void method_1244() {} // enable
}
