// Stand-in for the host's ProgressScreen (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Shown while a long task (such as changing dimension) runs. */
public class class_435 extends class_437 {}
