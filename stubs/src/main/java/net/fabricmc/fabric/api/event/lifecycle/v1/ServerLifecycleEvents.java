// Stand-in for Fabric API's ServerLifecycleEvents, for running this mod here.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Unlike Fabric API, there is no SERVER_STARTED or reload event.
 */
public final class ServerLifecycleEvents {
	public static final Event<ServerStarting> SERVER_STARTING = new Event<>();
	public static final Event<ServerStopping> SERVER_STOPPING = new Event<>();
	public static final Event<ServerStopped> SERVER_STOPPED = new Event<>();

	public interface ServerStarting { void onServerStarting(MinecraftServer server); }
	public interface ServerStopping { void onServerStopping(MinecraftServer server); }
	public interface ServerStopped { void onServerStopped(MinecraftServer server); }
}
