// Stand-in for the host's DownloadingTerrainScreen (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Shown while the world around the player is still arriving. */
public class class_434 extends class_437 {}
