// Stand-in for the host's ItemRenderer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Draws item stacks in hands, in the GUI and in the world. The stand-in renderer draws nothing. */
public class class_918 {
	/**
	 * Empty here, where the game draws the stack's model.
	 */
	public void method_23179(class_1799 stack, class_811 renderMode, boolean leftHanded, class_4587 matrices, // renderItem
			class_4597 vertexConsumers, int light, int overlay, class_1087 model) {}
}
