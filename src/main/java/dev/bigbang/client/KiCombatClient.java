/*
 * Keeps a per-cast record of which players have been seen as protected fighters, and builds stance
 * checks on it. fighter adds a player's UUID to the set keyed by the cast object whenever
 * protectedFighter holds, then keeps answering true for that pair even after the player stops
 * qualifying. The tick handler that initialize registers empties the record when the client world
 * reference changes. It then passes every target of the published technique effects through
 * fighter, so latches form each tick. ownsCast and mobileDefender combine the technique clients'
 * casting lookups.
 */
package dev.bigbang.client;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1657;

/** Shared stance policy for fighters caught in a technique. */
public final class KiCombatClient {
    /**
     * Weak keys drop an entry once its cast object is no longer strongly referenced; each value
     * holds the latched player UUIDs.
     */
    private static final Map<Object, Set<UUID>> LATCHES = new WeakHashMap<>();
    /**
     * Last client world seen by the tick handler, compared by reference only.
     */
    private static Object world;

    /** True once a player has been seen as a protected fighter for this cast. The latch
     * remains while the cast object is alive, or until the world changes. */
    public static boolean fighter(class_1297 entity, Object caster) {
        // A null entity, which the tick loop passes when an id resolves to nothing, fails
        // instanceof and returns false here.
        if (!(entity instanceof class_1657)) return false;
        if (KiClient.protectedFighter(entity)) {
            LATCHES.computeIfAbsent(caster, ignored -> new HashSet<>()).add(entity.method_5667());
        }
        // Read separately from the add, so a player latched on an earlier call stays true after
        // protectedFighter turns false.
        Set<UUID> latched = LATCHES.get(caster);
        return latched != null && latched.contains(entity.method_5667());
    }

    public static void initialize() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Runs before the null check, so leaving a world also clears the latches, once.
            if (client.field_1687 != world) { LATCHES.clear(); world = client.field_1687; }
            if (client.field_1687 == null) return;
            for (ArcaneClient.Effect effect : ArcaneClient.EFFECTS.values())
                fighter(client.field_1687.method_8469(effect.target), effect);
            for (dev.bigbang.client.PrecisionClient.Effect effect : PrecisionClient.EFFECTS.values())
                fighter(client.field_1687.method_8469(effect.target), effect);
            for (dev.bigbang.client.HakaiClient.Effect effect : HakaiClient.EFFECTS.values())
                fighter(client.field_1687.method_8469(effect.targetId), effect);
            for (dev.bigbang.client.DragonFistClient.Effect effect : DragonFistClient.EFFECTS.values())
                fighter(client.field_1687.method_8469(effect.target), effect);
            for (dev.bigbang.client.StardustBreakerClient.Effect effect : StardustBreakerClient.EFFECTS.values())
                fighter(client.field_1687.method_8469(effect.target), effect);
            for (dev.bigbang.client.HellzoneGrenadeClient.Effect effect : HellzoneGrenadeClient.EFFECTS.values())
                fighter(client.field_1687.method_8469(effect.target), effect);
            for (dev.bigbang.client.TimeSkipClient.Effect effect : TimeSkipClient.EFFECTS.values())
                for (int entityId : effect.held.keySet()) fighter(client.field_1687.method_8469(entityId), effect);
        });
    }

    /** True when the entity is currently casting any technique. */
    public static boolean ownsCast(class_1297 entity) {
        if (entity == null) return false;
        UUID id = entity.method_5667();
        // Hakai is checked through a lock on the entity instead of a casting lookup by UUID.
        return ArcaneClient.casting(id) != null || PrecisionClient.casting(id) != null
                || DragonFistClient.casting(id) != null
                || StardustBreakerClient.casting(id) != null
                || TimeSkipClient.casting(id) != null
                || HellzoneGrenadeClient.casting(id) != null
                || FinalExplosionClient.casting(id) != null
                || SuperGhostClient.casting(id) != null
                || HakaiClient.casterLocked(entity);
    }

    /** A protected player fighter who is not casting a technique of their own. */
    public static boolean mobileDefender(class_1297 entity) {
        return entity instanceof class_1657 && KiClient.protectedFighter(entity) && !ownsCast(entity);
    }

    private KiCombatClient() {}
}
