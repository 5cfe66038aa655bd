// Stand-in for the host's BlockRenderManager (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Draws block models. The stand-in renderer draws nothing. */
public class BlockRenderManager {
	public void method_3353(class_2680 state, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {} // renderBlockAsEntity
}
