// Stand-in for the game's launcher and its player: the start of this mod here (see the class comment and the README).
package host;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Reads fabric.mod.json, creates and calls the entrypoints it names (main, then client), starts the
 * stand-in server, joins a player on a flat floor with a mob ahead of him, and uses what the command
 * line names as a player would: {@code Start <item | key.<...> | /command> <ticks> [...]}. An item is
 * handed to him and used (held until it finishes or the ticks run out, then let go), a key binding is
 * held for the ticks and let go, a command is typed. A player who is dead after a step respawns, as
 * clicking Respawn does. Then it prints what changed.
 */
public final class Start {
	private static boolean initialized;
	public final MinecraftServer server;
	public final class_310 client = class_310.method_1551();
	public class_3222 player;
	public int respawns;
	public final class_1308 mob;

	/** Calls the entrypoints once per process, as the loader does. */
	public static synchronized void initialize() {
		if (initialized) return;
		initialized = true;
		try (var reader = new InputStreamReader(Start.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
			JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
			for (JsonElement name : entrypoints.getAsJsonArray("main")) ((ModInitializer) create(name)).onInitialize();
			for (JsonElement name : entrypoints.getAsJsonArray("client")) ((ClientModInitializer) create(name)).onInitializeClient();
		} catch (Exception e) {
			throw new IllegalStateException("Could not start the mod", e);
		}
		class_310.method_1551().start();
	}

	private static Object create(JsonElement name) throws ReflectiveOperationException {
		return Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
	}

	/** A new server with a flat floor, a player on it and a zombie eight blocks ahead of him. */
	public Start() {
		initialize();
		server = new MinecraftServer(FabricLoader.getInstance().getGameDir().resolve("world"));
		class_3218 world = server.method_30002();
		for (int x = -24; x <= 24; x++)
			for (int z = -24; z <= 24; z++) {
				for (int y = -4; y < 0; y++) world.method_8652(new class_2338(x, y, z), class_2246.field_10340.method_9564(), 3);
				world.method_8652(new class_2338(x, 0, z), class_2246.field_10219.method_9564(), 3);
			}
		world.setSpawnPos(new class_2338(0, 1, 0));
		world.blockChanges = 0;
		server.start();
		player = server.join(new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player"), joined -> client.connect(server, joined));
		mob = class_1299.ZOMBIE.method_5883(world);
		mob.method_5808(0.5, 1, 8.5, 180, 0);
		world.method_8649(mob);
	}

	/** One game tick: the server, then the client. */
	public void tick() { server.tick(); client.tick(); }

	public void tick(int ticks) { for (int i = 0; i < ticks; i++) tick(); }

	/** Hands the player the item and uses it with the main hand, as the game does on a right click. */
	public void use(class_1792 item) {
		if (!player.method_6047().method_31574(item)) player.setStackInHand(class_1268.field_5808, new class_1799(item));
		// Calls the item's use directly, skipping the cooldown check that the game makes first on
		// a right click, so an item on cooldown is still used here.
		var result = item.method_7836(player.method_37908(), player, class_1268.field_5808);
		if (result.value() != player.method_6047()) player.setStackInHand(class_1268.field_5808, result.value());
	}

	/** Uses the item, holds it for the ticks (or until its use ends), then lets go. */
	public void hold(class_1792 item, int ticks) {
		use(item);
		for (int i = 0; i < ticks; i++) tick();
		if (player.method_6115()) player.method_6075();
	}

	/** The dead player respawns as a new player, as clicking Respawn does. */
	public void respawn() { player = server.method_3760().respawnPlayer(player); respawns++; }

	/** Presses a key binding down, as the host's keyboard would. */
	public void press(String translationKey) { binding(translationKey).press(); }

	/** Lets go of a key binding. */
	public void release(String translationKey) { binding(translationKey).release(); }

	private static class_304 binding(String translationKey) {
		for (class_304 binding : class_304.all()) if (binding.getTranslationKey().equals(translationKey)) return binding;
		throw new IllegalArgumentException("No key binding " + translationKey);
	}

	/** Types a command line, as the chat does. */
	public int command(String line) {
		try { return server.command(player, line); } catch (Exception e) { throw new IllegalStateException(e); }
	}

	public static class_1792 item(String name) {
		class_2960 id = class_2960.method_12829(name.contains(":") ? name : "bigbang100x:" + name);
		class_1792 item = id == null ? null : class_7923.field_41178.method_10223(id);
		if (item == null) throw new IllegalArgumentException("No item " + name);
		return item;
	}

	/** Stops the client and the server, as quitting does. */
	public void stop() { client.disconnect(); server.stop(); }

	public static void main(String[] args) {
		if (args.length < 2 || args.length % 2 != 0) {
			System.out.println("usage: Start <item | key.bigbang100x.<name> | /command> <ticks> [...]");
			return;
		}
		Start start = new Start();
		Map<class_1297, Float> health = new LinkedHashMap<>();
		for (class_3218 world : start.server.getWorlds()) for (class_1297 e : world.entities()) if (e instanceof class_1309 l && e != start.player) health.put(e, l.method_6032());
		for (int i = 0; i < args.length; i += 2) {
			String what = args[i];
			int ticks = Integer.parseInt(args[i + 1]);
			if (what.startsWith("/")) { System.out.println("> " + what + " -> " + start.command(what)); start.tick(ticks); }
			else if (what.startsWith("key.")) {
				// A key is held for its ticks at the game's pace of 20 ticks a second, then let go.
				start.press(what);
				for (int t = 0; t < ticks; t++) { start.tick(); try { Thread.sleep(50); } catch (InterruptedException e) { return; } }
				start.release(what);
			}
			else start.hold(item(what), ticks);
			if (start.player.isDead()) start.respawn();
		}
		report(start, health);
		start.stop();
	}

	private static void report(Start start, Map<class_1297, Float> health) {
		for (class_3218 world : start.server.getWorlds())
			if (world.blockChanges > 0) System.out.println("blocks changed in " + world.method_27983().method_29177() + ": " + world.blockChanges);
		int floor = 0;
		class_3218 overworld = start.server.method_30002();
		for (int x = -24; x <= 24; x++) for (int z = -24; z <= 24; z++) for (int y = -4; y <= 0; y++) if (overworld.method_8320(new class_2338(x, y, z)).method_26215()) floor++;
		System.out.println("floor blocks broken: " + floor);
		health.forEach((e, before) -> {
			float after = ((class_1309) e).method_6032();
			String where = e.method_37908().method_27983().method_29177().toString();
			System.out.println(e.method_5864() + " #" + e.method_5628() + ": health " + before + " -> " + after
					+ (e.method_31481() ? ", removed (" + e.method_35049() + ")" : "") + ", in " + where + " at " + e.method_24515());
		});
		if (start.respawns > 0) System.out.println("player died and respawned: " + start.respawns + " time(s)");
		System.out.println("player: health " + start.player.method_6032() + ", in " + start.player.method_37908().method_27983().method_29177() + " at " + start.player.method_24515());
		for (String message : start.player.messages) System.out.println("message to player: " + message);
		Map<String, Integer> packets = new TreeMap<>();
		for (class_2960 channel : start.client.received) packets.merge(channel.toString(), 1, Integer::sum);
		packets.forEach((channel, count) -> System.out.println("client received " + channel + " x" + count));
		System.out.println("client world: " + (start.client.field_1687 == null ? "none" : start.client.field_1687.method_27983().method_29177()));
	}
}
