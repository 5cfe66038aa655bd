package dev.bigbang.client;

import dev.bigbang.BigBangMod;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.minecraft.class_310;

final class CinematicAssetWarmup {
	static void initialize() {
		ClientLifecycleEvents.CLIENT_STARTED.register(mc -> {
			if (!BigBangMod.CONFIG.orbitalCutaway) return;
			// Load and upload the cinematic textures once the client has started, so the
			// cutaway does not have to do it on its first frame.
			mc.execute(() -> {
				long start = System.nanoTime();
				int loaded = 0;
				try {
					for (String name : new String[] {
							"moon_color.png", "moon_height.png", "earth_color.png", "earth_clouds.png"
					}) {
						// The first failure stops the loop, and the log then reports only the
						// textures finished before it.
						mc.method_1531().method_4619(BigBangMod.id(
								"textures/cinematic/" + name)).method_4624();
						loaded++;
					}
					BigBangMod.LOGGER.info(
							"Cinematic photographic maps prepared before gameplay: {} in {}ms",
							loaded,
							(System.nanoTime() - start) / 1_000_000.0
					);
				} catch (RuntimeException error) {
					// A failed warmup only leaves loading to the normal texture path.
					BigBangMod.LOGGER.warn(
							"Photographic map warmup deferred to normal texture loading",
							error
					);
				}
			});
		});
	}
}
