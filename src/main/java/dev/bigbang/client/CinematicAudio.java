/*
 * Drives the sound of the orbital cinematic shot. tick, called with the client, follows whichever
 * ClientBlast the controller is showing. It starts two looping sounds for that shot and fires
 * three one-shot cues at fixed ages, each at most once. All of this rests on static state that
 * tick resets whenever the shot changes and stop clears entirely. Each sound class re-checks the
 * controller on its own update, stops itself once its shot is no longer the active one, and sets
 * its volume from the timeline's gain curves.
 */
package dev.bigbang.client;

import dev.bigbang.BigBangMod;
import dev.bigbang.BlastSounds;
import dev.bigbang.CinematicTimeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1101;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3419;
import net.minecraft.class_5819;

public final class CinematicAudio {
	/**
	 * The shot the current sounds and cue flags belong to. When tick sees a different shot,
	 * everything is reset.
	 */
	private static ClientBlast tracked;
	private static RumbleSound rumble;
	private static SpaceBeamSound spaceBeam;
	private static final List<CueSound> cues = new ArrayList<>();
	private static boolean whoosh, impact, exit;

	public static void tick(class_310 mc) {
		// A shot aged 285 or more, or any shot with no world loaded, counts as no shot.
		ClientBlast current = CinematicController.active() ? CinematicController.shot() : null;
		if (current != null && (mc.field_1687 == null
				|| current.age(mc.field_1687.method_8510(), 0f) >= 285f))
			current = null;
		if (current != tracked) {
			if (rumble != null) mc.method_1483().method_4870(rumble);
			if (spaceBeam != null) mc.method_1483().method_4870(spaceBeam);
			ClientBlast next = current;
			// Cues tied to the new shot are kept and all others are stopped and removed. The copy
			// in next is needed because the lambda can only capture an effectively final variable.
			cues.removeIf(cue -> {
				if (cue.blast == next) return false;
				mc.method_1483().method_4870(cue);
				return true;
			});
			rumble = null;
			spaceBeam = null;
			exit = impact = whoosh = false;
			tracked = current;
			if (current != null && mc.field_1687 != null) {
				// When picking up a shot already in progress, treat cues that are well
				// past their mark as already played.
				float age = current.age(mc.field_1687.method_8510(), 0f);
				// Each threshold is its cue mark plus 4. For example, joining a shot at age 100
				// marks the whoosh as done but still plays the impact at 140.
				whoosh = age > 54f;
				impact = age > 144f;
				exit = age > 159f;
			}
		}
		if (current == null || mc.field_1687 == null) return;
		if (!BigBangMod.CONFIG.orbitalCutaway) return;
		float age = current.age(mc.field_1687.method_8510(), 0f);
		// The rumble field doubles as the marker that both loops have started for this shot, so
		// they begin once between ages 50 and 260.
		if (rumble == null && age > 50f && age < 260f) {
			rumble = new RumbleSound(current);
			spaceBeam = new SpaceBeamSound(current);
			mc.method_1483().method_4873(rumble);
			mc.method_1483().method_4873(spaceBeam);
		}
		// Cues are only considered when audioGain is at least 1. A cue whose mark passes while the
		// gain is lower is then skipped late by the four-tick window.
		if (CinematicTimeline.audioGain(age) < 1f) return;
		// Each cue fires at most once; if the age has already moved more than four
		// ticks past its mark, it is skipped instead of played late.
		if (!whoosh && age >= 50f) {
			whoosh = true;
			if (age - 50f <= 4f) play(BlastSounds.WHOOSH, .85f, 1f);
		}
		if (!impact && age >= 140f) {
			impact = true;
			if (age - 140f <= 4f) play(BlastSounds.MOON_IMPACT, 1f, 1f);
		}
		if (!exit && age >= 155f) {
			exit = true;
			if (age - 155f <= 4f) play(BlastSounds.BREAKTHROUGH, .85f, 1f);
		}
	}

	public static void play(class_3414 event, float volume, float pitch) {
		class_310 mc = class_310.method_1551();
		ClientBlast shot = CinematicController.shot();
		// During an active shot the cue is tracked so it fades and stops with the shot. Otherwise
		// a plain one-off sound is played at the same volume and pitch.
		if (shot != null && CinematicController.active()) {
			CueSound cue = new CueSound(event, volume, pitch, shot);
			cues.add(cue);
			mc.method_1483().method_4873(cue);
		} else mc.method_1483().method_4873(new class_1109(
				event.method_14833(),
				class_3419.field_15248,
				volume,
				pitch,
				class_5819.method_43047(),
				false,
				0,
				class_1113.class_1114.field_5478,
				0.0,
				0.0,
				0.0,
				true
		));
	}

