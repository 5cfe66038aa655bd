/*
 * Holds the mod's tunable values and loads them from bigbang100x.json in the loader's config
 * directory. load parses the file, migrates old files step by step by schema version, clamps the
 * numbers to allowed ranges and writes the result back. Field initializers serve as defaults both
 * for a new file and for keys missing from an existing one.
 */
package dev.bigbang;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class BlastConfig {
	public int discChargeTicks = 60;
	public int discCooldownTicks = 400;
	public double discRadius = 8.0;
	public double discSpeed = 7.0;
	public double discRange = 768.0;
	public boolean discAffectPlayers = true;
	public int deathBeamCooldownTicks = 400;
	public int chargeTicks = 100;
	public double hakaiRange = 48.0;
	public int hakaiDurationTicks = 230;
	public int hakaiCooldownTicks = 160;
	public boolean hakaiAllowPlayers = true;
	public int spiritChargeTicks = 320;
	public int spiritCooldownTicks = 600;
	public double spiritRadius = 14;
	public double spiritSpeed = 3.2;
	public double spiritRange = 256;
	public double spiritCraterRadius = 28;
	public float spiritDamage = 180;
	public int dragonFistCooldownTicks = 400, finalExplosionCooldownTicks = 1200, superGhostCooldownTicks = 600;
	public double dragonFistRange = 48, finalExplosionRadius = 32, superGhostRange = 48;
	public float dragonFistDamage = 300, finalExplosionDamage = 250, superGhostDamage = 45;
	public boolean finalExplosionSelfSacrifice = false;
	public int stardustBreakerCooldownTicks = 500, timeSkipCooldownTicks = 500, hellzoneGrenadeCooldownTicks = 600;
	public double stardustBreakerRange = 48, timeSkipRange = 32, hellzoneGrenadeRange = 48;
	public float stardustBreakerDamage = 300, timeSkipDamage = 180, hellzoneGrenadeDamage = 250;
	public int spiritSwordCooldownTicks = 180, specialBeamCannonCooldownTicks = 160, neoTriBeamCooldownTicks = 220;
	public double spiritSwordRange = 32, specialBeamCannonRange = 112, neoTriBeamRange = 40;
	public float spiritSwordDamage = 130, specialBeamCannonDamage = 160, neoTriBeamDamage = 55;
	/**
	 * New configs start at the current version, so the migration steps in load leave them
	 * unchanged.
	 */
	public int schemaVersion = 11;
	public int cooldownTicks = 360;
	public double range = 320.0;
	public double radius = 18.0;
		public double collateralRadius = 24.0;
	public double speed = 8.0;
	public int holdTicks = 80;
	public int fadeTicks = 30;
	/**
	 * Total number of blocks per server tick, split among the managers by job count in the mod's
	 * tick handler.
	 */
	public int blocksPerTick = 4500;
	public int supernovaOperationsPerTick = 120000, supernovaBudgetMicros = 35000, maxConcurrentBlasts = 4;
	public float damage = 100.0f;
		public boolean destroyTerrain = true;
		public boolean destroyUnbreakable = true;
		public boolean affectPlayers = true;
		public boolean arcaneAllowPlayers = true;
		public boolean cameraShake = true;
		public boolean cinematicCamera = true;
		public boolean orbitalCutaway = true;
		public int visualQuality = 2;
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	public static BlastConfig load() {
		Path file = FabricLoader.getInstance().getConfigDir().resolve(BigBangMod.ID + ".json");
		BlastConfig config = new BlastConfig();
		try {
			if (Files.exists(file)) {
				String raw = Files.readString(file);
				// Gson builds the object with this class's constructor, so keys absent from the
				// file keep their field defaults; an empty file yields null, and the defaults
				// stay.
				BlastConfig loaded = GSON.fromJson(raw, BlastConfig.class);
				if (loaded != null) config = loaded;
				// The text is parsed again as a raw object because a missing schemaVersion key
				// would otherwise read as the default 11 and skip the old-file migration.
				JsonObject json = GSON.fromJson(raw, JsonObject.class);
				// Files without a schema version still carry the old defaults; move them to the current ones.
				if (json != null && !json.has("schemaVersion")) {
					// Only values still equal to the old defaults are moved; values a user changed
					// are kept.
					if (config.radius == 6.0) config.radius = 18.0;
					if (config.range == 160.0) config.range = 320.0;
					if (config.speed == 4.0) config.speed = 8.0;
					if (config.holdTicks == 30) config.holdTicks = 80;
					if (config.fadeTicks == 20) config.fadeTicks = 30;
					if (config.blocksPerTick == 1800) config.blocksPerTick = 4500;
					if (config.cooldownTicks == 240) config.cooldownTicks = 360;
					config.schemaVersion = 2;
				}
				// Steps run in order, so one file can pass through several: a version-2 file with
				// hakaiDurationTicks 100 becomes 180 here and 230 in the next step.
				if (config.schemaVersion < 3) {
					if (config.hakaiDurationTicks == 100) config.hakaiDurationTicks = 180;
					config.schemaVersion = 3;
				}
				if (config.schemaVersion < 4) {
					if (config.hakaiDurationTicks == 180) config.hakaiDurationTicks = 230;
					config.schemaVersion = 4;
				}
			}
			// These steps sit outside the file check but do nothing for a new config, whose
			// version is already 11.
			if (config.schemaVersion < 5) {
				if (config.discSpeed == 12.0) config.discSpeed = 7.0;
				config.schemaVersion = 5;
			}
			if (config.schemaVersion < 6) {
				if (config.discRadius == 3.0) config.discRadius = 8.0;
				config.schemaVersion = 6;
			}
			// The remaining upgrades and clamping run before writing, so the file gets the current
			// version, any new fields and in-range values.
			config.upgradePrecision();
			config.upgradePlayerCombat();
			config.clamp();
			Files.createDirectories(file.getParent());
			Files.writeString(file, GSON.toJson(config));
	} catch (Exception e) {
		BigBangMod.LOGGER.warn("Could not read/write Big Bang config; using validated values", e);
	}
	// These run again so the returned config is upgraded and clamped even when an exception
	// skipped them. On success the repeat changes nothing, because both upgrades check the version
	// and clamping an in-range value keeps it.
	config.upgradePrecision(); config.upgradePlayerCombat(); config.clamp(); return config;
	}

	/**
	 * Moves four old defaults for files below version 10, then raises the version to at least 10,
	 * so any version from 6 to 9 becomes 10.
	 */
	void upgradePrecision() {
		if (schemaVersion < 10) {
			if (spiritSwordCooldownTicks == 500) spiritSwordCooldownTicks = 180;
			if (specialBeamCannonCooldownTicks == 600) specialBeamCannonCooldownTicks = 160;
			if (neoTriBeamCooldownTicks == 700) neoTriBeamCooldownTicks = 220;
			if (spiritSwordDamage == 90.0f) spiritSwordDamage = 130;
		}
		schemaVersion = Math.max(10, schemaVersion);
	}

	/**
	 * For files below version 11, turns affectPlayers on whatever the file held, then marks the
	 * config as version 11.
	 */
	void upgradePlayerCombat() {
		if (schemaVersion < 11) {
			affectPlayers = true;
			schemaVersion = 11;
		}
	}

	/**
	 * Integer settings are clamped with Math.max and Math.min; decimal ones go through bound,
	 * which also replaces NaN or infinite values with the listed default.
	 */
	private void clamp() {
		supernovaOperationsPerTick = Math.max(1_000, Math.min(120_000, supernovaOperationsPerTick));
		supernovaBudgetMicros = Math.max(500, Math.min(35_000, supernovaBudgetMicros));
		spiritSwordCooldownTicks = Math.max(120, Math.min(2_400, spiritSwordCooldownTicks));
		specialBeamCannonCooldownTicks = Math.max(80, Math.min(2_400, specialBeamCannonCooldownTicks));
		neoTriBeamCooldownTicks = Math.max(160, Math.min(2_400, neoTriBeamCooldownTicks));
		spiritSwordRange = bound(spiritSwordRange, 6, 40, 32);
		specialBeamCannonRange = bound(specialBeamCannonRange, 16, 192, 112);
		neoTriBeamRange = bound(neoTriBeamRange, 8, 56, 40);
		// A NaN float widens to a NaN double, so bound catches it, and the result is cast back to
		// float.
		spiritSwordDamage = (float)bound(spiritSwordDamage, 0, 1000, 130);
		specialBeamCannonDamage = (float)bound(specialBeamCannonDamage, 0, 1000, 160);
		neoTriBeamDamage = (float)bound(neoTriBeamDamage, 0, 1000, 55);
		stardustBreakerCooldownTicks = Math.max(180, Math.min(2_400, stardustBreakerCooldownTicks));
		timeSkipCooldownTicks = Math.max(160, Math.min(2_400, timeSkipCooldownTicks));
		hellzoneGrenadeCooldownTicks = Math.max(240, Math.min(2_400, hellzoneGrenadeCooldownTicks));
		stardustBreakerRange = bound(stardustBreakerRange, 8, 64, 48);
		timeSkipRange = bound(timeSkipRange, 6, 48, 32);
		hellzoneGrenadeRange = bound(hellzoneGrenadeRange, 8, 64, 48);
		stardustBreakerDamage = (float)bound(stardustBreakerDamage, 0, 1000, 300);
		timeSkipDamage = (float)bound(timeSkipDamage, 0, 1000, 180);
		hellzoneGrenadeDamage = (float)bound(hellzoneGrenadeDamage, 0, 1000, 250);
		dragonFistCooldownTicks = Math.max(160, Math.min(2_400, dragonFistCooldownTicks));
		finalExplosionCooldownTicks = Math.max(400, Math.min(4_800, finalExplosionCooldownTicks));
		superGhostCooldownTicks = Math.max(160, Math.min(2_400, superGhostCooldownTicks));
		dragonFistRange = bound(dragonFistRange, 8, 64, 48);
		finalExplosionRadius = bound(finalExplosionRadius, 8, 48, 32);
		superGhostRange = bound(superGhostRange, 8, 64, 48);
		dragonFistDamage = (float)bound(dragonFistDamage, 0, 1000, 300);
		finalExplosionDamage = (float)bound(finalExplosionDamage, 0, 1000, 250);
		superGhostDamage = (float)bound(superGhostDamage, 0, 1000, 45);
		discChargeTicks = Math.max(20, Math.min(200, discChargeTicks));
		discCooldownTicks = Math.max(40, Math.min(2400, discCooldownTicks));
		discRadius = bound(discRadius, 1, 16, 8);
		discSpeed = bound(discSpeed, 4, 24, 7);
		discRange = bound(discRange, 128, 1024, 768);
		deathBeamCooldownTicks = Math.max(160, Math.min(2400, deathBeamCooldownTicks));
		hakaiRange = bound(hakaiRange, 4, 96, 48);
		hakaiDurationTicks = Math.max(160, Math.min(400, hakaiDurationTicks));
		hakaiCooldownTicks = Math.max(40, Math.min(2400, hakaiCooldownTicks));
		spiritChargeTicks = Math.max(80, Math.min(800, spiritChargeTicks));
		spiritCooldownTicks = Math.max(40, Math.min(2400, spiritCooldownTicks));
		spiritRadius = bound(spiritRadius, 3, 24, 14);
		spiritSpeed = bound(spiritSpeed, 1, 8, 3.2);
		spiritRange = bound(spiritRange, 32, 384, 256);
		spiritCraterRadius = bound(spiritCraterRadius, 8, 48, 28);
		spiritDamage = (float)bound(spiritDamage, 0, 1000, 180);
		chargeTicks = Math.max(20, Math.min(400, chargeTicks));
		cooldownTicks = Math.max(20, Math.min(2400, cooldownTicks));
		range = bound(range, 16, 512, 320);
		radius = bound(radius, 1, 32, 18);
		// This runs after radius is clamped and uses it as the lower bound, so collateralRadius
		// never falls below radius: radius 30 with collateral 24 gives 30.
		collateralRadius = bound(collateralRadius, radius, 40, Math.max(radius, 24));
		speed = bound(speed, 1, 16, 8);
		holdTicks = Math.max(1, Math.min(100, holdTicks));
		fadeTicks = Math.max(5, Math.min(60, fadeTicks));
		blocksPerTick = Math.max(100, Math.min(8000, blocksPerTick));
		maxConcurrentBlasts = Math.max(1, Math.min(8, maxConcurrentBlasts));
		damage = (float)bound(damage, 0, 1000, 100);
		visualQuality = Math.max(0, Math.min(2, visualQuality));
	}

	/**
	 * The finite check is needed because Math.max and Math.min pass NaN through; a NaN or infinite
	 * value returns fallback instead of a bounded value.
	 */
	private static double bound(double value, double min, double max, double fallback) {
		return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
	}
}
