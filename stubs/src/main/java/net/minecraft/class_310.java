// Stand-in for the host's MinecraftClient (Minecraft 1.20.1): the client of this process. It joins the stand-in server's player, takes the packets sent to him, runs its execute queue and END_CLIENT_TICK each tick, and draws no frames.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

public class class_310 implements Executor {
	private static class_310 instance;
	public class_638 field_1687; // world
	public final GameOptions field_1690 = new GameOptions(); // options
	/**
	 * Fixed false here; Minecraft sets it from the operating system it runs on.
	 */
	public static final boolean field_1703 = false; // IS_SYSTEM_MAC
	public class_746 field_1724; // player
	public boolean field_1743; // skipGameRender
	public class_437 field_1755; // currentScreen
	public final TextRenderer field_1772 = new TextRenderer(); // textRenderer
	public final class_757 field_1773 = new class_757(); // gameRenderer
	private final class_1144 soundManager = new class_1144();
	private final Window window = new Window();
	private final class_276 framebuffer = new class_6367(854, 480, true, false);
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	private final ClientPlayNetworkHandler networkHandler = new ClientPlayNetworkHandler();
	private Connection connection;
	/** The channels of the packets that reached this client since it joined, in order. */
	public final List<class_2960> received = new ArrayList<>();

	/** The stand-in's link to the server: which server, and which of its players this client is. */
	public record Connection(MinecraftServer server, class_3222 player) {}

	public static class_310 method_1551() { if (instance == null) instance = new class_310(); return instance; } // getInstance

	/** The host's side: the client has started. */
	public void start() { ClientLifecycleEvents.CLIENT_STARTED.fire(c -> c.onClientStarted(this)); }

	/** The host's side: the client joins as this server player, in the world he is in. */
	public void connect(MinecraftServer server, class_3222 player) {
		connection = new Connection(server, player);
		received.clear();
		follow(player);
	}

	/** The host's side: the client plays as this server player (on joining, or after he respawned), in his world. */
	public void follow(class_3222 player) {
		connection = new Connection(connection.server(), player);
		field_1724 = new class_746(player);
		field_1687 = new class_638(player.method_51469(), field_1724);
	}

	/** The host's side: the client leaves its world, after handling what arrived before it left. */
	public void disconnect() {
		Runnable task;
		while ((task = tasks.poll()) != null) task.run();
		ClientPlayConnectionEvents.DISCONNECT.fire(c -> c.onPlayDisconnect(networkHandler, this));
		connection = null; field_1687 = null; field_1724 = null;
	}

	public Connection connection() { return connection; }
	public ClientPlayNetworkHandler networkHandler() { return networkHandler; }
	public void received(class_2960 channel) { received.add(channel); }

	/** One client tick: the world follows the player's dimension, queued tasks run, then END_CLIENT_TICK. */
	public void tick() {
		if (connection != null) {
			class_3218 serverWorld = connection.player().method_51469();
			if (field_1687 == null || field_1687.mirrors() != serverWorld) field_1687 = new class_638(serverWorld, field_1724);
			field_1724.sync();
		}
		Runnable task;
		while ((task = tasks.poll()) != null) task.run();
		ClientTickEvents.END_CLIENT_TICK.fire(c -> c.onEndTick(this));
		soundManager.tick();
	}

	/**
	 * Always queues the task until the next tick or disconnect, while Minecraft's client runs it
	 * at once when called on its own thread.
	 */
	@Override public void execute(Runnable task) { tasks.add(task); }
	public class_3300 method_1478() { return class_3300.CLASS_PATH; } // getResourceManager
	public class_1144 method_1483() { return soundManager; } // getSoundManager
	/**
	 * Always 1 here; Minecraft returns the part of the current tick that has passed at this frame.
	 */
	public float method_1488() { return 1.0F; } // getTickDelta
	public boolean method_1493() { return false; } // isPaused
	public class_276 method_1522() { return framebuffer; } // getFramebuffer
	/**
	 * A new object on each call, unlike Minecraft, which returns the same one every time; the
	 * other getters below that build new objects differ in the same way.
	 */
	public TextureManager method_1531() { return new TextureManager(); } // getTextureManager
	public BlockRenderManager method_1541() { return new BlockRenderManager(); } // getBlockRenderManager
	public class_898 method_1561() { return new class_898(); } // getEntityRenderDispatcher
	public class_437 method_18506() { return null; } // getOverlay
	public Window method_22683() { return window; } // getWindow
	public BufferBuilderStorage method_22940() { return new BufferBuilderStorage(); } // getBufferBuilders
	public EntityModelLoader method_31974() { return new EntityModelLoader(); } // getEntityModelLoader
}
