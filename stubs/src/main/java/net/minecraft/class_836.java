// Stand-in for the host's SkullBlockEntityRenderer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Draws mob heads, alone or on blocks. */
public class class_836 {
	/** The skin used for a player head when the profile's own skin is not known. */
	private static final class_2960 DEFAULT_PLAYER_SKIN = new class_2960("minecraft", "textures/entity/player/wide/steve.png");

	/** A head model for every kind of skull. */
	public static Map<class_2484.class_2485, class_5598> method_32160(EntityModelLoader modelLoader) { // getModels
		Map<class_2484.class_2485, class_5598> models = new HashMap<>();
		for (class_2484.class_2486 type : class_2484.class_2486.values()) models.put(type, new class_5598());
		return models;
	}

	/** The layer a head is drawn in: for a player head, the skin (the stand-in knows no profile skins). */
	public static class_1921 method_3578(class_2484.class_2485 type, com.mojang.authlib.GameProfile profile) { // getRenderLayer
		// Every skull type gets the player skin here; the host uses each mob head's own texture
		// and a known profile's skin.
		return class_1921.method_23580(DEFAULT_PLAYER_SKIN);
	}

	/** Draws a head standing in the middle of its block, turned by yaw (degrees). */
	public static void method_32161(class_2350 direction, float yaw, float animationProgress, class_4587 matrices, // renderSkull
			class_4597 vertexConsumers, int light, class_5598 model, class_1921 renderLayer) {
		matrices.method_22903();
		// The direction is ignored; the host moves wall heads toward the wall and up a quarter
		// block.
		matrices.method_46416(0.5F, 0.0F, 0.5F);
		matrices.method_22905(-1.0F, -1.0F, 1.0F);
		model.setHeadRotation(animationProgress, yaw, 0.0F);
		model.render(matrices, vertexConsumers.getBuffer(renderLayer), light, class_4608.field_21444, 1, 1, 1, 1);
		matrices.method_22909();
	}
}
