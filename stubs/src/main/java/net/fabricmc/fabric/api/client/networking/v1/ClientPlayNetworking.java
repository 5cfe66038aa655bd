// Stand-in for Fabric API's ClientPlayNetworking: receivers of the stand-in client, reached by the server's packets in the same process; packets sent here reach the server's receivers.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ClientPlayNetworkHandler;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public final class ClientPlayNetworking {
	private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new HashMap<>();

	public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
		return RECEIVERS.putIfAbsent(channel, handler) == null;
	}

	public static boolean canSend(class_2960 channel) {
		// Ignores the channel and is true whenever connected; Fabric's also checks that the server
		// has declared a receiver for it.
		return class_310.method_1551().connection() != null;
	}

	public static void send(class_2960 channel, class_2540 buf) {
		var connection = class_310.method_1551().connection();
		// Dropped silently when not connected; Fabric's throws IllegalStateException instead.
		if (connection != null) ServerPlayNetworking.receive(connection.server(), connection.player(), channel, buf);
	}

	/** The host's side: whether the client has a receiver on this channel. */
	public static boolean receives(class_2960 channel) { return RECEIVERS.containsKey(channel); }

	/** The host's side: a packet arriving from the server, read from its own copy of the bytes. */
	public static void deliver(class_2960 channel, class_2540 sent) {
		class_310 client = class_310.method_1551();
		client.received(channel);
		PlayChannelHandler handler = RECEIVERS.get(channel);
		if (handler == null) return;
		class_2540 buf = new class_2540();
		buf.writeBytes(sent, sent.readerIndex(), sent.readableBytes());
		handler.receive(client, client.networkHandler(), buf, (c, b) -> send(c, b));
	}

	public interface PlayChannelHandler {
		void receive(class_310 client, ClientPlayNetworkHandler handler, class_2540 buf, PacketSender responseSender);
	}
}
