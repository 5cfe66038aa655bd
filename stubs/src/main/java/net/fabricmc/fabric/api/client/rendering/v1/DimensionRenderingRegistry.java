// Stand-in for Fabric API's DimensionRenderingRegistry; the stand-in client draws no frames, so a sky is kept, never drawn.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

public final class DimensionRenderingRegistry {
	private static final Map<class_5321<class_1937>, SkyRenderer> SKIES = new HashMap<>();

	public static void registerSkyRenderer(class_5321<class_1937> key, SkyRenderer renderer) { SKIES.put(key, renderer); }

	@FunctionalInterface
	public interface SkyRenderer { void render(WorldRenderContext context); }
}
