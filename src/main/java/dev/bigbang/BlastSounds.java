/*
 * Declares the mod's sound events and registers them in the sound event registry, together with
 * eleven more that are known only by name. Each constant is built from BigBangMod.id and is not in
 * the registry until register() runs. Every constant declared here appears in exactly one register
 * call.
 */
package dev.bigbang;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

/** Custom sound events. */
public final class BlastSounds {
    /**
     * method_47908 builds each event from an id without a fixed range. The id must match an entry
     * in the mod's sounds.json for clients to find the audio.
     */
    public static final class_3414 PBH_SUMMON = class_3414.method_47908(BigBangMod.id("pbh_summon"));
    public static final class_3414 PBH_GROW = class_3414.method_47908(BigBangMod.id("pbh_grow"));
    public static final class_3414 PBH_CRITICAL = class_3414.method_47908(BigBangMod.id("pbh_critical"));
    public static final class_3414 PBH_IMPLODE = class_3414.method_47908(BigBangMod.id("pbh_implode"));
    public static final class_3414 PBH_VOID = class_3414.method_47908(BigBangMod.id("pbh_void"));
    public static final class_3414 DISC_CHARGE = class_3414.method_47908(BigBangMod.id("disc_charge"));
    public static final class_3414 DISC_THROW = class_3414.method_47908(BigBangMod.id("disc_throw"));
    public static final class_3414 DISC_FLIGHT = class_3414.method_47908(BigBangMod.id("disc_flight"));
    public static final class_3414 DISC_SLICE = class_3414.method_47908(BigBangMod.id("disc_slice"));
    public static final class_3414 DISC_SPACE = class_3414.method_47908(BigBangMod.id("disc_space"));
    public static final class_3414 DISC_MOON = class_3414.method_47908(BigBangMod.id("disc_moon"));
    public static final class_3414 CHARGE = class_3414.method_47908(BigBangMod.id("charge"));
    public static final class_3414 FIRE = class_3414.method_47908(BigBangMod.id("fire"));
    public static final class_3414 BEAM = class_3414.method_47908(BigBangMod.id("beam"));
    public static final class_3414 EARTH_BEAM = class_3414.method_47908(BigBangMod.id("earth_beam"));
    public static final class_3414 RUMBLE = class_3414.method_47908(BigBangMod.id("rumble"));
    public static final class_3414 SPARK = class_3414.method_47908(BigBangMod.id("spark"));
    public static final class_3414 WHOOSH = class_3414.method_47908(BigBangMod.id("whoosh"));
    public static final class_3414 MOON_IMPACT = class_3414.method_47908(BigBangMod.id("moon_impact"));
    public static final class_3414 BREAKTHROUGH = class_3414.method_47908(BigBangMod.id("breakthrough"));
    public static final class_3414 SPIRIT_CHARGE = class_3414.method_47908(BigBangMod.id("spirit_charge"));
    public static final class_3414 SPIRIT_GATHER = class_3414.method_47908(BigBangMod.id("spirit_gather"));
    public static final class_3414 SPIRIT_THROW = class_3414.method_47908(BigBangMod.id("spirit_throw"));
    public static final class_3414 SPIRIT_FLIGHT = class_3414.method_47908(BigBangMod.id("spirit_flight"));
    public static final class_3414 SPIRIT_IMPACT = class_3414.method_47908(BigBangMod.id("spirit_impact"));
    public static final class_3414 HAKAI_BIND = class_3414.method_47908(BigBangMod.id("hakai_bind"));
    public static final class_3414 HAKAI_ERASE = class_3414.method_47908(BigBangMod.id("hakai_erase"));
    public static final class_3414 HAKAI_RELEASE = class_3414.method_47908(BigBangMod.id("hakai_release"));
    public static final class_3414 HAKAI_VOICE = class_3414.method_47908(BigBangMod.id("hakai_voice"));
    public static final class_3414 HAKAI_MUSIC = class_3414.method_47908(BigBangMod.id("hakai_music"));
    public static final class_3414 HAKAI_MUSIC_HIT = class_3414.method_47908(BigBangMod.id("hakai_music_hit"));
    public static final class_3414 DEATH_CHARGE = class_3414.method_47908(BigBangMod.id("death_charge"));
    public static final class_3414 DEATH_LAUNCH = class_3414.method_47908(BigBangMod.id("death_launch"));
    public static final class_3414 DEATH_FLIGHT = class_3414.method_47908(BigBangMod.id("death_flight"));
    public static final class_3414 DEATH_IMPACT = class_3414.method_47908(BigBangMod.id("death_impact"));
    public static final class_3414 DF_CHARGE = class_3414.method_47908(BigBangMod.id("df_charge"));
    public static final class_3414 DF_ROAR = class_3414.method_47908(BigBangMod.id("df_roar"));
    public static final class_3414 DF_IMPACT = class_3414.method_47908(BigBangMod.id("df_impact"));
    public static final class_3414 FE_CHARGE = class_3414.method_47908(BigBangMod.id("fe_charge"));
    public static final class_3414 FE_RELEASE = class_3414.method_47908(BigBangMod.id("fe_release"));
    public static final class_3414 FE_TAIL = class_3414.method_47908(BigBangMod.id("fe_tail"));
    public static final class_3414 SG_SUMMON = class_3414.method_47908(BigBangMod.id("sg_summon"));
    public static final class_3414 SG_COMMAND = class_3414.method_47908(BigBangMod.id("sg_command"));
    public static final class_3414 SG_FLIGHT = class_3414.method_47908(BigBangMod.id("sg_flight"));
    public static final class_3414 SG_IMPACT = class_3414.method_47908(BigBangMod.id("sg_impact"));
    public static final class_3414 SB_CHARGE = class_3414.method_47908(BigBangMod.id("sb_charge"));
    public static final class_3414 SB_THROW = class_3414.method_47908(BigBangMod.id("sb_throw"));
    public static final class_3414 SB_IMPACT = class_3414.method_47908(BigBangMod.id("sb_impact"));
    public static final class_3414 SB_TAIL = class_3414.method_47908(BigBangMod.id("sb_tail"));
    public static final class_3414 TS_START = class_3414.method_47908(BigBangMod.id("ts_start"));
    public static final class_3414 TS_STRIKE = class_3414.method_47908(BigBangMod.id("ts_strike"));
    public static final class_3414 TS_RETURN = class_3414.method_47908(BigBangMod.id("ts_return"));
    public static final class_3414 HG_CHARGE = class_3414.method_47908(BigBangMod.id("hg_charge"));
    public static final class_3414 HG_SHOT = class_3414.method_47908(BigBangMod.id("hg_shot"));
    public static final class_3414 HG_HOLD = class_3414.method_47908(BigBangMod.id("hg_hold"));
    public static final class_3414 HG_CONVERGE = class_3414.method_47908(BigBangMod.id("hg_converge"));
    public static final class_3414 HG_IMPACT = class_3414.method_47908(BigBangMod.id("hg_impact"));
    public static final class_3414 SS_CHARGE = class_3414.method_47908(BigBangMod.id("ss_charge"));
    public static final class_3414 SS_EXTEND = class_3414.method_47908(BigBangMod.id("ss_extend"));
    public static final class_3414 SS_SLASH = class_3414.method_47908(BigBangMod.id("ss_slash"));
    public static final class_3414 SS_IMPACT = class_3414.method_47908(BigBangMod.id("ss_impact"));
    public static final class_3414 SBC_CHARGE = class_3414.method_47908(BigBangMod.id("sbc_charge"));
    public static final class_3414 SBC_FIRE = class_3414.method_47908(BigBangMod.id("sbc_fire"));
    public static final class_3414 SBC_IMPACT = class_3414.method_47908(BigBangMod.id("sbc_impact"));
    public static final class_3414 NTB_CHARGE = class_3414.method_47908(BigBangMod.id("ntb_charge"));
    public static final class_3414 NTB_PULSE = class_3414.method_47908(BigBangMod.id("ntb_pulse"));
    public static final class_3414 NTB_AFTERMATH = class_3414.method_47908(BigBangMod.id("ntb_aftermath"));

