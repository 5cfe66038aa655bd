/*
 * Holds the tunable ki numbers and reads them from a JSON file in the loader's config directory.
 * Each value is forced into a fixed range, and the clamped result is written back to the same
 * file. KiManager calls load on initialize and again at every server start.
 */
package dev.bigbang;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class KiConfig {
    public float maxKi = 100.0F;
    public float chargePerTick = 1.25F;
    public float passivePerTick = 0.075F;
    public float guardDrainPerTick = 0.06F;
    public int transformTicks = 40;
    public int chargeWarmupTicks = 12;
    public int dashCooldownTicks = 28;
    public int guardCooldownTicks = 20;
    public float transformCost = 10.0F;
    public float dashCost = 12.0F;
    public float captureCost = 25.0F;

    /**
     * Cost limits use maxKi as their upper bound, so maxKi must be clamped first. For example,
     * maxKi 20 becomes 40, and then a dashCost of 60 becomes 40.
     */
    public void clamp() {
        maxKi = (float) KiMath.clamp(maxKi, 40.0D, 1000.0D);
        chargePerTick = (float) KiMath.clamp(chargePerTick, 0.1D, 10.0D);
        passivePerTick = (float) KiMath.clamp(passivePerTick, 0.0D, 1.0D);
        guardDrainPerTick = (float) KiMath.clamp(guardDrainPerTick, 0.01D, 2.0D);
        transformTicks = (int) KiMath.clamp(transformTicks, 12.0D, 100.0D);
        chargeWarmupTicks = (int) KiMath.clamp(chargeWarmupTicks, 1.0D, 40.0D);
        dashCooldownTicks = (int) KiMath.clamp(dashCooldownTicks, 12.0D, 200.0D);
        guardCooldownTicks = (int) KiMath.clamp(guardCooldownTicks, 8.0D, 200.0D);
        transformCost = (float) KiMath.clamp(transformCost, 5.0D, maxKi);
        dashCost = (float) KiMath.clamp(dashCost, 5.0D, maxKi);
        captureCost = (float) KiMath.clamp(captureCost, 10.0D, maxKi);
    }

    /**
     * A missing file or a JSON null keeps the defaults. Any read, parse, directory or write
     * failure is logged, and whatever object was built by then is used.
     */
    public static KiConfig load() {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Path path = FabricLoader.getInstance().getConfigDir().resolve("dragonblockz-ki.json");
        KiConfig result = new KiConfig();
        try {
            if (Files.exists(path)) {
                KiConfig loaded = gson.fromJson(Files.readString(path), KiConfig.class);
                if (loaded != null) {
                    result = loaded;
                }
            }
            result.clamp();
            Files.createDirectories(path.getParent());
            Files.writeString(path, gson.toJson(result));
        } catch (Exception exception) {
            BigBangMod.LOGGER.warn("Ki settings could not be loaded; using validated defaults", exception);
        }
        // Clamped again so the returned values are in range whichever step inside the try threw.
        result.clamp();
        return result;
    }
}
