// Stand-in for Fabric Loader's client entrypoint type, for running this mod here.
package net.fabricmc.api;

public interface ClientModInitializer {
	void onInitializeClient();
}
