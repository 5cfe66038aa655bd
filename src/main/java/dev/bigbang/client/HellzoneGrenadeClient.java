package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.BlastSounds;
import dev.bigbang.HellzoneGrenadeManager;
import dev.bigbang.HellzoneGrenadeMath;
import dev.bigbang.PresentationLedger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1101;
import net.minecraft.class_1113;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_290;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_746;

/** Client-only presentation state for Hellzone Grenade casts: active effects, terrain samples,
 the caster's arm pose and the cast's sounds, all driven by world time and `HellzoneGrenadeMath`. */
public final class HellzoneGrenadeClient {
	/**
	 * Insertion order matters: when 32 casts are active, the START handler evicts the first key,
	 * which is the oldest accepted cast.
	 */
	public static final Map<UUID, Effect> EFFECTS = new LinkedHashMap<>();
	private static final List<Cue> SOUNDS = new ArrayList<>();
	private static final PresentationLedger LEDGER = new PresentationLedger();

	public static final class Effect {
		public final UUID id, owner;
		public final long started;
		public final int target;
		public final class_243 origin, aim;
		public class_243 contact;
		float lastAge;
		public List<TerrainPatch> terrain = List.of();
		private boolean sampled;

		public Effect(UUID id, UUID owner, long start, int target, class_243 origin, class_243 aim, class_243 contact) {
			this.id = id;
			this.owner = owner;
			started = start;
			this.target = target;
			this.origin = origin;
			this.aim = aim;
			this.contact = contact;
		}

		public float age(float delta) {
			class_638 world = class_310.method_1551().field_1687;
			// Without a world the age is 227, outside the START window of -8 to 226 and past 180,
			// so locked() reports nothing.
			return world == null ? 227 : (float) (world.method_8510() - started) + delta;
		}
	}

	/** A surface block sampled around the impact point: the centre of its top face and its map
	 colour as RGB floats, captured once so the renderer never reads the world again. */
	public record TerrainPatch(class_243 source, float[] tint) {}

	private static List<TerrainPatch> terrain(class_243 contact) {
		class_638 world = class_310.method_1551().field_1687;
		List<TerrainPatch> out = new ArrayList<>();
		if (world == null || !BigBangMod.CONFIG.destroyTerrain)
			return out;
		for (int i = 0; i < 16; i++) {
			double a = i * 2.3999632297;
			// Radius grows with the square root of the index: i = 0 gives 1.2 blocks, i = 15 gives
			// 1.2 + 4.7 = 5.9 blocks.
			double d = 1.2 + Math.sqrt(i / 15.0) * 4.7;
			// Each column starts 2 blocks above the contact point and the scan below covers 10
			// blocks, down to 7 below it.
			class_2338 column = class_2338.method_49638(contact.method_1031(Math.cos(a) * d, 2, Math.sin(a) * d));
			if (!world.method_22340(column))
				continue;
			for (int down = 0; down < 10; down++) {
				class_2338 pos = column.method_10087(down);
				class_2680 state = world.method_8320(pos);
				if (!state.method_26215() && !state.method_26164(BigBangMod.PROTECTED)
						&& (BigBangMod.CONFIG.destroyUnbreakable
								|| state.method_26214(world, pos) >= 0)
						&& !state.method_31709()
						&& !state.method_26220(world, pos).method_1110()) {
					// First solid surface block in this column: keep its map colour as raw floats.
					int rgb = state.method_26205(world, pos).field_16011;
					// For example, 0x7F3300 becomes about 0.498, 0.2 and 0.
					float[] tint = { (rgb >> 16 & 255) / 255f, (rgb >> 8 & 255) / 255f, (rgb & 255) / 255f };
					// Block centre plus half a block is the centre of the top face.
					out.add(new TerrainPatch(class_243.method_24953(pos).method_1031(0, .5, 0), tint));
					break;
				}
			}
		}
		return out;
	}

	private static class_243 vec(class_2540 buf) {
		return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
	}

