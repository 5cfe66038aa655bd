// Stand-in for the host's EntityModelLoader (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Holds the entity models loaded from resources; the stand-in models are built in code. */
public class EntityModelLoader {
}
