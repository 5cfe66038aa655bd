// Stand-in for Fabric API's WorldRenderContext; the stand-in client draws no frames.
package net.fabricmc.fabric.api.client.rendering.v1;

import org.joml.Matrix4f;

import net.minecraft.class_4184;
import net.minecraft.class_4587;

public interface WorldRenderContext {
	class_4587 matrixStack();
	float tickDelta();
	class_4184 camera();
	Matrix4f projectionMatrix();
}
