/*
 * Mod entry point that builds the mod's items, identifiers and creative tab as static constants,
 * registers them at initialization and drives the ability managers from server tick events. At
 * each end of tick, the config's block budget is split among the managers that take one, and the
 * rest are ticked without a budget. Server start clears shared manager state, reloads the config
 * and starts supernova recovery, and server stop clears the state again. CONFIG is replaced on
 * each load, so readers see the newest values.
 */
package dev.bigbang;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.item.v1.FabricItemSettings;
import net.fabricmc.fabric.api.itemgroup.v1.FabricItemGroup;
import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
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
	 * Every identifier here lives in the bigbang100x namespace, the same string as ID.
	 */
	public static class_2960 id(String path) { return new class_2960("bigbang100x", path); }

	public static final class_2960 PBH_START = id("pbh_start");
	public static final class_2960 PBH_BLOCKS = id("pbh_blocks");
	public static final class_2960 PBH_UPDATE = id("pbh_update");
	public static final class_2960 PBH_END = id("pbh_end");

	/**
	 * Each ability item is one per stack, fireproof and uses the same rarity setting; it is
	 * registered under its id in onInitialize.
	 */
	public static final class_1792 PRETTY_BLACK_HOLE = new PrettyBlackHoleItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());

		public static final class_2960 DISC_CHARGE = id("disc_charge");
		public static final class_2960 DISC_CANCEL = id("disc_cancel");
		public static final class_2960 DISC_THROW = id("disc_throw");
		public static final class_2960 DISC_HIT = id("disc_hit");
		public static final class_1792 DESTRUCTO_DISC = new DestructoDiscItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());
	public static final String ID = "bigbang100x";
	public static final Logger LOGGER = LoggerFactory.getLogger(ID);

	public static final class_2960 DEATH_START = id("death_start");
	public static final class_2960 DEATH_UPDATE = id("death_update");
	public static final class_2960 DEATH_END = id("death_end");
	public static final class_1792 MULTI_DEATH_BEAM = new DeathBeamItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());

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
		public static final class_1792 SPIRIT_BOMB = new SpiritBombItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());
		/**
		 * Tag key for blocks under the mod's protected id; which blocks it holds comes from data,
		 * not from this code.
		 */
		public static final class_6862<class_2248> PROTECTED = class_6862.method_40092(class_7924.field_41254, id("protected"));

	public static final class_1792 FUSION_CORE = new FusionCoreItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());
		public static final class_1792 DRAGON_FIST = new DragonFistItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());
		public static final class_1792 FINAL_EXPLOSION = new FinalExplosionItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());
		public static final class_1792 SUPERNOVA = new SupernovaItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());
		public static final class_1792 SUPER_GHOST = new SuperGhostItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());
		public static final class_1792 STARDUST_BREAKER = new StardustBreakerItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());
		public static final class_1792 TIME_SKIP = new TimeSkipItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());
		public static final class_1792 HELLZONE_GRENADE = new HellzoneGrenadeItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());
	public static final class_1792 SPIRIT_SWORD = new SpiritSwordItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());
	public static final class_1792 SPECIAL_BEAM_CANNON = new SpecialBeamCannonItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());
	public static final class_1792 NEO_TRI_BEAM = new NeoTriBeamItem(new FabricItemSettings()
		.maxCount(1).rarity(class_1814.field_8904).fireproof());

	/**
	 * Creative tab whose title comes from a translation key and whose icon is the fusion core.
	 * Entries appear in the order added: fusion core, black hole and hakai first, then the array.
	 */
	public static final class_1761 ABILITIES = FabricItemGroup.builder()
		.method_47321(class_2561.method_43471("itemGroup.bigbang100x.abilities"))
		.method_47320(() -> new class_1799(FUSION_CORE))
		.method_47317((context, entries) -> {
			entries.method_45421(FUSION_CORE);
			entries.method_45421(PRETTY_BLACK_HOLE);
			entries.method_45421(HAKAI);
			for (class_1792 item : new class_1792[] {DESTRUCTO_DISC, MULTI_DEATH_BEAM, SPIRIT_BOMB, DRAGON_FIST, FINAL_EXPLOSION,
					SUPERNOVA, SUPER_GHOST, STARDUST_BREAKER, TIME_SKIP, HELLZONE_GRENADE, SPIRIT_SWORD, SPECIAL_BEAM_CANNON,
					NEO_TRI_BEAM, ArcaneItems.GALACTIC_DONUTS, ArcaneItems.MAFUBA, ArcaneItems.CANDY_BEAM, ArcaneItems.CAPTURED_MOB,
					ArcaneItems.CHOCOLATE_FIGURE, KiItems.HELMET, KiItems.CHESTPLATE, KiItems.LEGGINGS, KiItems.BOOTS})
				entries.method_45421(item);
		})
		.method_47324();

	/**
	 * Set in onInitialize and again at each server start; it is null until onInitialize runs.
	 */
	public static BlastConfig CONFIG;

	@Override
	public void onInitialize() {
		// The config is loaded before anything is registered, so it is in place before the tick
		// handler reads blocksPerTick.
		CONFIG = BlastConfig.load();
		class_2378.method_10230(class_7923.field_41178, id("fusion_core"), FUSION_CORE);
		class_2378.method_10230(class_7923.field_41178, id("pretty_black_hole"), PRETTY_BLACK_HOLE);
		class_2378.method_10230(class_7923.field_41178, id("hakai"), HAKAI);
		class_2378.method_10230(class_7923.field_41178, id("destructo_disc"), DESTRUCTO_DISC);
		class_2378.method_10230(class_7923.field_41178, id("multi_death_beam"), MULTI_DEATH_BEAM);
		class_2378.method_10230(class_7923.field_41178, id("spirit_bomb"), SPIRIT_BOMB);
		class_2378.method_10230(class_7923.field_41178, id("dragon_fist"), DRAGON_FIST);
		class_2378.method_10230(class_7923.field_41178, id("final_explosion"), FINAL_EXPLOSION);
		class_2378.method_10230(class_7923.field_41178, id("supernova"), SUPERNOVA);
		class_2378.method_10230(class_7923.field_41178, id("super_ghost"), SUPER_GHOST);
		class_2378.method_10230(class_7923.field_41178, id("stardust_breaker"), STARDUST_BREAKER);
		class_2378.method_10230(class_7923.field_41178, id("time_skip"), TIME_SKIP);
		class_2378.method_10230(class_7923.field_41178, id("hellzone_grenade"), HELLZONE_GRENADE);
		class_2378.method_10230(class_7923.field_41178, id("spirit_sword"), SPIRIT_SWORD);
		class_2378.method_10230(class_7923.field_41178, id("special_beam_cannon"), SPECIAL_BEAM_CANNON);
		class_2378.method_10230(class_7923.field_41178, id("neo_tri_beam"), NEO_TRI_BEAM);
		// Items from the other holder classes are registered here as well; the tab lists them too.
		ArcaneItems.register();
		KiItems.register();
		// The tab is registered under the abilities id.
		class_2378.method_10230(class_7923.field_44687, id("abilities"), ABILITIES);
		BlastSounds.register();
		SupernovaSounds.initialize();
		PrettyBlackHoleManager.initialize();
		KiManager.initialize();
		ShatteredEarthDimension.initialize();
		// Supernova work starts at the beginning of each server tick, ahead of the end-of-tick
		// pass below.
		ServerTickEvents.START_SERVER_TICK.register(SupernovaManager::beginServerTick);
		// Budgets come from job counts taken at this moment, before any manager ticks.
		ServerTickEvents.END_SERVER_TICK.register(s -> {
			// Split the per-tick block budget between the managers that take one, by job count.
			int[] jobs = {BlastManager.jobs(), DiscManager.jobs(), SpiritBombManager.jobs(), DragonFistManager.jobs(),
					FinalExplosionManager.jobs(), StardustBreakerManager.jobs(), HellzoneGrenadeManager.jobs(),
					SpiritSwordManager.jobs(), SpecialBeamCannonManager.jobs(), NeoTriBeamManager.jobs(),
					SupernovaManager.jobs(), PrettyBlackHoleManager.jobs()};
			// totalLoad sums the job counts; zero means no manager gets blocks this tick.
			int totalLoad = 0;
			for (int n : jobs) totalLoad += n;
			// Every share but the black hole's is rounded down and the black hole jobs get the
			// remainder, so the shares sum to blocksPerTick. For example, 4500 with one beam and
			// two black hole jobs gives 1500 and 3000. With no jobs, all get zero.
			int[] budget = new int[jobs.length];
			int given = 0;
			// Because of rounding, the last slot can get blocks without having jobs: 4500 with
			// three blast jobs and four disc jobs gives 1928 and 2571, which leaves 1 for the
			// black hole.
			for (int i = 0; i < jobs.length - 1; i++) given += budget[i] = totalLoad == 0 ? 0 : CONFIG.blocksPerTick * jobs[i] / totalLoad;
			budget[jobs.length - 1] = totalLoad == 0 ? 0 : CONFIG.blocksPerTick - given;
			// Managers are ticked in the same order as the jobs array, so budget[i] must stay
			// matched to the manager at index i when entries are added or moved.
			BlastManager.tick(s, budget[0]);
			DiscManager.tick(s, budget[1]);
			SpiritBombManager.tick(s, budget[2]);
			DragonFistManager.tick(s, budget[3]);
			FinalExplosionManager.tick(s, budget[4]);
			StardustBreakerManager.tick(s, budget[5]);
			HellzoneGrenadeManager.tick(s, budget[6]);
			SpiritSwordManager.tick(s, budget[7]);
			SpecialBeamCannonManager.tick(s, budget[8]);
			NeoTriBeamManager.tick(s, budget[9]);
			SupernovaManager.tick(s, budget[10]);
			PrettyBlackHoleManager.tick(s, budget[11]);
			// These are ticked without a block budget.
			HakaiManager.tick(s); DeathBeamManager.tick(s); SuperGhostManager.tick(s); TimeSkipManager.tick(s);
			ArcaneManager.tick(s); ShatteredEarthDimension.tick(s);
		});
		// A new server first drops state left from any earlier server in this process, then
		// rereads the config so that file edits made between sessions apply, then starts supernova
		// recovery.
		ServerLifecycleEvents.SERVER_STARTING.register(s -> {
			clear(); CONFIG = BlastConfig.load();
			SupernovaManager.initializeRecovery(s);
		});
		// Stopping clears the same state, so nothing carries over into the next server.
		ServerLifecycleEvents.SERVER_STOPPING.register(s -> clear());
		LOGGER.info("Dragon Block Super Demo ready: Big Bang Kamehameha, Pretty Black Hole, Hakai (Fabric / Minecraft1.20.1)");
	}

	/**
	 * Resets the static state of the listed managers and abilities; managers not named here are
	 * not reset by this method.
	 */
	private static void clear() {
		BlastManager.clear(); PrettyBlackHoleManager.clear(); HakaiManager.clear(); DiscManager.clear();
		DeathBeamManager.clear(); SpiritBombManager.clear(); ShatteredEarthDimension.clear();
		LegendaryAbilities.clear(); KiManager.clear();
	}
}
