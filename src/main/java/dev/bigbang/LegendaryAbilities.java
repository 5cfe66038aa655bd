/*
 * Combines the per-ability managers into single queries, so callers can ask whether an entity is
 * held by any ability, whether a player is casting or otherwise busy, and how many casts are
 * active. It can also clear every manager at once. Each query ORs or sums its own list of manager
 * calls, and the lists differ: SupernovaManager, for example, appears in casting and frozen but
 * not in reserved. A new ability manager therefore has to be added to each list it should take
 * part in.
 */
package dev.bigbang;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

public final class LegendaryAbilities {
    /**
     * A null entity is never reserved. A frozen entity always counts as reserved.
     */
    public static boolean reserved(class_1297 entity) {
        return entity != null && (frozen(entity)
                || DragonFistManager.reserves(entity)
                || StardustBreakerManager.reserves(entity)
                || TimeSkipManager.reserves(entity)
                || HellzoneGrenadeManager.reserves(entity)
                || SpiritSwordManager.reserves(entity)
                || SpecialBeamCannonManager.reserves(entity)
                || NeoTriBeamManager.reserves(entity)
                || ArcaneManager.reserves(entity));
    }

    public static boolean casting(UUID id) {
        return SupernovaManager.casting(id)
                || DragonFistManager.casting(id)
                || FinalExplosionManager.casting(id)
                || SuperGhostManager.casting(id)
                || StardustBreakerManager.casting(id)
                || TimeSkipManager.casting(id)
                || HellzoneGrenadeManager.casting(id)
                || SpiritSwordManager.casting(id)
                || SpecialBeamCannonManager.casting(id)
                || NeoTriBeamManager.casting(id)
                || ArcaneManager.casting(id);
    }

    /**
     * Also counts as busy when player.method_6115() is true, when the player is reserved, when a
     * death beam is casting, or when a pretty black hole is active for the player's UUID.
     */
    public static boolean busy(class_3222 player) {
        return casting(player.method_5667()) || player.method_6115() || reserved(player)
                || DeathBeamManager.casting(player.method_5667())
                || PrettyBlackHoleManager.active(player.method_5667()) != null;
    }

    /**
     * Unlike busy, this ignores reserved and instead includes HakaiManager's caster lock.
     */
    public static boolean defenseBusy(class_3222 player) {
        return casting(player.method_5667()) || player.method_6115()
                || DeathBeamManager.casting(player.method_5667())
                || HakaiManager.casterLocked(player.method_5667())
                || PrettyBlackHoleManager.active(player.method_5667()) != null;
    }

    /**
     * Dereferences entity without a null check. When the entity's world has field_9236 set, it
     * returns false without asking any manager.
     */
    public static boolean frozen(class_1297 entity) {
        return !entity.method_37908().field_9236
                && (SupernovaManager.frozen(entity)
                || HakaiManager.frozen(entity)
                || DragonFistManager.frozen(entity)
                || FinalExplosionManager.frozen(entity)
                || SuperGhostManager.frozen(entity)
                || StardustBreakerManager.frozen(entity)
                || TimeSkipManager.frozen(entity)
                || HellzoneGrenadeManager.frozen(entity)
                || SpiritSwordManager.frozen(entity)
                || SpecialBeamCannonManager.frozen(entity)
                || NeoTriBeamManager.frozen(entity)
                || ArcaneManager.frozen(entity));
    }

    public static int activeCount() {
        return SupernovaManager.activeCount()
                + DragonFistManager.activeCount()
                + FinalExplosionManager.activeCount()
                + SuperGhostManager.activeCount()
                + StardustBreakerManager.activeCount()
                + TimeSkipManager.activeCount()
                + HellzoneGrenadeManager.activeCount()
                + SpiritSwordManager.activeCount()
                + SpecialBeamCannonManager.activeCount()
                + NeoTriBeamManager.activeCount()
                + ArcaneManager.activeCount();
    }

    /**
     * Also clears KiAbilityCombat, which is not a manager that activeCount sums.
     */
    public static void clear() {
        SupernovaManager.clear();
        DragonFistManager.clear();
        FinalExplosionManager.clear();
        SuperGhostManager.clear();
        StardustBreakerManager.clear();
        TimeSkipManager.clear();
        HellzoneGrenadeManager.clear();
        SpiritSwordManager.clear();
        SpecialBeamCannonManager.clear();
        NeoTriBeamManager.clear();
        ArcaneManager.clear();
        KiAbilityCombat.clear();
    }
}