	/**
	 * Stops every sound tracked here and clears all state, so the next tick treats any shot as
	 * new.
	 */
	public static void stop(class_310 mc) {
		if (rumble != null) mc.method_1483().method_4870(rumble);
		if (spaceBeam != null) mc.method_1483().method_4870(spaceBeam);
		for (CueSound cue : cues) mc.method_1483().method_4870(cue);
		cues.clear();
		rumble = null;
		spaceBeam = null;
		tracked = null;
		exit = impact = whoosh = false;
	}

	private static final class CueSound extends class_1101 {
		final ClientBlast blast;
		/**
		 * The base volume; update sets the volume to gain times the timeline fade on every call.
		 */
		final float gain;

		CueSound(class_3414 event, float gain, float pitch, ClientBlast blast) {
			super(event, class_3419.field_15248, class_5819.method_43047());
			this.blast = blast;
			this.gain = gain;
			field_18936 = true;
			field_5440 = class_1113.class_1114.field_5478;
			field_5442 = gain;
			field_5441 = pitch;
		}

		@Override
		public void method_16896() {
			class_310 mc = class_310.method_1551();
			if (mc.field_1687 == null || !CinematicController.active()
					|| CinematicController.shot() != blast) {
				method_24876();
				return;
			}
			float fade = CinematicTimeline.audioGain(blast.age(mc.field_1687.method_8510(), 0f));
			if (fade <= 0f) {
				method_24876();
				return;
			}
			field_5442 = gain * fade;
		}
	}

	private static final class RumbleSound extends class_1101 {
		final ClientBlast blast;

		RumbleSound(ClientBlast blast) {
			super(BlastSounds.RUMBLE, class_3419.field_15248, class_5819.method_43047());
			this.blast = blast;
			field_18936 = true;
			field_5440 = class_1113.class_1114.field_5478;
			field_5446 = true;
			field_5442 = .01f;
		}

		@Override
		public void method_16896() {
			class_310 mc = class_310.method_1551();
			if (mc.field_1687 == null || !BigBangMod.CONFIG.orbitalCutaway
					|| !CinematicController.active()
					|| CinematicController.shot() != blast) {
				method_24876();
				return;
			}
			float age = blast.age(mc.field_1687.method_8510(), 0f);
			float gain = CinematicTimeline.spaceAudioGain(age, true);
			if (gain <= 0f) {
				// The loop flag is cleared before stopping so the looping sound does not continue.
				field_5446 = false;
				method_24876();
				return;
			}
			// The volume rises from .29 by up to .16 times smooth(age/60), then is scaled by the
			// space and pressure gains. The pitch moves from .9 by .12 times the orbit progress.
			field_5442 = (.29f + .16f * CinematicTimeline.smooth(age / 60f))
					* gain * CinematicTimeline.pressureGain(age);
			field_5441 = .9f + .12f * CinematicTimeline.orbitProgress(age);
		}
	}

	private static final class SpaceBeamSound extends class_1101 {
		final ClientBlast blast;

		SpaceBeamSound(ClientBlast blast) {
			super(BlastSounds.BEAM, class_3419.field_15248, class_5819.method_43047());
			this.blast = blast;
			field_18936 = true;
			field_5440 = class_1113.class_1114.field_5478;
			field_5446 = true;
			field_5442 = .01f;
		}

		@Override
		public void method_16896() {
			class_310 mc = class_310.method_1551();
			if (mc.field_1687 == null || !BigBangMod.CONFIG.orbitalCutaway
					|| !CinematicController.active()
					|| CinematicController.shot() != blast) {
				method_24876();
				return;
			}
			float age = blast.age(mc.field_1687.method_8510(), 0f);
			float gain = CinematicTimeline.spaceAudioGain(age, true);
			if (gain <= 0f) {
				field_5446 = false;
				method_24876();
				return;
			}

			// Unlike the rumble, the beam uses a fixed base volume of .42 and never changes pitch.
			field_5442 = .42f * gain * CinematicTimeline.pressureGain(age);
		}
	}
}
