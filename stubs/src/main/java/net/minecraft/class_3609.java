// Stand-in for the host's FlowableFluid (Minecraft 1.20.1). Fluids do not spread in the stand-in.
package net.minecraft;

public class class_3609 extends Fluid {
	private final class_3610 still;

	public class_3609(int tickRate, class_6862<Fluid> tag) { super(tickRate); still = new class_3610(this, tag); }

	/** The host's getStill(false): this fluid's source state. */
	public class_3610 method_15785() { return still; }
}
