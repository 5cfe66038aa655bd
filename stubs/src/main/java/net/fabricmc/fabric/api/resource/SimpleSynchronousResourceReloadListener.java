// Stand-in for Fabric API's SimpleSynchronousResourceReloadListener, for running this mod here.
package net.fabricmc.fabric.api.resource;

import net.minecraft.SynchronousResourceReloader;
import net.minecraft.class_2960;

public interface SimpleSynchronousResourceReloadListener extends SynchronousResourceReloader {
	class_2960 getFabricId();
}
