// Stand-in for the host's SpriteAtlasTexture (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** One texture holding many small images (block and item sprites). */
public class class_1059 extends AbstractTexture {
	public static final class_2960 field_5275 = new class_2960("minecraft", "textures/atlas/blocks.png"); // BLOCK_ATLAS_TEXTURE
}
