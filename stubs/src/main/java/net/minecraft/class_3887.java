// Stand-in for the host's FeatureRenderer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** An extra layer drawn over an entity's model (armor, held items, ...). */
public abstract class class_3887<T extends class_1297, M> {
	/**
	 * Subclasses need no context here; Minecraft's constructor takes a FeatureRendererContext.
	 */
	public abstract void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, T entity, // render
			float limbAngle, float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch);
}
