// Stand-in for the host's KeyboardInput (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

/** Movement from the keyboard. */
public class class_743 extends class_744 {}
