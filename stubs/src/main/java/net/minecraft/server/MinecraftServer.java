// Stand-in for the host's MinecraftServer (Minecraft 1.20.1): its worlds by key (the overworld and one for each data/*/dimension/*.json file), its players, the tick, the lifecycle and connection events, and commands typed by a player.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.DynamicRegistryManager;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

public class MinecraftServer implements Executor {
	public static final class_5321<class_1937> OVERWORLD = class_5321.method_29179(class_7924.field_41223, new class_2960("minecraft", "overworld"));
	private final Path worldDirectory;
	private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
	private final class_3324 playerManager = new class_3324(this);
	private final CommandDispatcher<class_2168> commands = new CommandDispatcher<>();
	private final Queue<Runnable> tasks = new ArrayDeque<>();
	private int ticks;
	private Thread thread;

	public MinecraftServer(Path worldDirectory) {
		this.worldDirectory = worldDirectory;
		addWorld(OVERWORLD);
		for (class_2960 id : DynamicRegistryManager.dataFiles("dimension").keySet()) addWorld(class_5321.method_29179(class_7924.field_41223, id));
	}

	private void addWorld(class_5321<class_1937> key) {
		worlds.put(key, new class_3218(this, key, worldDirectory.resolve(key == OVERWORLD ? "data" : "dimensions/" + key.method_29177().method_12836() + "/" + key.method_29177().method_12832() + "/data")));
	}

	/** Starts the server on the calling thread: commands are registered and SERVER_STARTING fires. */
	public void start() {
		thread = Thread.currentThread();
		// Registry access and environment arrive as null here, where Fabric passes real ones.
		CommandRegistrationCallback.EVENT.fire(c -> c.register(commands, null, null));
		ServerLifecycleEvents.SERVER_STARTING.fire(c -> c.onServerStarting(this));
	}

	/** One tick: START_SERVER_TICK, queued tasks, each world with its entities (the players' item use among them), then END_SERVER_TICK. */
	public void tick() {
		ticks++;
		ServerTickEvents.START_SERVER_TICK.fire(c -> c.onStartTick(this));
		Runnable task;
		while ((task = tasks.poll()) != null) task.run();
		for (class_3218 world : List.copyOf(worlds.values())) world.tick();
		ServerTickEvents.END_SERVER_TICK.fire(c -> c.onEndTick(this));
	}

	/** A player joins in the overworld at its spawn point, his client being elsewhere. */
	public class_3222 join(GameProfile profile) { return join(profile, player -> {}); }

	/** A player joins: his client connects to him, then JOIN fires, so what is sent then reaches it. */
	public class_3222 join(GameProfile profile, Consumer<class_3222> connect) {
		class_3222 player = playerManager.spawn(profile);
		player.field_13987 = new class_3244(player);
		connect.accept(player);
		ServerPlayConnectionEvents.JOIN.fire(c -> c.onPlayReady(player.field_13987, (channel, buf) -> ServerPlayNetworking.send(player, channel, buf), this));
		return player;
	}

	/** A player leaves: DISCONNECT fires, then the player list lets him go. */
	public void disconnect(class_3222 player) {
		ServerPlayConnectionEvents.DISCONNECT.fire(c -> c.onPlayDisconnect(player.field_13987, this));
		playerManager.remove(player);
	}

	/** Runs a line typed by a player, as the chat does. */
	public int command(class_3222 player, String line) throws CommandSyntaxException {
		// Syntax errors reach the caller here, where the game's chat reports them to the player.
		return commands.execute(line, new class_2168(player));
	}

	/** Stops the server: SERVER_STOPPING fires, players leave, the worlds save, SERVER_STOPPED fires. */
	public void stop() {
		ServerLifecycleEvents.SERVER_STOPPING.fire(c -> c.onServerStopping(this));
		for (class_3222 player : List.copyOf(playerManager.method_14571())) disconnect(player);
		playerManager.method_14617();
		for (class_3218 world : worlds.values()) world.method_14176(null, true, false);
		ServerLifecycleEvents.SERVER_STOPPED.fire(c -> c.onServerStopped(this));
	}

	/**
	 * Always queued for the next tick here; the game runs a task at once when called on the server
	 * thread outside other tasks.
	 */
	@Override public void execute(Runnable task) { tasks.add(task); }
	/**
	 * Before start() any thread counts as the server's here, and after it only the thread that
	 * called start().
	 */
	public boolean method_18854() { return thread == null || thread == Thread.currentThread(); } // isOnThread
	public class_3324 method_3760() { return playerManager; } // getPlayerManager
	public int method_3780() { return ticks; } // getTicks
	public boolean method_3785(class_3218 world, class_2338 pos, class_1657 player) { return false; } // isSpawnProtected
	public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); } // getWorld
	public Iterable<class_3218> getWorlds() { return worlds.values(); }
	/**
	 * Always true here, where the game's server reads its PvP setting.
	 */
	public boolean method_3852() { return true; } // isPvpEnabled
	public Path method_27050(class_5218 path) { return worldDirectory.resolve(path.getRelativePath()).normalize(); } // getSavePath
	public class_3218 method_30002() { return worlds.get(OVERWORLD); } // getOverworld
}
