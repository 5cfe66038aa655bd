// Stand-in for the host's EntityRenderer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Draws one kind of entity. The stand-in renderer draws nothing. */
public abstract class class_897<T extends class_1297> {
	protected class_897() {}

	public abstract class_2960 method_3931(T entity); // getTexture

	public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {} // render
}
