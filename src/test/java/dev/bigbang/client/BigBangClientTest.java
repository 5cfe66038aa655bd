/*
 * Exercises the client side of several abilities through Start: the Kamehameha charge and blast
 * cues, the Pretty Black Hole and Hakai effects, leaving the world, the skip key and the English
 * language file. Packets come either from the server after a use and ticks, or are built here and
 * passed to ClientPlayNetworking.deliver. The tests tick once before checking what a delivered cue
 * did, but a bad version throws on delivery itself. State lives in static collections on
 * BigBangClient, PrettyBlackHoleClient and HakaiClient, and sounds are checked through
 * method_1483.
 */
package dev.bigbang.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bigbang.BigBangMod;

import host.Start;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1113;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_7923;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The client's jobs that BigBangClient joins, run as the start joins them. */
class BigBangClientTest {
	private Start start;

	@AfterEach void stop() { if (start != null) start.stop(); }

	private boolean playing(class_1113 sound) { return start.client.method_1483().method_4877(sound); }
	/**
	 * The client world's method_8510 value. Cue start ticks below are set relative to it.
	 */
	private long now() { return start.client.field_1687.method_8510(); }
	private UUID me() { return start.player.method_5667(); }

	@SuppressWarnings("unchecked")
	private static <T> T hidden(Class<?> owner, String name) throws ReflectiveOperationException {
		var field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(null);
	}

	/** A Kamehameha cue's stamp: version, dimension, cast id, start tick. */
	private static class_2540 stamp(class_2540 buf, int version, class_2960 dimension, long started) {
		// This is written after the body, because charge and blast fill the buffer first, so the
		// stamp trails the payload.
		buf.method_10804(version);
		buf.method_10812(dimension);
		buf.method_10797(UUID.randomUUID());
		buf.writeLong(started);
		return buf;
	}

	/**
	 * A charge body: the owner id, then the duration in ticks.
	 */
	private static class_2540 charge(UUID owner, int duration) {
		class_2540 buf = PacketByteBufs.create();
		buf.method_10797(owner);
		buf.method_10804(duration);
		return buf;
	}

	/** A blast of range 30 at speed 3 with hold 10 and fade 10: it lives 30 ticks. */
	private static class_2540 blast(UUID owner) {
		class_2540 buf = PacketByteBufs.create();
		buf.method_10797(owner);
		// Nine doubles with 30 and 3 among them, then hold and fade of 10 each. That gives the
		// stated life of 30 / 3 + 10 + 10 = 30 ticks.
		for (double v : new double[] {0.5, 2, 0.5, 0, 0, 1, 30, 2, 3}) buf.writeDouble(v);
		buf.method_10804(10);
		buf.method_10804(10);
		return buf;
	}

	@Test void kamehamehaChargeStoresItsSoundAndTheBlastEndsIt() {
		start = new Start();
		start.use(BigBangMod.FUSION_CORE);
		start.tick();
		BigBangClient.Charge charge = BigBangClient.CHARGES.get(me());
		assertNotNull(charge, "the charge packet stores a charge");
		assertTrue(playing(charge.sound()));
		// chargeTicks plus 2 lets the server's blast arrive. The blast removes the charge, stops
		// its sound and adds one blast owned by the player.
		start.tick(BigBangMod.CONFIG.chargeTicks + 2);
		assertFalse(BigBangClient.CHARGES.containsKey(me()), "the blast ends the charge");
		assertFalse(playing(charge.sound()), "and stops its sound");
		assertEquals(1, BigBangClient.BLASTS.size());
		assertEquals(me(), BigBangClient.BLASTS.get(0).owner);
	}

