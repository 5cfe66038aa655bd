// Stand-in for the host's ResourceManager (Minecraft 1.20.1): assets/<namespace>/<path> on the class path.
package net.minecraft;

import java.net.URL;
import java.util.Optional;

public interface class_3300 {
	class_3300 CLASS_PATH = id -> {
		URL url = class_3300.class.getClassLoader().getResource("assets/" + id.method_12836() + "/" + id.method_12832());
		return url == null ? Optional.empty() : Optional.of(new class_3298(url));
	};

	Optional<class_3298> method_14486(class_2960 id); // getResource
}
