/*
 * Routes ability damage through ki defence. A protected player hit by a cast is recorded in
 * `DEFENDED` against that cast id for 1200 ticks, so the defence keeps applying after protection
 * lapses. Defended hits are scaled by `KiManager` and retyped as ki damage. Other hits go through
 * unchanged, except that rapid hits are retyped. `execute` and `ultimate` kill outright, and only
 * `execute` honours dodging and defence.
 */
package dev.bigbang;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

/** Ki defence reuse and the two independent damage accounting classes. */
public final class KiAbilityCombat {
    public static final class_5321<class_8110> KI_DAMAGE = class_5321.method_29179(class_7924.field_42534, BigBangMod.id("ki_ability"));
    public static final class_5321<class_8110> KI_RAPID_DAMAGE = class_5321.method_29179(class_7924.field_42534, BigBangMod.id("ki_rapid_ability"));
    private KiAbilityCombat() {}

    public static boolean fighter(class_1297 e) { return e instanceof class_3222 p && KiManager.isProtected(p); }
    /**
     * Not a pure query: for protected players it records a defence entry.
     */
    public static boolean fighter(class_1297 e, UUID cast) { return e instanceof class_1309 living && defended(living, cast); }
    /**
     * Non-players always count as connected; a player must be the server's current entry for its
     * UUID.
     */
    public static boolean connected(class_1297 e) { return !(e instanceof class_3222 p) || p.method_5682() != null && p.method_5682().method_3760().method_14602(p.method_5667()) == p; }

    /** Realises the existing opt-in global boolean as per-pair friendly-fire/PvP consent. */
    public static boolean playerAllowed(class_1657 caster, class_1657 victim, boolean enabled) {
        // Requires the config flag plus checks on both the server and the caster/victim pair. A
        // teammate is allowed only when the caster's team permits friendly fire.
        return enabled && victim != caster && connected(victim) && victim.method_5805() && !victim.method_7325()
                && !victim.method_31549().field_7480 && caster != null && caster.method_5682() != null
                && caster.method_5682().method_3852() && caster.method_7256(victim)
                && (!victim.method_5722(caster) || caster.method_5781() == null || caster.method_5781().method_1205());
    }

    /**
     * Insertion order makes the first key the oldest, which the size cap evicts.
     */
    private static final Map<Contact, Long> DEFENDED = new LinkedHashMap<>();
    private record Contact(UUID victim, UUID cast) {}
    private static boolean defended(class_1309 victim, UUID cast) {
        if (!(victim instanceof class_3222 p)) return false;
        // Expired entries are purged on every call. A defence recorded at tick 1000 holds until
        // tick 2200.
        long now = p.method_51469().method_8510(); DEFENDED.entrySet().removeIf(e -> e.getValue() < now);
        Contact key = new Contact(p.method_5667(), cast);
        // Protection refreshes the expiry. Once 8,192 entries exist, a new key evicts the oldest.
        if (KiManager.isProtected(p)) { KiManager.rememberDefense(p, cast); if (!DEFENDED.containsKey(key) && DEFENDED.size() >= 8_192) DEFENDED.remove(DEFENDED.keySet().iterator().next()); DEFENDED.put(key, now + 1200L); return true; }
        return DEFENDED.containsKey(key);
    }

    public static boolean damage(class_1309 victim, class_1282 source, float raw, UUID cast, float budget) { return damage(victim, source, raw, cast, budget, false); }
    public static boolean rapidDamage(class_1309 victim, class_1282 source, float raw, UUID cast, float budget) { return damage(victim, source, raw, cast, budget, true); }
    private static boolean damage(class_1309 victim, class_1282 source, float raw, UUID cast, float budget, boolean rapid) {
        // Non-positive damage, a dead victim, or a dodging player deals nothing and returns false.
        if (raw <= 0 || !victim.method_5805()) return false;
        if (victim instanceof class_3222 p && KiManager.isDodging(p)) return false;
        if (defended(victim, cast)) {
            // `KiManager` reduces the hit against the budget, and a fully absorbed hit returns
            // false. The retyped source keeps the original direct and attacking entities.
            raw = KiManager.onAbilityHit((class_3222) victim, cast, raw, budget); if (raw <= 0) return false;
            source = new class_1282(victim.method_37908().method_30349().method_30530(class_7924.field_42534).method_40290(rapid ? KI_RAPID_DAMAGE : KI_DAMAGE), source.method_5526(), source.method_5529());
        } else if (rapid) source = new class_1282(victim.method_37908().method_30349().method_30530(class_7924.field_42534).method_40290(KI_RAPID_DAMAGE), source.method_5526(), source.method_5529());
        // Returns whatever the victim's damage call reports.
        return victim.method_5643(source, raw);
    }

    public static void execute(class_1309 victim, class_1282 source, UUID cast) {
        if (victim instanceof class_3222 p && KiManager.isDodging(p)) return;
        // A defended victim takes 100 through the normal ki path. Otherwise the death is recorded
        // with its full health plus absorption, then health is zeroed and the death handler runs.
        if (defended(victim, cast)) damage(victim, source, 100f, cast, 100f); else { victim.method_6066().method_5547(source, victim.method_6032() + victim.method_6067()); victim.method_6033(0); victim.method_6078(source); }
    }
    public static void ultimate(class_1309 victim, class_1282 source) {
        // Bypasses dodging and defence, and credits a living attacker before killing.
        if (!victim.method_5805()) return;
        if (source.method_5529() instanceof class_1309 attacker) victim.method_6015(attacker);
        victim.method_6066().method_5547(source, victim.method_6032() + victim.method_6067());
        victim.method_6033(0); victim.method_6078(source);
    }

    public static boolean captureBlocked(class_1309 victim, UUID cast) { return victim instanceof class_3222 p && KiManager.blockCapture(p, cast); }
    public static void clear() { DEFENDED.clear(); }
}
