// Stand-in for the host's DynamicRegistryManager (Minecraft 1.20.1): the damage types, built in and read from data/<namespace>/damage_type/*.json on the class path, as the host reads data packs.
package net.minecraft;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class DynamicRegistryManager {
	private final class_2378<class_8110> damageTypes = new SimpleRegistry<>(class_7924.field_42534);

	public DynamicRegistryManager() {
		// Built-ins take their path as message id and no exhaustion; Minecraft's player_attack has
		// message id player and exhaustion 0.1.
		for (String builtin : new String[] {"magic", "indirect_magic", "player_attack", "out_of_world", "generic"})
			damageTypes.add(new class_2960("minecraft", builtin), new class_8110(builtin, 0.0F));
		// A file reusing a built-in's id throws as a duplicate; a data pack may replace it.
		dataFiles("damage_type").forEach((id, json) -> damageTypes.add(id, new class_8110(json.get("message_id").getAsString(), json.get("exhaustion").getAsFloat())));
	}

	@SuppressWarnings("unchecked")
	public <T> class_2378<T> method_30530(class_5321<? extends class_2378<? extends T>> key) { // get
		if (key.equals(class_7924.field_42534)) return (class_2378<T>) damageTypes;
		throw new IllegalStateException("Missing registry: " + key);
	}

	/** Every data/<namespace>/<folder>/<name>.json on the class path, by id namespace:name. */
	public static Map<class_2960, JsonObject> dataFiles(String folder) {
		Map<class_2960, JsonObject> out = new LinkedHashMap<>();
		try {
			for (URL root : Collections.list(DynamicRegistryManager.class.getClassLoader().getResources("data"))) {
				if (!root.getProtocol().equals("file")) continue;
				try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
					for (Path ns : namespaces.toList()) {
						Path dir = ns.resolve(folder);
						if (!Files.isDirectory(dir)) continue;
						try (Stream<Path> files = Files.list(dir)) {
							for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
								String name = file.getFileName().toString();
								try (Reader reader = Files.newBufferedReader(file)) {
									out.put(new class_2960(ns.getFileName().toString(), name.substring(0, name.length() - 5)), JsonParser.parseReader(reader).getAsJsonObject());
								}
							}
						}
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException("Unreadable data files in " + folder, e);
		}
		return out;
	}
}