	public static void initialize() {
		CoreShaderRegistrationCallback.EVENT.register(registry -> {
			registry.register(BigBangMod.id("hellzone_energy"), class_290.field_20887,
					shader -> HellzoneGrenadeRenderer.shader = shader);
			registry.register(BigBangMod.id("hellzone_orb"), class_290.field_20887,
					shader -> HellzoneGrenadeRenderer.orbShader = shader);
			registry.register(BigBangMod.id("hellzone_dust"), class_290.field_20887,
					shader -> HellzoneGrenadeRenderer.dustShader = shader);
		});
		WorldRenderEvents.LAST.register(HellzoneGrenadeRenderer::render);
		ClientPlayNetworking.registerGlobalReceiver(HellzoneGrenadeManager.START, (mc, _handler, buf, _response) -> {
			// Arguments are evaluated left to right, so the reads must follow the sender's order:
			// id, owner, start tick, target, origin, aim, contact.
			Effect e = new Effect(buf.method_10790(), buf.method_10790(), buf.readLong(), buf.method_10816(),
					vec(buf), vec(buf), vec(buf));
			// Everything is read from the buffer before this hand-off; the lambda runs later on
			// the client thread.
			mc.execute(() -> {
				if (mc.field_1687 != null && e.age(0) >= -8
						&& e.age(0) <= 226
						&& LEDGER.accept(e.owner, e.id, e.started, 0)) {
					if (EFFECTS.size() >= 32)
						EFFECTS.remove(EFFECTS.keySet().iterator().next());
					EFFECTS.put(e.id, e);
					// Starting just below the current age lets a cue that falls exactly on the
					// join age still count as crossed on the next tick.
					e.lastAge = e.age(0) - .01F;
					CinematicController.charging(e.owner);
					if (mc.field_1724 != null && mc.field_1724.method_5667().equals(e.owner))
						HellzoneGrenadeCamera.clear();
					// Only a cast joined in its first 10 ticks plays the charge sound.
					if (e.age(0) < 10)
						play(e, BlastSounds.HG_CHARGE, .65F, 1, e.origin);
				}
			});
		});
		ClientPlayNetworking.registerGlobalReceiver(HellzoneGrenadeManager.UPDATE, (mc, _handler, buf, _response) -> {
			UUID id = buf.method_10790();
			class_243 p = vec(buf);
			mc.execute(() -> {
				Effect e = EFFECTS.get(id);
				if (e != null)
					e.contact = p;
			});
		});
		ClientPlayNetworking.registerGlobalReceiver(HellzoneGrenadeManager.STOP, (mc, _handler, buf, _response) -> {
			UUID id = buf.method_10790();
			mc.execute(() -> {
				Effect e = EFFECTS.remove(id);
				if (e != null)
					LEDGER.accept(e.owner, id, e.started, 1);
			});
		});
	}

	/** The first active cast owned by the given player, or null. */
	public static Effect casting(UUID owner) {
		return EFFECTS.values().stream().filter(e -> e.owner.equals(owner)).findFirst().orElse(null);
	}

	public static Effect local() {
		class_746 player = class_310.method_1551().field_1724;
		return player == null ? null : casting(player.method_5667());
	}

	/** Whether a living entity is held by an active cast before detonation: as its caster, or as its
	 target once the volley has started. */
	public static boolean locked(class_1297 e) {
		// The caster is held until age 180; the target only from age 40 to 180.
		return e != null && e.method_5805() && EFFECTS.values().stream().anyMatch(x -> x.age(0) < 180 && (x.owner.equals(e.method_5667()) || x.target == e.method_5628() && x.age(0) >= 40));
	}

	public static void tick(class_310 mc) {
		class_638 world = mc.field_1687;
		if (world == null)
			return;
		// Effects are kept up to age 231, a little past the 226 accept bound.
		EFFECTS.values().removeIf(e -> e.age(0) < -8 || e.age(0) > 231
				// an effect whose caster is no longer in the world is dropped
				|| world.method_18470(e.owner) == null);
		for (Effect e : EFFECTS.values()) {
			float age = e.age(0);
			if (!e.sampled && age >= 40) {
				// terrain is sampled once, when the volley begins
				e.sampled = true;
				// The flag is set even when this is skipped, so a cast first seen after 180 never
				// samples and keeps empty terrain.
				if (age < 180)
					e.terrain = terrain(e.contact);
			}
			// Until the volley starts, the contact tracks the target at 55% of its height;
			// afterwards only UPDATE packets move it.
			if (age < 40) {
				class_1297 tracked = world.method_8469(e.target);
				if (tracked != null)
					e.contact = tracked.method_19538().method_1031(0, tracked.method_17682() * .55, 0);
			}
			for (int i = 0; i < 30; i++)
				if (crossed(e, HellzoneGrenadeMath.birth(i), age))
					play(e, BlastSounds.HG_SHOT, .18F, .93F + i % 5 * .035F,
						HellzoneGrenadeMath.hand(e.origin, e.aim, i));
			if (crossed(e, 134, age))
				play(e, BlastSounds.HG_HOLD, .48f, 1, e.contact);
			if (crossed(e, 156, age))
				play(e, BlastSounds.HG_CONVERGE, .7f, 1, e.contact);
			if (crossed(e, 180, age))
				play(e, BlastSounds.HG_IMPACT, .85f, 1, e.contact);
			e.lastAge = age;
		}
		SOUNDS.removeIf(class_1101::method_4793);
	}

