// Stand-in for the host's EntityAttribute (Minecraft 1.20.1): a named value with a default.
package net.minecraft;

public class class_1320 {
	private final double fallback;

	public class_1320(double fallback) { this.fallback = fallback; }

	public double getDefaultValue() { return fallback; }
}
