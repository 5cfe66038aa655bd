/*
 * Checks the Ki layer: armour pieces and their damage cap, the key actions driven through the
 * client, ki carried over on respawn, input that is dropped, the JSON config and the pure rules in
 * KiMath and KiAbilityCombat. Keys go through start.press and start.release and reach the server
 * as packets on KiManager.INPUT. The server's gate on that channel refills by wall time, so key
 * tests step with play, which sleeps between ticks. Results are read on both sides, from
 * KiManager.state on the server and from KiClient.STATES and KiClient.IMPACTS on the client.
 */
package dev.bigbang;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import dev.bigbang.client.KiClient;
import host.Start;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Ki armour and Ki controls, run as the start joins them, and the rules they rest on. */
class KiTest {
	private Start start;

	@AfterEach void stop() {
		// A held key stays down for the next test's client otherwise.
		if (start != null) { start.release("key.bigbang100x.ki_charge"); start.stop(); }
	}

	/**
	 * Looked up on each call, because a respawn replaces start.player.
	 */
	private KiManager.State state() { return KiManager.state(start.player); }

	/**
	 * The kind of the newest entry in KiClient.IMPACTS; the tests assert the values 0, 1, 3, 6, 7
	 * and 8.
	 */
	private int lastEvent() { return KiClient.IMPACTS.peekLast().kind(); }

