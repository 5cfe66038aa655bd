// Stand-in for the host's TextureManager (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** The loaded textures by id; a texture is made the first time its id is asked for. */
public class TextureManager {
	private final Map<class_2960, AbstractTexture> textures = new HashMap<>();

	public AbstractTexture method_4619(class_2960 id) { // getTexture
		// Makes an empty texture here; the game loads a new texture from resources.
		return textures.computeIfAbsent(id, i -> new AbstractTexture());
	}
}
