// Stand-in for the host's Packet (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public interface Packet {}
