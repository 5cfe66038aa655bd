// Stand-in for Fabric API's WorldRenderEvents; the stand-in client draws no frames.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Fabric API also has AFTER_SETUP, BEFORE_ENTITIES and block outline events; this stub has five.
 */
public final class WorldRenderEvents {
	public static final Event<Start> START = new Event<>();
	public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>();
	public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = new Event<>();
	public static final Event<Last> LAST = new Event<>();
	public static final Event<End> END = new Event<>();

	public interface Start { void onStart(WorldRenderContext context); }
	public interface AfterEntities { void afterEntities(WorldRenderContext context); }
	public interface AfterTranslucent { void afterTranslucent(WorldRenderContext context); }
	public interface Last { void onLast(WorldRenderContext context); }
	public interface End { void onEnd(WorldRenderContext context); }
}
