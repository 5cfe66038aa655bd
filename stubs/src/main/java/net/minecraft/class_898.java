// Stand-in for the host's EntityRenderDispatcher (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Picks the renderer for each entity and draws it at its place relative to the camera. */
public class class_898 {
	private final class_1007 playerRenderer = new class_1007();
	private final class_922<class_1309, class_572<class_1309>> livingRenderer = new class_922<>(new class_572<>()) {
		@Override public class_2960 method_3931(class_1309 entity) { return textureOf(entity); }
	};
	private final class_897<class_1297> entityRenderer = new class_897<>() {
		@Override public class_2960 method_3931(class_1297 entity) { return textureOf(entity); }
	};

	/** Players get the player renderer, other living entities a biped one, the rest a plain one. */
	@SuppressWarnings("unchecked")
	public <T extends class_1297> class_897<? super T> method_3953(T entity) { // getRenderer
		// The host picks renderers by entity type, and for players by skin model; here only the
		// Java class decides.
		if (entity instanceof class_742) return (class_897<? super T>) (class_897<?>) playerRenderer;
		if (entity instanceof class_1309) return (class_897<? super T>) (class_897<?>) livingRenderer;
		return entityRenderer;
	}

	public <E extends class_1297> void method_3954(E entity, double x, double y, double z, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) { // render
		render(entity, x, y, z, yaw, tickDelta, matrices, vertexConsumers, light);
	}

	/** Draws the entity with its origin moved to (x, y, z), the entity's offset from the camera. */
	public <E extends class_1297> void render(E entity, double x, double y, double z, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
		// Unlike the host, this adds no renderer position offset, no shadow, fire or hitbox, and
		// no crash report around a failing renderer.
		class_897<? super E> renderer = method_3953(entity);
		matrices.method_22903();
		matrices.method_22904(x, y, z);
		renderer.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
		matrices.method_22909();
	}

	/** An entity type's texture, by the host's convention: textures/entity/<type id path>.png. */
	private static class_2960 textureOf(class_1297 entity) {
		class_2960 type = class_7923.field_41177.method_10221(entity.method_5864());
		return type == null ? new class_2960("minecraft", "textures/entity/unknown.png")
				: new class_2960(type.method_12836(), "textures/entity/" + type.method_12832() + ".png");
	}
}
