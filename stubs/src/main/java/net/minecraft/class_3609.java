// Stand-in for the host's FlowableFluid (Minecraft 1.20.1). Fluids do not spread in the stand-in: its scheduled tick and flow change nothing.
package net.minecraft;

public class class_3609 extends Fluid {
	private final class_3610 still;

	public class_3609(int tickRate, class_6862<Fluid> tag) { super(tickRate); still = new class_3610(this, tag); }

	/** The host's getStill(false): this fluid's source state. */
	public class_3610 method_15785() { return still; }
	public void onScheduledTick(class_1937 world, class_2338 pos, class_3610 state) {}
	protected void flow(class_1936 world, class_2338 pos, class_2680 state, class_2350 direction, class_3610 fluidState) {}
}
