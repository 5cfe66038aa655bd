// Stand-in for the host's LivingEntityRenderer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a living entity: turns to its body yaw, poses the model, draws it in its render layer,
 * then its feature layers. The stand-in renderer's models draw nothing.
 */
public abstract class class_922<T extends class_1309, M extends class_572<T>> extends class_897<T> {
	protected M model;
	protected final List<class_3887<T, M>> features = new ArrayList<>();

	protected class_922(M model) { this.model = model; }

	public M method_4038() { return model; } // getModel

	@Override public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) { // render
		render(entity, yaw, tickDelta, matrices, vertexConsumers, light);
	}

	public void render(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
		matrices.method_22903();
		float bodyYaw = entity.field_6220 + (entity.field_6283 - entity.field_6220) * tickDelta;
		float headYaw = entity.field_6259 + (entity.field_6241 - entity.field_6259) * tickDelta - bodyYaw;
		float headPitch = entity.method_36455();
		float animationProgress = entity.field_6012 + tickDelta;
		float limbDistance = entity.field_42108 == null ? 0 : Math.min(1.0F, entity.field_42108.getSpeed());
		// The stand-in's limb animator keeps only a speed, so the swing's phase follows the entity's age.
		float limbAngle = animationProgress;
		matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - bodyYaw));
		// Models are authored in pixels with y pointing down: flip them and stand them on the ground.
		matrices.method_22905(-1.0F, -1.0F, 1.0F);
		matrices.method_46416(0.0F, -1.501F, 0.0F);
		model.method_17087(entity, limbAngle, limbDistance, animationProgress, headYaw, headPitch);
		boolean showBody = !entity.isInvisible();
		class_1921 layer = getRenderLayer(entity, showBody, false, false);
		// The overlay is fixed at the default here, where the game tints a hurt or dying entity
		// red.
		if (layer != null) model.method_2828(matrices, vertexConsumers.getBuffer(layer), light, class_4608.field_21444, 1, 1, 1, 1);
		for (class_3887<T, M> feature : features)
			feature.method_4199(matrices, vertexConsumers, light, entity, limbAngle, limbDistance, tickDelta, animationProgress, headYaw, headPitch);
		matrices.method_22909();
		super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
	}

	/** The entity's texture in a see-through entity layer, or null when the body is not drawn. */
	protected class_1921 getRenderLayer(T entity, boolean showBody, boolean translucent, boolean showOutline) {
		// Always the translucent entity layer here; the game uses the model's own layer for a
		// shown body and an outline layer for an outline alone.
		return showBody || translucent ? class_1921.method_23580(method_3931(entity)) : null;
	}
}
