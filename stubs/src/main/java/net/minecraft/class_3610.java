// Stand-in for the host's FluidState (Minecraft 1.20.1): a fluid, or none.
package net.minecraft;

public class class_3610 {
	public static final class_3610 EMPTY = new class_3610(null, null);
	private final Fluid fluid;
	private final class_6862<Fluid> tag;

	class_3610(Fluid fluid, class_6862<Fluid> tag) { this.fluid = fluid; this.tag = tag; }

	/**
	 * Matches only the single tag this state was made with, unlike Minecraft, which checks every
	 * tag the fluid is in.
	 */
	public boolean method_15767(class_6862<Fluid> tag) { return tag.equals(this.tag); } // isIn
	public boolean method_15769() { return fluid == null; } // isEmpty
}
