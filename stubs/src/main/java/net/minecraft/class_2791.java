// Stand-in for the host's Chunk (Minecraft 1.20.1): a 16-wide column of its world, all of it loaded.
package net.minecraft;

public class class_2791 {}
