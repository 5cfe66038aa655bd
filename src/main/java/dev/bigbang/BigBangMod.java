package dev.bigbang;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.item.v1.FabricItemSettings;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1814;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BigBangMod implements ModInitializer {
	/**
	 * Uses the literal "bigbang100x", which must stay equal to ID; ID also names the config file
	 * and the logger.
	 */
	public static class_2960 id(String path) { return new class_2960("bigbang100x", path); }

	public static final class_2960 PBH_START = id("pbh_start");
	public static final class_2960 PBH_BLOCKS = id("pbh_blocks");
	public static final class_2960 PBH_UPDATE = id("pbh_update");
	public static final class_2960 PBH_END = id("pbh_end");

	public static final class_1792 PRETTY_BLACK_HOLE = new PrettyBlackHoleItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());

		public static final class_2960 DISC_CHARGE = id("disc_charge");
		public static final class_2960 DISC_CANCEL = id("disc_cancel");
		public static final class_2960 DISC_THROW = id("disc_throw");
		public static final class_2960 DISC_HIT = id("disc_hit");
		public static final class_1792 DESTRUCTO_DISC = class_1802.field_8162;
	public static final String ID = "bigbang100x";
	public static final Logger LOGGER = LoggerFactory.getLogger(ID);

	public static final class_2960 DEATH_START = id("death_start");
	public static final class_2960 DEATH_UPDATE = id("death_update");
	public static final class_2960 DEATH_END = id("death_end");
	public static final class_1792 MULTI_DEATH_BEAM = class_1802.field_8162;

	public static final class_2960 BLAST_PACKET = id("blast");
	public static final class_2960 CHARGE_PACKET = id("charge");
	public static final class_2960 SPIRIT_CHARGE = id("spirit_charge");
	public static final class_2960 SPIRIT_THROW = id("spirit_throw");
	public static final class_2960 SPIRIT_IMPACT = id("spirit_impact");
	public static final class_2960 SPIRIT_CANCEL = id("spirit_cancel");

	public static final class_2960 HAKAI_START = id("hakai_start");
	public static final class_2960 HAKAI_END = id("hakai_end");
	public static final class_2960 HAKAI_UNLOCK = id("hakai_unlock");
	public static final class_1792 HAKAI = new HakaiItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());
		public static final class_1792 SPIRIT_BOMB = class_1802.field_8162;
		public static final class_6862<class_2248> PROTECTED = class_6862.method_40092(class_7924.field_41254, id("protected"));

	public static final class_1792 FUSION_CORE = new FusionCoreItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());
		public static final class_1792 DRAGON_FIST = class_1802.field_8162;
		public static final class_1792 FINAL_EXPLOSION = class_1802.field_8162;
		public static final class_1792 SUPERNOVA = class_1802.field_8162;
		public static final class_1792 SUPER_GHOST = class_1802.field_8162;
		public static final class_1792 STARDUST_BREAKER = class_1802.field_8162;
		public static final class_1792 TIME_SKIP = class_1802.field_8162;
		public static final class_1792 HELLZONE_GRENADE = class_1802.field_8162;
	public static final class_1792 SPIRIT_SWORD = class_1802.field_8162;
	public static final class_1792 SPECIAL_BEAM_CANNON = class_1802.field_8162;
	public static final class_1792 NEO_TRI_BEAM = class_1802.field_8162;

	public static final class_1761 ABILITIES = FabricItemGroup.builder()
		.method_47321(class_2561.method_43471("itemGroup.bigbang100x.abilities"))
		.method_47320(() -> new class_1799(FUSION_CORE))
		.method_47317((context, entries) -> {
			entries.method_45421(FUSION_CORE);
			entries.method_45421(PRETTY_BLACK_HOLE);
			entries.method_45421(HAKAI);
		})
		.method_47324();

	/**
	 * Replaced on initialize and again on every server start, so config edits apply when a world
	 * is next started. Readers should fetch it each time rather than keep a copy.
	 */
	public static BlastConfig CONFIG;

	@Override
	public void onInitialize() {
		CONFIG = BlastConfig.load();
		class_2378.method_10230(class_7923.field_41178, id("fusion_core"), FUSION_CORE);
		class_2378.method_10230(class_7923.field_41178, id("pretty_black_hole"), PRETTY_BLACK_HOLE);
		class_2378.method_10230(class_7923.field_41178, id("hakai"), HAKAI);
		// Registered after the items it lists.
		class_2378.method_10230(class_7923.field_44687, id("abilities"), ABILITIES);
		BlastSounds.register();
		PrettyBlackHoleManager.initialize();
		ServerTickEvents.END_SERVER_TICK.register(s -> {
			// Split the per-tick block budget between beam and black hole jobs by job count.
			int totalLoad = BlastManager.jobs() + PrettyBlackHoleManager.jobs();
			// The beam share is rounded down and the black hole jobs get the remainder, so the two
			// shares sum to blocksPerTick. For example, 4500 with one beam and two black hole jobs
			// gives 1500 and 3000. With no jobs, both get zero.
			int beamBudget = totalLoad == 0 ? 0 : CONFIG.blocksPerTick * BlastManager.jobs() / totalLoad;
			BlastManager.tick(s, beamBudget);
			PrettyBlackHoleManager.tick(s, totalLoad == 0 ? 0 : CONFIG.blocksPerTick - beamBudget);
			// Hakai is ticked without a block budget.
			HakaiManager.tick(s);
		});
		ServerLifecycleEvents.SERVER_STARTING.register(s -> {
			// Static state outlives a server in the same JVM. It is cleared before each new
			// server, and the config is reloaded from disk.
			BlastManager.clear(); PrettyBlackHoleManager.clear(); HakaiManager.clear();
			KiAbilityCombat.clear(); KiManager.clear(); CONFIG = BlastConfig.load();
		});
		ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
			// Cleared again on stop so jobs and state do not carry into the next world.
			BlastManager.clear(); PrettyBlackHoleManager.clear(); HakaiManager.clear();
			KiAbilityCombat.clear(); KiManager.clear();
		});
		LOGGER.info("Dragon Block Super Demo ready: Big Bang Kamehameha, Pretty Black Hole, Hakai (Fabric / Minecraft1.20.1)");
	}
}
