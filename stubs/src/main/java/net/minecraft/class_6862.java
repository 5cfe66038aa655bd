// Stand-in for the host's TagKey (Minecraft 1.20.1). A block tag's members are read from data/<namespace>/tags/blocks/<path>.json on the class path, as the host reads data packs.
package net.minecraft;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public record class_6862<T>(class_5321<? extends class_2378<T>> registry, class_2960 id) {
	public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) { return new class_6862<>(registry, id); } // of

	/** The ids of the tag's values, nested tags included; an absent file is an empty tag. */
	public Set<class_2960> values() {
		Set<class_2960> out = new HashSet<>();
		// Adds "s" for every registry; the host does so only for blocks, items, fluids, entity
		// types and game events.
		String folder = registry.method_29177().method_12832() + "s";
		String file = "/data/" + id.method_12836() + "/tags/" + folder + "/" + id.method_12832() + ".json";
		// Reads only one file; the host merges same-named tag files across data packs.
		var stream = class_6862.class.getResourceAsStream(file);
		if (stream == null) return out;
		try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
			for (JsonElement value : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
				String name = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
				if (name.startsWith("#")) out.addAll(new class_6862<>(registry, new class_2960(name.substring(1))).values());
				else out.add(new class_2960(name));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Unreadable tag " + file, e);
		}
		return out;
	}
}
