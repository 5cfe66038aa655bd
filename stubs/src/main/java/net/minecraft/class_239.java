// Stand-in for the host's HitResult (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public abstract class class_239 {
	protected final class_243 pos;

	protected class_239(class_243 pos) { this.pos = pos; }

	public abstract class_240 method_17783(); // getType
	public class_243 method_17784() { return pos; } // getPos

	/**
	 * Only MISS and BLOCK exist here; the host's type also has ENTITY.
	 */
	public enum class_240 { field_1333, field_1332 } // MISS, BLOCK
}
