// Stand-in for the host's Fluid (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public class Fluid {
	private final int tickRate;

	public Fluid(int tickRate) { this.tickRate = tickRate; }

	public int method_15789(class_1937 world) { return tickRate; } // getTickRate
}
