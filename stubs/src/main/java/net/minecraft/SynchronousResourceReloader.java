// Stand-in for the host's SynchronousResourceReloader (Minecraft 1.20.1), for running this mod here.
package net.minecraft;

public interface SynchronousResourceReloader {
	void method_14491(class_3300 manager); // reload
}
