// Stand-in for the host's ProgressListener (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public interface ProgressListener {}
