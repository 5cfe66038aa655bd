// Stand-in for Fabric API's ServerPlayNetworking: packets to the client's player go to the client receivers registered in the same process; packets from the client reach the receivers registered here.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
	private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new HashMap<>();

	public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
		return RECEIVERS.putIfAbsent(channel, handler) == null;
	}

	public static boolean canSend(class_3222 player, class_2960 channel) {
		// Checks the receivers of the one client in this process; Fabric checks the channels this
		// player's client announced.
		return player.field_13987 != null && ClientPlayNetworking.receives(channel);
	}

	/** Reaches the client only when it is this player's: the stand-in has one client. */
	public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
		var connection = class_310.method_1551().connection();
		if (connection != null && connection.player() == player) ClientPlayNetworking.deliver(channel, buf);
	}

	/** The host's side: a packet that the client sent to the server. */
	public static void receive(MinecraftServer server, class_3222 player, class_2960 channel, class_2540 buf) {
		PlayChannelHandler handler = RECEIVERS.get(channel);
		if (handler != null) handler.receive(server, player, player.field_13987, buf, (c, b) -> send(player, c, b));
	}

	public interface PlayChannelHandler {
		void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
	}
}
