// Stand-in for the host's PersistentStateManager (Minecraft 1.20.1): saved data by name, read from and written to <world>/data/<name>.dat.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class PersistentStateManager {
	private final Path directory;
	private final Map<String, class_18> loaded = new HashMap<>();

	public PersistentStateManager(Path directory) { this.directory = directory; }

	@SuppressWarnings("unchecked")
	public <T extends class_18> T method_17924(Function<class_2487, T> reader, Supplier<T> factory, String name) { // getOrCreate
		return (T) loaded.computeIfAbsent(name, n -> {
			Path file = directory.resolve(n + ".dat");
			try {
				if (Files.exists(file)) try (var in = Files.newInputStream(file)) { return reader.apply(class_2507.method_10629(in).method_10562("data")); }
			} catch (IOException e) {
				// Throws, where Minecraft logs the failure and falls back to the factory.
				throw new IllegalStateException("Unreadable saved data " + file, e);
			}
			return factory.get();
		});
	}

	/** Writes each dirty state. */
	public void save() {
		for (var entry : loaded.entrySet()) {
			if (!entry.getValue().isDirty()) continue;
			class_2487 root = new class_2487();
			// No DataVersion is written beside data, unlike Minecraft.
			root.method_10566("data", entry.getValue().method_75(new class_2487()));
			try {
				Files.createDirectories(directory);
				try (var out = Files.newOutputStream(directory.resolve(entry.getKey() + ".dat"))) { class_2507.method_10634(root, out); }
			} catch (IOException e) {
				throw new IllegalStateException("Could not save " + entry.getKey(), e);
			}
			entry.getValue().setDirty(false);
		}
	}
}