    /**
     * Meant to run once at startup while registries are still open. Each id may be registered only
     * once across all the calls below.
     */
    public static void register() {
        // Sounds registered by id only, without a constant of their own.
        for (String name : new String[]{
                "gd_charge", "gd_cast", "gd_bind", "gd_burst",
                "mf_charge", "mf_vortex", "mf_seal",
                "cb_charge", "cb_fire", "cb_transform", "cb_finish"}) {
            // These eleven events are built and registered here only. Because no field holds them,
            // other code has to look them up in the registry by id.
            class_2960 id = BigBangMod.id(name);
            class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
        }
        // How the constants are grouped into loops has no effect on the result. A newly added
        // constant needs its own entry somewhere in this method.
        for (class_3414 sound : new class_3414[]{
                SS_CHARGE, SS_EXTEND, SS_SLASH, SS_IMPACT, SBC_CHARGE,
                SBC_FIRE, SBC_IMPACT, NTB_CHARGE, NTB_PULSE, NTB_AFTERMATH}) {
            // getId supplies the registry key, so each constant is stored under the same id it was
            // built with.
            class_2378.method_10230(class_7923.field_41172, sound.method_14833(), sound);
        }
        for (class_3414 sound : new class_3414[]{
                SB_CHARGE, SB_THROW, SB_IMPACT, SB_TAIL,
                TS_START, TS_STRIKE, TS_RETURN,
                HG_CHARGE, HG_SHOT, HG_HOLD, HG_CONVERGE, HG_IMPACT}) {
            class_2378.method_10230(class_7923.field_41172, sound.method_14833(), sound);
        }
        for (class_3414 sound : new class_3414[]{
                DF_CHARGE, DF_ROAR, DF_IMPACT, FE_CHARGE, FE_RELEASE, FE_TAIL,
                SG_SUMMON, SG_COMMAND, SG_FLIGHT, SG_IMPACT}) {
            class_2378.method_10230(class_7923.field_41172, sound.method_14833(), sound);
        }
        for (class_3414 sound : new class_3414[]{
                PBH_SUMMON, PBH_GROW, PBH_CRITICAL, PBH_IMPLODE, PBH_VOID}) {
            class_2378.method_10230(class_7923.field_41172, sound.method_14833(), sound);
        }
        for (class_3414 sound : new class_3414[]{
                DISC_CHARGE, DISC_THROW, DISC_FLIGHT,
                DISC_SLICE, DISC_SPACE, DISC_MOON}) {
            class_2378.method_10230(class_7923.field_41172, sound.method_14833(), sound);
        }
        for (class_3414 sound : new class_3414[]{
                DEATH_CHARGE, DEATH_LAUNCH, DEATH_FLIGHT, DEATH_IMPACT}) {
            class_2378.method_10230(class_7923.field_41172, sound.method_14833(), sound);
        }
        // The remaining constants are registered one call each, with the same key rule as the
        // loops above.
        class_2378.method_10230(class_7923.field_41172, HAKAI_BIND.method_14833(), HAKAI_BIND);
        class_2378.method_10230(class_7923.field_41172, HAKAI_ERASE.method_14833(), HAKAI_ERASE);
        class_2378.method_10230(class_7923.field_41172, HAKAI_RELEASE.method_14833(), HAKAI_RELEASE);
        class_2378.method_10230(class_7923.field_41172, HAKAI_VOICE.method_14833(), HAKAI_VOICE);
        class_2378.method_10230(class_7923.field_41172, HAKAI_MUSIC.method_14833(), HAKAI_MUSIC);
        class_2378.method_10230(class_7923.field_41172, HAKAI_MUSIC_HIT.method_14833(),
                HAKAI_MUSIC_HIT);
        class_2378.method_10230(class_7923.field_41172, SPIRIT_CHARGE.method_14833(), SPIRIT_CHARGE);
        class_2378.method_10230(class_7923.field_41172, SPIRIT_GATHER.method_14833(), SPIRIT_GATHER);
        class_2378.method_10230(class_7923.field_41172, SPIRIT_THROW.method_14833(), SPIRIT_THROW);
        class_2378.method_10230(class_7923.field_41172, SPIRIT_FLIGHT.method_14833(), SPIRIT_FLIGHT);
        class_2378.method_10230(class_7923.field_41172, SPIRIT_IMPACT.method_14833(), SPIRIT_IMPACT);
        class_2378.method_10230(class_7923.field_41172, CHARGE.method_14833(), CHARGE);
        class_2378.method_10230(class_7923.field_41172, FIRE.method_14833(), FIRE);
        class_2378.method_10230(class_7923.field_41172, BEAM.method_14833(), BEAM);
        class_2378.method_10230(class_7923.field_41172, EARTH_BEAM.method_14833(), EARTH_BEAM);
        class_2378.method_10230(class_7923.field_41172, RUMBLE.method_14833(), RUMBLE);
        class_2378.method_10230(class_7923.field_41172, SPARK.method_14833(), SPARK);
        class_2378.method_10230(class_7923.field_41172, WHOOSH.method_14833(), WHOOSH);
        class_2378.method_10230(class_7923.field_41172, MOON_IMPACT.method_14833(), MOON_IMPACT);
        class_2378.method_10230(class_7923.field_41172, BREAKTHROUGH.method_14833(), BREAKTHROUGH);
    }
}