	private static boolean crossed(Effect e, float cue, float age) {
		// A cue fires once, on the tick its time is passed, and not at all if that tick is 8 or
		// more ticks late, so a late join does not replay old sounds.
		return e.lastAge < cue && age >= cue && age - cue < 8;
	}

	/** Poses the caster's arms and body for their active cast; returns false when there is none. */
	public static boolean pose(class_1657 player, class_630 right, class_630 left, class_630 head, class_630 body) {
		Effect e = casting(player.method_5667());
		if (e == null)
			return false;
		float age = e.age(0), raise = (float) HellzoneGrenadeMath.smooth(age / 18.0F);
		// The command input runs from 0 at age 151 to 1 at 160; the vanish input from 0 at 176 to
		// 1 at 201.
		float command = (float) HellzoneGrenadeMath.smooth((age - 156 + 5) / 9),
			vanish = (float) (1 - HellzoneGrenadeMath.smooth((age - 180 + 4) / 25.0F));
		// While the volley fires, the arms swing alternately forward and back.
		float volley = age >= 40 && age < 100
				? (float) Math.sin((age - 40) * Math.PI * .5)
					* .32f
				: 0;
		right.field_3654 = (-1.02f * raise - volley - .47f * command) * vanish;
		left.field_3654 = (-1.02f * raise + volley - .47f * command) * vanish;
		right.field_3675 = (-.5f * raise + .4f * command) * vanish;
		left.field_3675 = (.5f * raise - .4f * command) * vanish;
		right.field_3674 = -.1f * raise * vanish;
		left.field_3674 = -right.field_3674;
		body.field_3675 = volley * .2f * vanish; // unwinding coil
		return true;
	}

	public static void clear(class_310 mc) {
		EFFECTS.clear();
		LEDGER.clear();
		HellzoneGrenadeCamera.clear();
		for (Cue s : SOUNDS)
			mc.method_1483().method_4870(s);
		SOUNDS.clear();
	}

	private static void play(Effect e, class_3414 event, float volume, float pitch, class_243 pos) {
		// Keep the number of tracked cues bounded by stopping the oldest one.
		if (SOUNDS.size() >= 128) {
			class_310.method_1551().method_1483().method_4870(SOUNDS.remove(0));
		}
		Cue cue = new Cue(e, event, volume, pitch, pos);
		SOUNDS.add(cue);
		class_310.method_1551().method_1483().method_4873(cue);
	}

	/** A cue played at a fixed position (listener-relative for the caster). While its effect is
	 active it fades with the post-detonation vanish; once the effect is gone it fades out over ten
	 ticks, and it never lives more than 100 ticks of effect age. */
	private static final class Cue extends class_1101 {
		final Effect effect;
		final float gain;
		int vanished;
		float captured;
		final long born;

		Cue(Effect e, class_3414 event, float volume, float pitch, class_243 pos) {
			super(event, class_3419.field_15248, class_5819.method_43047());
			effect = e;
			gain = volume;
			field_5442 = volume;
			field_5441 = pitch;
			field_5439 = pos.field_1352;
			field_5450 = pos.field_1351;
			field_5449 = pos.field_1350;
			born = (long) e.age(0);
			class_746 player = class_310.method_1551().field_1724;
			if (player != null && player.method_5667().equals(e.owner)) { // your own cast sounds on the inside
				field_18936 = true;
				field_5440 = class_1113.class_1114.field_5478;
				// A zero offset relative to the listener places the sound at the player.
				field_5449 = 0.0;
				field_5450 = 0.0;
				field_5439 = 0.0;
			}
		}

		@Override
		public void method_16896() {
			class_310 mc = class_310.method_1551();
			// Without a world the cue ends immediately.
			if (mc.field_1687 == null) {
				method_24876();
				return;
			}
			if (!EFFECTS.containsKey(effect.id)) {
				// The volume at the moment the effect disappeared is captured once and then faded
				// over 10 ticks.
				if (vanished == 0)
					captured = field_5442;
				if (++vanished >= 10) {
					method_24876();
					return;
				}
				field_5442 = captured * (float) (1 - HellzoneGrenadeMath.smooth(vanished / 10.0));
			} else
				field_5442 = gain * (float) (1 - HellzoneGrenadeMath.smooth((effect.age(0) - 180 - 18) / 25.0F));
			if (effect.age(0) - born > 100)
				method_24876();
		}
	}
}