	@Test void staleForeignAndOtherVersionCuesChangeNothing() {
		start = new Start();
		// 200 ticks keeps the server's own charge running past every cue below.
		BigBangMod.CONFIG.chargeTicks = 200;
		start.use(BigBangMod.FUSION_CORE);
		start.tick(40);
		BigBangClient.Charge charge = BigBangClient.CHARGES.get(me());
		class_2960 here = start.client.field_1687.method_27983().method_29177(), elsewhere = BigBangMod.id("pretty_void");
		// Each cue would replace or end his charge if it were taken; all of them start after it.
		// At arrival (the next tick) a charge of 0 ticks that began 20 ticks ago is stale, and so
		// is the 30-tick blast that began 30 ticks ago.
		ClientPlayNetworking.deliver(BigBangMod.CHARGE_PACKET, stamp(charge(me(), 0), 1, here, now() - 20));
		ClientPlayNetworking.deliver(BigBangMod.BLAST_PACKET, stamp(blast(me()), 1, here, now() - 30));
		ClientPlayNetworking.deliver(BigBangMod.CHARGE_PACKET, stamp(charge(me(), 60), 1, elsewhere, now() + 1));
		ClientPlayNetworking.deliver(BigBangMod.BLAST_PACKET, stamp(blast(me()), 1, elsewhere, now() + 1));
		// Version 2 is refused on delivery with IllegalArgumentException, for both kinds.
		assertThrows(IllegalArgumentException.class, () -> ClientPlayNetworking.deliver(BigBangMod.CHARGE_PACKET, stamp(charge(me(), 60), 2, here, now() + 1)));
		assertThrows(IllegalArgumentException.class, () -> ClientPlayNetworking.deliver(BigBangMod.BLAST_PACKET, stamp(blast(me()), 2, here, now() + 1)));
		start.tick();
		// The charge object from before the cues is still the one stored, and its sound still
		// plays.
		assertSame(charge, BigBangClient.CHARGES.get(me()));
		assertTrue(playing(charge.sound()));
		assertTrue(BigBangClient.BLASTS.isEmpty());
		// In time and for this dimension, a new charge replaces his charge and its sound, and a
		// blast ends the new one.
		ClientPlayNetworking.deliver(BigBangMod.CHARGE_PACKET, stamp(charge(me(), 60), 1, here, now() + 1));
		start.tick();
		BigBangClient.Charge next = BigBangClient.CHARGES.get(me());
		// A different Charge object is stored, and only its sound plays.
		assertTrue(next != charge && playing(next.sound()) && !playing(charge.sound()));
		ClientPlayNetworking.deliver(BigBangMod.BLAST_PACKET, stamp(blast(me()), 1, here, now() + 1));
		start.tick();
		assertFalse(BigBangClient.CHARGES.containsKey(me()) || playing(next.sound()));
		assertEquals(1, BigBangClient.BLASTS.size());
	}

	@Test void prettyBlackHolePacketsCreateUpdateAndEndItsEffect() {
		start = new Start();
		start.use(BigBangMod.PRETTY_BLACK_HOLE);
		start.tick(2);
		PrettyBlackHoleClient.Effect effect = PrettyBlackHoleClient.local();
		assertNotNull(effect, "pbh_start creates the effect");
		assertTrue(PrettyBlackHoleClient.audioPlaying());
		boolean fragments = false;
		// Waits up to 1000 ticks for phase 1, noting on the way whether fragments were ever
		// non-empty.
		for (int i = 0; i < 1000 && effect.phase == 0; i++) { start.tick(); fragments |= !effect.fragments.isEmpty(); }
		assertTrue(fragments, "pbh_blocks brings fragments");
		assertTrue(effect.consumed > 0 && effect.radius > 0.65f && effect.phase == 1, "pbh_update feeds it and moves it to the cinematic");
		// The server's own pbh_end comes in the tick that sends him to the void, whose clear would
		// hide it, so the end is sent here.
		class_2540 end = PacketByteBufs.create();
		end.method_10797(effect.id);
		ClientPlayNetworking.deliver(BigBangMod.PBH_END, end);
		start.tick();
		assertFalse(PrettyBlackHoleClient.EFFECTS.containsValue(effect), "pbh_end removes it");
	}

	@Test void hakaiPacketsCreateReleaseAndEndItsEffect() {
		start = new Start();
		start.use(BigBangMod.HAKAI);
		start.tick();
		HakaiClient.Effect effect = HakaiClient.EFFECTS.get(start.mob.method_5667());
		assertNotNull(effect, "hakai_start creates the effect on the target");
		assertEquals(me(), effect.owner);
		assertTrue(HakaiClient.musicPlaying(effect));
		assertFalse(effect.released || effect.casterReleased);
		// Waits up to 600 ticks for the effect to leave EFFECTS, then checks its flags on the
		// reference kept here.
		for (int i = 0; i < 600 && HakaiClient.EFFECTS.containsValue(effect); i++) start.tick();
		assertTrue(effect.released && effect.casterReleased && !effect.cancelled, "hakai_end erased it and hakai_unlock freed the caster");
		assertFalse(HakaiClient.EFFECTS.containsValue(effect), "then it is gone");
	}

