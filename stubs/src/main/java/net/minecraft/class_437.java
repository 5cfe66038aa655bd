// Stand-in for the host's Screen (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** A full-window GUI screen. */
public abstract class class_437 {}
