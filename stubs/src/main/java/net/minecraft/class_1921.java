// Stand-in for the host's RenderLayer (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** A kind of geometry: its vertex format and draw mode, and the state set up around drawing it. */
public class class_1921 {
	private static final Map<class_2960, class_1921> ENTITY_TRANSLUCENT = new HashMap<>();

	private final String name;
	private final class_293 vertexFormat;
	private final class_293.class_5596 drawMode;
	private final Runnable startAction;
	private final Runnable endAction;

	public class_1921(String name, class_293 vertexFormat, class_293.class_5596 drawMode, int expectedBufferSize,
			boolean hasCrumbling, boolean translucent, Runnable startAction, Runnable endAction) {
		this.name = name;
		this.vertexFormat = vertexFormat;
		this.drawMode = drawMode;
		this.startAction = startAction;
		this.endAction = endAction;
	}

	public class_293 method_23031() { return vertexFormat; } // getVertexFormat
	public class_293.class_5596 method_23033() { return drawMode; } // getDrawMode
	/** Sets up the state this layer draws with. */
	public void startDrawing() { startAction.run(); }
	/** Puts back the state changed by startDrawing. */
	public void endDrawing() { endAction.run(); }

	/** Entity geometry with see-through parts, one layer per texture. */
	public static class_1921 method_23580(class_2960 texture) { // getEntityTranslucent
		// Only the texture is bound and nothing is put back afterwards; Minecraft's layer also
		// sets the shader, blending, lightmap and overlay and undoes them in endDrawing.
		return ENTITY_TRANSLUCENT.computeIfAbsent(texture, t -> new class_1921("entity_translucent", class_290.field_1580,
				class_293.class_5596.field_27382, 256, true, true,
				() -> com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, t), () -> {}));
	}

	@Override public String toString() { return "RenderLayer[" + name + ":" + vertexFormat + "]"; }
}
