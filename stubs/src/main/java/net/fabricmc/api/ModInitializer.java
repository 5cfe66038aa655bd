// Stand-in for Fabric Loader's main entrypoint type, for running this mod here.
package net.fabricmc.api;

public interface ModInitializer {
	void onInitialize();
}