	private class_3222 join(String name) {
		// The UUID comes from the name bytes, so the same name always gives the same id.
		return start.server.join(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
	}

	/**
	 * Writes each int as one raw byte, so tests can send bodies of the wrong length or unknown
	 * action values.
	 */
	private void send(int... bytes) {
		class_2540 buf = PacketByteBufs.create();
		for (int b : bytes) buf.writeByte(b);
		ClientPlayNetworking.send(KiManager.INPUT, buf);
	}

	/**
	 * Ticks with a pause of 5 ms each: the server's input gate refills in wall time (one packet per
	 * 50 ms), and a held charge key resends every 10 ticks, which the start would otherwise run in
	 * far less than the host's 500 ms.
	 */
	private void play(int ticks) {
		for (int i = 0; i < ticks; i++) {
			try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
			start.tick();
		}
	}

	private class_1282 hit() { return start.player.method_37908().method_48963().method_48815(start.mob, start.mob); }

	@Test void armourIsPutOnCountedAndAnAbilityOnHimGoesThroughKiAbilityCombat() {
		start = new Start();
		start.mob.method_31472();
		List<class_1792> pieces = List.of(KiItems.HELMET, KiItems.CHESTPLATE, KiItems.LEGGINGS, KiItems.BOOTS);
		List<String> ids = List.of("helmet", "chestplate", "leggings", "boots");
		for (int i = 0; i < 4; i++) {
			assertSame(pieces.get(i), class_7923.field_41178.method_10223(BigBangMod.id(ids.get(i))));
			start.use(pieces.get(i));
			assertEquals(i + 1, KiManager.armorPieces(start.player), "using " + ids.get(i) + " puts it on");
		}
		assertTrue(start.player.method_6047().method_7960());
		assertTrue(KiManager.isProtected(start.player));
		// Four ticks let ki_state reach the client before the count is read from KiClient.STATES.
		start.tick(4);
		assertEquals(4, KiClient.STATES.get(start.player.method_5667()).armor(), "ki_state carries the count");
		// Another player casts Stardust Breaker (300 damage) at him: four pieces cap the cast at 14.
		class_3222 caster = join("Caster");
		caster.method_5808(0.5, 1, 8.5, 180, 0);
		caster.setStackInHand(class_1268.field_5808, new class_1799(BigBangMod.STARDUST_BREAKER));
		BigBangMod.STARDUST_BREAKER.method_7836(caster.method_37908(), caster, class_1268.field_5808);
		// IMPACT + 5 ticks lets the other player's cast land. The asserts that follow expect him
		// left with 20 - 14 = 6.
		start.tick(StardustBreakerMath.IMPACT + 5);
		assertEquals(6, start.player.method_6032(), 1e-4);
		assertTrue(start.player.method_5805());
	}

	@Test void theKiKeysChargeGuardAnswerThePerfectGuardAndDash() {
		start = new Start();
		KiConfig c = KiManager.CONFIG;
		// Ki is set to 50 so that charging has room to rise.
		state().ki = 50;
		start.press("key.bigbang100x.ki_charge");
		play(2);
		assertTrue(state().charging);
		assertEquals(0, lastEvent(), "ki_event: charge started");
		// After the warm-up, ten ticks must add exactly 10 * chargePerTick.
		play(c.chargeWarmupTicks);
		float before = state().ki;
		play(10);
		assertEquals(before + 10 * c.chargePerTick, state().ki, 1e-3, "held, the key charges chargePerTick a tick");
		// Thirty ticks is longer than one lease, so the charge lasts only because the held key is
		// sent again every 10 ticks.
		play(30);
		assertTrue(state().charging, "the held key renews the charge lease");
		assertTrue(KiClient.STATES.get(start.player.method_5667()).charging(), "ki_state reached the client");
		start.release("key.bigbang100x.ki_charge");
		play(2);
		assertFalse(state().charging);
		assertEquals(1, lastEvent());
		start.press("key.bigbang100x.ki_guard");
		play(1);
		// Set to 50 after one tick, so the transform cost is seen taken from a known value on the
		// next tick.
		state().ki = 50;
		play(1);
		assertTrue(state().transforming);
		assertEquals(50 - c.transformCost, state().ki, 1e-3);
		play(c.transformTicks);
		assertTrue(state().guard);
		assertEquals(3, lastEvent(), "ki_event: guard up");
		float guarded = state().ki;
		start.press("key.bigbang100x.ki_perfect");
		play(2);
		assertEquals(6, lastEvent(), "ki_event: perfect guard");
		// The perfect guard takes 3 ki, and the guard's drain goes on for both ticks.
		assertEquals(guarded - 3 - 2 * c.guardDrainPerTick, state().ki, 1e-3, "3 ki, then the guard's drain");
		play(3);
		float dashed = state().ki;
		start.press("key.bigbang100x.ki_dash");
		play(2);
		assertEquals(8, lastEvent());
		// 0.5 at spawn plus the five-block dash.
		assertEquals(5.5, start.player.method_23321(), 1e-6, "five blocks ahead");
		// The guard is still up, so its drain is taken as well as dashCost.
		assertEquals(dashed - c.dashCost - 2 * c.guardDrainPerTick, state().ki, 1e-3);
		assertTrue(start.client.received.containsAll(List.of(KiManager.STATE, KiManager.EVENT)));
	}

	@Test void kiIsHandedOnWhenThePlayerRespawns() {
		start = new Start();
		start.press("key.bigbang100x.ki_dash");
		play(2);
		start.release("key.bigbang100x.ki_dash");
		float spent = state().ki;
		// Ki sits below maxKi by nearly dashCost after one dash.
		assertTrue(spent < KiManager.CONFIG.maxKi - KiManager.CONFIG.dashCost + 1, "the dash spent ki");
		// A hit of 100 kills him, and respawn gives a new player object.
		assertTrue(start.player.method_5643(hit(), 100));
		class_3222 dead = start.player;
		start.respawn();
		assertNotSame(dead, start.player);
		assertEquals(spent, state().ki, 1e-3, "only ki carries over");
		start.press("key.bigbang100x.ki_dash");
		play(2);
		// The new player can dash at once; the cost comes out of the ki carried over.
		assertEquals(spent - KiManager.CONFIG.dashCost, state().ki, 1e-3, "the old cooldown is dropped");
		assertEquals(5.5, start.player.method_23321(), 1e-6, "the new player dashed from the spawn");
	}

	@Test void badInputChangesNothing() {
		start = new Start();
		start.tick();
		// A two-byte body and an empty body are both ignored, and no ki_event is sent.
		send(2, 2);
		send();
		start.tick(2);
		assertFalse(state().transforming || state().guard || state().charging, "two bytes, no byte");
		assertTrue(start.client.received.stream().noneMatch(KiManager.EVENT::equals));
		// Eight inputs in one go use up the gate's four tokens, so the action 2 sent after them is
		// dropped.
		for (int i = 0; i < 8; i++) send(1);
		send(2);
		start.tick(2);
		assertFalse(state().transforming, "too fast: the gate drops it");
		// 120 ms refills the gate with more than two tokens at one per 50 ms.
		try { Thread.sleep(120); } catch (InterruptedException e) { throw new AssertionError(e); }
		// Action 5 is dropped before it can take a token or start the 3-tick debounce.
		send(5);
		send(2);
		start.tick(2);
		assertTrue(state().transforming, "once the gate refills, a good input goes through");
	}

	@Test void configIsWrittenWithDefaultsClampedAndReadOnEachStart() throws Exception {
		Path file = FabricLoader.getInstance().getConfigDir().resolve("dragonblockz-ki.json");
		Files.deleteIfExists(file);
		try {
			start = new Start();
			// With no file present, the first start writes one with the defaults maxKi 100 and
			// dashCost 12.
			assertEquals(100, JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("maxKi").getAsFloat());
			assertEquals(12, JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("dashCost").getAsFloat());
			start.stop();
			// The file is read on the next start: maxKi 20 is raised to 40, and dashCost 60 is
			// then cut down to that maxKi of 40.
			Files.writeString(file, "{\"maxKi\": 20, \"dashCost\": 60, \"chargePerTick\": 2}");
			start = new Start();
			assertEquals(40, KiManager.CONFIG.maxKi, "maxKi is clamped first");
			assertEquals(40, KiManager.CONFIG.dashCost, "then the costs, to maxKi");
			assertEquals(2, KiManager.CONFIG.chargePerTick);
			assertEquals(20, KiManager.CONFIG.guardCooldownTicks, "an absent key keeps its default");
			assertEquals(40, state().ki, "a new player starts at maxKi");
			assertEquals(40, JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("maxKi").getAsFloat(), "rewritten clamped");
		} finally {
			Files.deleteIfExists(file);
		}
	}

	@Test void kiMath() {
		// NaN and infinity both come back as the minimum.
		assertEquals(0, KiMath.clamp(Double.NaN, 0, 5));
		assertEquals(5, KiMath.clamp(Double.POSITIVE_INFINITY, 5, 9), "not finite falls back to min");
		assertEquals(100, KiMath.armorBudget(100, 0, false), "no armour, no guard: untouched");
		// Two pieces bring 100 down to 54.5. Four or more bring it to 9, the same cap a guard
		// alone puts on 100.
		assertEquals(54.5F, KiMath.armorBudget(100, 2, false), 1e-4);
		assertEquals(9, KiMath.armorBudget(100, 9, false), "more than four pieces count as four");
		assertEquals(5, KiMath.armorBudget(65, 0, true), "a guard caps fully");
		assertEquals(14, KiMath.armorBudget(181, 4, false));
		assertEquals(3, KiMath.armorBudget(3, 4, false), "never raises a small hit");
		// Without a perfect guard, 20 ki buys 5 points at 4 ki a point; 95 still lands, and
		// running out of ki breaks the guard.
		KiMath.Absorption poor = KiMath.absorb(100, 20, false);
		assertEquals(95, poor.damage(), 1e-4);
		assertEquals(20, poor.kiSpent(), 1e-4);
		assertTrue(poor.broken());
		// A perfect guard takes 9.5 of 10 for 19 ki, 2 ki a point, and the guard holds.
		KiMath.Absorption perfect = KiMath.absorb(10, 100, true);
		assertEquals(0.5F, perfect.damage(), 1e-4);
		assertEquals(19, perfect.kiSpent(), 1e-4);
		assertFalse(perfect.broken());
		// 50 of a 100 budget gives 4.5 of 9. With 8 already dealt only 1 is left, and at 9
		// nothing; a NaN or a zero budget gives 0.
		assertEquals(4.5F, KiMath.contact(50, 100, 9, 0), 1e-4, "scaled to the cast's budget");
		assertEquals(1, KiMath.contact(100, 100, 9, 8), 1e-4, "what is left of it");
		assertEquals(0, KiMath.contact(100, 100, 9, 9));
		assertEquals(0, KiMath.contact(Float.NaN, 100, 9, 0));
		assertEquals(0, KiMath.contact(10, 0, 9, 0));
	}

	@Test void inputGate() {
		// The gate starts full with four tokens at time 1e9 ns.
		KiMath.InputGate gate = new KiMath.InputGate(1_000_000_000L);
		for (int i = 0; i < 4; i++) assertTrue(gate.allow(1_000_000_000L));
		assertFalse(gate.allow(1_000_000_000L), "four at once, then nothing");
		// 25 ms refills half a token, which is not enough; at 50 ms a whole token is there.
		assertFalse(gate.allow(1_025_000_000L), "25 ms refill half a token");
		assertTrue(gate.allow(1_050_000_000L), "one per 50 ms");
		// A timestamp earlier than the last adds nothing. The last one stays at 1.05e9 ns, so
		// 1.06e9 is only 10 ms later.
		assertFalse(gate.allow(500_000_000L), "a clock that goes back adds nothing");
		assertFalse(gate.allow(1_060_000_000L), "and does not move the last update back");
		// Nine seconds later the refill has stopped at four tokens.
		assertTrue(gate.allow(10_000_000_000L));
		assertTrue(gate.allow(10_000_000_000L));
		assertTrue(gate.allow(10_000_000_000L));
		assertTrue(gate.allow(10_000_000_000L));
		assertFalse(gate.allow(10_000_000_000L), "the refill stops at four");
	}

	@Test void theGuardBreaksAtZeroKi() {
		start = new Start();
		start.tick();
		KiManager.State s = state();
		s.guard = true;
		s.guardStarted = -100;
		s.ki = 5;
		assertTrue(KiManager.isGuarding(start.player));
		// A guard alone caps 100 at 9; 7.02 of it could be absorbed but 5 ki pays for only 1.25.
		assertTrue(KiAbilityCombat.damage(start.player, hit(), 100, UUID.randomUUID(), 100));
		// The guard caps 100 at 9; 1.25 is absorbed, so 7.75 lands.
		assertEquals(20 - 7.75F, start.player.method_6032(), 1e-4);
		assertFalse(s.guard);
		assertEquals(0, s.ki);
		long now = start.player.method_51469().method_8510();
		// A broken guard can be raised again only 40 ticks on.
		assertEquals(now + 40, s.guardReady);
		start.tick(2);
		assertEquals(7, lastEvent(), "ki_event: guard broken");
		s.guard = true;
		assertFalse(KiManager.isGuarding(start.player), "a guard at zero ki does not count");
		// Half a tick's drain empties ki within one tick, and the guard breaks on that tick.
		s.ki = KiManager.CONFIG.guardDrainPerTick / 2;
		start.tick();
		assertFalse(s.guard, "the drain to zero breaks it too");
		assertEquals(0, s.ki);
	}

	@Test void kiAbilityCombatsPlayerRules() {
		start = new Start();
		class_3222 other = join("Other");
		// A hit on another player is allowed only with the flag on; himself, a null caster or an
		// invulnerable target is refused.
		assertTrue(KiAbilityCombat.playerAllowed(start.player, other, true));
		assertFalse(KiAbilityCombat.playerAllowed(start.player, other, false), "the flag off");
		assertFalse(KiAbilityCombat.playerAllowed(start.player, start.player, true), "himself");
		assertFalse(KiAbilityCombat.playerAllowed(null, other, true), "no caster");
		other.method_31549().field_7480 = true;
		assertFalse(KiAbilityCombat.playerAllowed(start.player, other, true), "invulnerable");
		other.method_31549().field_7480 = false;
		// Protected once for a cast, every later hit of that cast stays defended.
		UUID cast = UUID.randomUUID();
		assertFalse(KiAbilityCombat.fighter(other, cast));
		// Boots put on mark him protected for that cast. Taking them off does not clear the mark,
		// and a new cast id starts unmarked.
		other.method_5673(class_1304.field_6166, new class_1799(KiItems.BOOTS));
		assertTrue(KiAbilityCombat.fighter(other, cast));
		other.method_5673(class_1304.field_6166, class_1799.field_8037);
		assertTrue(KiAbilityCombat.fighter(other, cast));
		assertFalse(KiAbilityCombat.fighter(other, UUID.randomUUID()));
		// A dodging player takes nothing.
		KiManager.state(other).dashUntil = other.method_51469().method_8510() + 6;
		assertFalse(KiAbilityCombat.damage(other, hit(), 10, UUID.randomUUID(), 10));
		assertEquals(20, other.method_6032());
		KiManager.state(other).dashUntil = 0;
		start.server.disconnect(other);
		// Once disconnected he is no longer counted as connected, and abilities may not target
		// him.
		assertFalse(KiAbilityCombat.connected(other));
		assertFalse(KiAbilityCombat.playerAllowed(start.player, other, true), "gone from the player list");
	}
}
