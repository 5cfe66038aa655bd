// Stand-in for the host's BakedModel (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** An item's or block's model, ready to draw. */
public interface class_1087 {
	/** True when the model is drawn by code (a built-in renderer) rather than from quads. */
	boolean method_4713(); // isBuiltin
}