	@Test void leavingTheWorldClearsTheStateAndStopsItsSounds() throws ReflectiveOperationException {
		start = new Start();
		start.use(BigBangMod.HAKAI);
		start.tick();
		// The caster is locked now, so the black hole, a charge and a blast come as packets.
		class_2540 hole = PacketByteBufs.create();
		// PBH_START body: the effect id, the owner, three doubles of 4, the start tick, and the
		// varints 200, 300 and 100.
		hole.method_10797(UUID.randomUUID());
		hole.method_10797(me());
		for (int i = 0; i < 3; i++) hole.writeDouble(4);
		hole.writeLong(now());
		for (int v : new int[] {200, 300, 100}) hole.method_10804(v);
		ClientPlayNetworking.deliver(BigBangMod.PBH_START, hole);
		ClientPlayNetworking.deliver(BigBangMod.CHARGE_PACKET, charge(me(), 60));
		// The blast is owned by a random id, so the player's charge delivered just before stays
		// stored.
		ClientPlayNetworking.deliver(BigBangMod.BLAST_PACKET, blast(UUID.randomUUID()));
		start.tick();
		// Sounds are gathered before the disconnect so they can be checked after it. More than
		// three must all be playing.
		List<class_1113> sounds = new ArrayList<>();
		sounds.addAll(hidden(PrettyBlackHoleClient.class, "SOUNDS"));
		sounds.addAll(hidden(HakaiClient.class, "SOUNDS"));
		sounds.add(BigBangClient.CHARGES.get(me()).sound());
		assertFalse(PrettyBlackHoleClient.EFFECTS.isEmpty() || HakaiClient.EFFECTS.isEmpty() || BigBangClient.BLASTS.isEmpty());
		assertTrue(sounds.size() > 3 && sounds.stream().allMatch(this::playing));
		// The disconnect alone empties all four collections and stops every sound. The server is
		// stopped by hand and start nulled, so AfterEach does nothing.
		start.client.disconnect();
		assertTrue(BigBangClient.CHARGES.isEmpty() && BigBangClient.BLASTS.isEmpty() && PrettyBlackHoleClient.EFFECTS.isEmpty() && HakaiClient.EFFECTS.isEmpty());
		assertTrue(sounds.stream().noneMatch(this::playing), "every sound stops at once");
		start.server.stop();
		start = null;
	}

	@Test void theSkipKeyIsRegisteredAndSkipsTheCinematic() {
		start = new Start();
		// The skip key must be among the registered bindings. Pressing it while the black hole
		// effect runs sets skipped.
		assertTrue(class_304.all().stream().anyMatch(k -> k.getTranslationKey().equals("key.bigbang100x.skip")));
		start.use(BigBangMod.PRETTY_BLACK_HOLE);
		start.tick(2);
		start.press("key.bigbang100x.skip");
		start.tick();
		assertTrue(PrettyBlackHoleClient.local().skipped);
	}

	@Test void everyItemNameTooltipKeyAndTabHasAnEnglishLine() throws Exception {
		start = new Start();
		JsonObject lang;
		try (var in = new InputStreamReader(getClass().getResourceAsStream("/assets/bigbang100x/lang/en_us.json"), StandardCharsets.UTF_8)) {
			lang = JsonParser.parseReader(in).getAsJsonObject();
		}
		// Gathers keys from four sources: the ABILITIES display string, item.bigbang100x.<path>
		// for each item in the bigbang100x namespace, each tooltip line whose text starts with
		// tooltip., and every binding's translation key. All must be in en_us.json. More than 60
		// keys shows the gathering found them.
		List<String> keys = new ArrayList<>(List.of(BigBangMod.ABILITIES.getDisplayName().getString()));
		for (class_1792 item : class_7923.field_41178) {
			class_2960 id = class_7923.field_41178.method_10221(item);
			if (!id.method_12836().equals("bigbang100x")) continue;
			keys.add("item.bigbang100x." + id.method_12832());
			List<class_2561> lines = new ArrayList<>();
			item.method_7851(new class_1799(item), start.client.field_1687, lines, class_1836.BASIC);
			for (class_2561 line : lines) if (line.getString().startsWith("tooltip.")) keys.add(line.getString());
		}
		for (class_304 binding : class_304.all()) keys.add(binding.getTranslationKey());
		assertTrue(keys.size() > 60);
		assertEquals(List.of(), keys.stream().filter(k -> !lang.has(k)).toList());
	}
}
