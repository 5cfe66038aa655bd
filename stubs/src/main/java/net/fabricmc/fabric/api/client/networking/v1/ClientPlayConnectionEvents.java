// Stand-in for Fabric API's ClientPlayConnectionEvents, for running this mod here.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.ClientPlayNetworkHandler;
import net.minecraft.class_310;

public final class ClientPlayConnectionEvents {
	public static final Event<Disconnect> DISCONNECT = new Event<>();

	public interface Disconnect { void onPlayDisconnect(ClientPlayNetworkHandler handler, class_310 client); }
}
