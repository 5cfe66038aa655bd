// Stand-in for the host's ClientPlayerEntity (Minecraft 1.20.1): the client's own player. Without entity tracking, it copies the server player's position, look, health, equipment and item use.
package net.minecraft;

public class class_746 extends class_742 {
	private final class_3222 server;

	public class_746(class_3222 server) {
		super(null, server.method_7334());
		this.server = server;
		sync();
	}

	public class_3222 server() { return server; }

	/** Takes the server player's state, as the host's tracker would send it. */
	public void sync() {
		method_5808(server.method_23317(), server.method_23318(), server.method_23321(), server.method_36454(), server.method_36455());
		method_18799(server.method_18798());
		method_6033(server.method_6032());
		for (class_1304 slot : class_1304.values()) method_5673(slot, server.method_6118(slot));
		if (!server.method_6115()) clearActiveItem();
		else if (!method_6115()) method_6019(class_1268.field_5808);
	}
}
