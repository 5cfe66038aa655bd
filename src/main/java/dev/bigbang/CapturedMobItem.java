/*
 * Turns a living mob or server player into a jar or chocolate-figure item and, for mobs, brings
 * them back later. figure writes an "Arcane" compound describing the victim. capture also
 * snapshots a mob into a Ledger keyed by a random token, writes that token into the item, drops
 * the item and only then removes the mob. release looks the token up, rebuilds a fresh entity from
 * a copy of the record and spawns it; only on success does it delete the entry and use up one
 * item. The use, name and tooltip handlers all read the same "Arcane" payload.
 */
package dev.bigbang;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1324;
import net.minecraft.class_1510;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

/** A living mob or player reduced to a sealed jar item. */
public final class CapturedMobItem extends class_1792 {
    public CapturedMobItem(class_1792.class_1793 settings) { super(settings); }

    /**
     * Callers treat a null result as an item with no payload and fall back to plain behaviour.
     */
    public static class_2487 payload(class_1799 stack) { return stack.method_7941("Arcane"); }

    /** Creates the jar (or chocolate figure) item describing the victim. */
    public static class_1799 figure(class_1309 victim, boolean chocolate) {
        class_1799 stack = new class_1799(chocolate ? ArcaneItems.CHOCOLATE_FIGURE : ArcaneItems.CAPTURED_MOB);
        class_2487 root = new class_2487();
        // release refuses any jar whose Schema is not exactly 1.
        root.method_10569("Schema", 1);
        root.method_10582("Name", victim.method_5477().getString());
        // Registry id of the entity type, shown later as the first tooltip line.
        root.method_10582("EntityType", class_7923.field_41177.method_10221(victim.method_5864()).toString());
        // Player jars keep only the UUID and profile as a skull owner, with no entity data, so
        // release (which needs Kind "mob") can never act on them.
        if (victim instanceof class_3222 player) {
            root.method_10582("Kind", "player");
            root.method_25927("Player", player.method_5667());
            root.method_10566("SkullOwner", class_2512.method_10684(new class_2487(), player.method_7334()));
        } else {
            root.method_10582("Kind", "mob");
            class_2487 preview = snapshot(victim); strip(preview);
            root.method_10566("Entity", preview);
        }
        // capture later fetches this same compound by key to add its CaptureToken.
        stack.method_7959("Arcane", root);
        return stack;
    }
    /**
     * Removes identity, rider and portal-cooldown keys so a rebuilt mob does not carry over the
     * original's UUID or passengers; it runs at capture and again at release.
     */
    static void strip(class_2487 nbt) { nbt.method_10551("UUID"); nbt.method_10551("Passengers"); nbt.method_10551("PortalCooldown"); }

    /**
     * Snapshots a living entity with every registered attribute instance. Current health is stored
     * separately under "Health".
     */
    static class_2487 snapshot(class_1309 victim) {
        // Attributes the entity does not have return null and are skipped, so the list holds only
        // the victim's own attribute instances.
        class_2499 attributes = new class_2499();
        for (class_1320 attribute : class_7923.field_41190) {
            class_1324 instance = victim.method_5996(attribute);
            if (instance != null) attributes.add(instance.method_26839());
        }
        // The full entity save comes first; its "Attributes" entry is then replaced by the list
        // built above.
        class_2487 nbt = victim.method_5647(new class_2487());
        nbt.method_10566("Attributes", attributes);
        nbt.method_10548("Health", victim.method_6032());
        return nbt;
    }

    /**
     * The ledger is reached through the world's server, so the same saved data is used whatever
     * server world is passed in.
     */
    static Ledger ledger(class_3218 world) {
        return world.method_8503().method_30002().method_17983()
                .method_17924(Ledger::read, Ledger::new, "dragonblockz_mob_jars");
    }

    /** Drops a jar for a mob or player; a captured mob is stored in the ledger and removed from the world. */
    public static class_1542 capture(class_3218 w, class_1309 victim, class_243 originalFeet, boolean chocolate) {
        // Anything other than a mob or a server player returns null with nothing changed.
        if (!(victim instanceof class_1308) && !(victim instanceof class_3222)) return null;
        // All these checks happen before any item or ledger change, so a refused capture leaves no
        // trace.
        if (!victim.method_5805() || victim.method_31481() || !KiAbilityCombat.connected(victim)
                || victim.method_37908() != w || !PrecisionSupport.accessible(w, class_2338.method_49638(originalFeet))) return null;
        if (victim instanceof class_3222 captive && KiManager.isProtected(captive)) return null;
        class_1799 stack = figure(victim, chocolate);
        UUID ledgerId = null; Ledger ledger = null;
        // Only real mob jars get a ledger record. A chocolate capture of a mob still removes the
        // mob below but stores nothing to release, and player jars store nothing either.
        if (!chocolate && victim instanceof class_1308) {
            // All validation and serialisation completes before the real entity can be removed.
            class_2487 record = snapshot(victim); strip(record);
            // release resolves the entity type from this "id" key.
            record.method_10582("id", class_7923.field_41177.method_10221(victim.method_5864()).toString());
            // Records whose text form exceeds 500,000 characters are refused before the ledger is
            // even loaded.
            if (record.toString().length() > 500_000) return null;
            ledger = ledger(w)
                    ;
            // Once the ledger holds 10,000 entries, further captures are refused.
            if (ledger.entries.size() >= 10_000) return null;
            // The token links the item to its ledger record; release reads it back from the same
            // key.
            ledgerId = UUID.randomUUID(); stack.method_7941("Arcane").method_25927("CaptureToken", ledgerId);
            // Marking the ledger changed after each edit is what gets the record saved.
            ledger.entries.put(ledgerId, record); ledger.method_80();
        }
        // The jar appears 0.12 above the victim's feet and is given a small upward motion.
        class_1542 drop = new class_1542(w, originalFeet.field_1352, originalFeet.field_1351 + 0.12, originalFeet.field_1350, stack);
        drop.method_18800(0, 0.12, 0); drop.method_6982(12);
        // If the drop cannot be added to the world, the record just stored is removed again, so
        // the ledger never holds a record no item points to, and the mob is left untouched.
        if (!w.method_8649(drop)) {
            if (ledger != null) { ledger.entries.remove(ledgerId); ledger.method_80(); }
            return null;
        }
        if (victim instanceof class_1510 dragon) ArcaneDragonSupport.captured(dragon);
        // The mob is removed only after the drop exists, so no failure path loses it.
        if (victim instanceof class_1308) { victim.method_5848(); victim.method_5772(); victim.method_31472(); }
        return drop;
    }

    /**
     * Returns true only when a mob was spawned; on every false return the ledger and the stack are
     * unchanged.
     */
    public static boolean release(class_3218 w, class_3222 user, class_1799 stack, class_243 pos) {
        if (!stack.method_31574(ArcaneItems.CAPTURED_MOB) || stack.method_7960()) return false;
        class_2487 root = payload(stack);
        // Chocolate figures fail the item check, and player trophies or token-less jars fail here.
        if (root == null || root.method_10550("Schema") != 1 || !root.method_10558("Kind").equals("mob")
                || !root.method_25928("CaptureToken") || !PrecisionSupport.accessible(w, class_2338.method_49638(pos))) return false;
        Ledger ledger = ledger(w); UUID id = root.method_25926("CaptureToken");
        // A missing record means the token was already released or never stored.
        class_2487 record = ledger.entries.get(id); if (record == null) return false;
        class_1299<?> type = class_1299.method_5898(record.method_10558("id")).orElse(null); if (type == null) return false;
        class_1297 created = type.method_5883(w); if (!(created instanceof class_1308 mob)) return false;
        try { // No world mutation and no ledger removal occurs if reconstructing or spawning fails.
            // Works on a copy, so the stored record stays intact if any later step fails.
            class_2487 normalized = record.method_10553(); strip(normalized);
            // List type 10 is the NBT compound tag, so only compound entries are taken. The
            // attributes are removed before the load and applied directly to the new mob's
            // attribute container.
            class_2499 persistedAttributes = normalized.method_10554("Attributes", 10).method_10612();
            normalized.method_10551("Attributes");
            mob.method_5651(normalized);
            mob.method_6127().method_26850(persistedAttributes);
            // Each active effect is applied again to the attribute container that was just
            // replaced, after the effects were loaded.
            for (class_1293 effect : mob.method_6026()) effect.method_5579().method_5555(mob, mob.method_6127(), effect.method_5578());
            // Health is restored last, once the stored attributes are in place.
            mob.method_6033(record.method_10583("Health"));
            // The mob faces the user's yaw with a pitch of 0.
            mob.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, user.method_36454(), 0);
            mob.method_18799(class_243.field_1353); mob.field_6017 = 0;
            // Spawning is the final check in this chain, so reaching the line after the try block
            // means the mob is in the world.
            if (!mob.method_5805() || !w.method_17892(mob) || !w.method_8621().method_11966(mob.method_5829()) || !w.method_22340(mob.method_24515()) || w.method_8503().method_3785(w, mob.method_24515(), user) || !w.method_8649(mob)) return false;
        } catch (RuntimeException ex) { BigBangMod.LOGGER.warn("Unable to release captured mob safely", ex); return false; }
        // Only now is the record deleted, the ledger marked changed and one jar consumed.
        ledger.entries.remove(id); ledger.method_80(); stack.method_7934(1); return true;
    }

    @Override public class_1271<class_1799> method_7836(class_1937 world, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        // The client side reports success without acting; the server does the real release.
        if (world.field_9236) return class_1271.method_29237(stack, true);
        if (!(player instanceof class_3222 user)) return class_1271.method_22431(stack);
        class_2487 nbt = payload(stack);
        if (nbt != null && nbt.method_10558("Kind").equals("player")) {
            player.method_7353(class_2561.method_43470("A sealed player-head trophy."), true);
            return class_1271.method_22430(stack);
        }
        // If the look ray hits a block, the target is the block next to the face that was hit.
        // Otherwise it is 2 blocks ahead of the player along the yaw only; for example, yaw 0
        // gives a unit vector times 2.
        class_3965 hit = method_7872(world, player, class_3959.class_242.field_1348);
        class_243 target = hit.method_17783() == class_239.class_240.field_1332 ? class_243.method_24955(hit.method_17777().method_10093(hit.method_17780()))
                : player.method_19538().method_1019(class_243.method_1030(0, player.method_36454()).method_1021(2));
        // A successful release has already shrunk the stack.
        return release(user.method_51469(), user, stack, target) ? class_1271.method_29237(stack, false) : class_1271.method_22431(stack);
    }

    @Override public class_2561 method_7864(class_1799 stack) {
        class_2487 nbt = payload(stack);
        // For example, Name "Zombie" becomes "Zombie — Sealed Jar".
        return nbt == null ? super.method_7864(stack) : class_2561.method_43470(nbt.method_10558("Name") + " — Sealed Jar");
    }
    @Override public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        class_2487 d = payload(stack);
        if (d != null) {
            tooltip.add(class_2561.method_43470(d.method_10558("EntityType")).method_27692(class_124.field_1080));
            tooltip.add(class_2561.method_43470(d.method_10558("Kind").equals("player") ? "Contains a defeated player's head trophy."
                    : "Use on open ground to release the captured mob.").method_27692(class_124.field_1060));
        } else tooltip.add(class_2561.method_43470("Empty display vessel").method_27692(class_124.field_1080));
    }

    /**
     * Maps each capture token to its stored mob record and saves them under "Entries", keyed by
     * the UUID's string form, with Schema 1.
     */
    public static final class Ledger extends class_18 {
        final Map<UUID, class_2487> entries = new HashMap<>();
        /**
         * Keys that do not parse as UUIDs are skipped silently, so one bad entry does not block
         * loading.
         */
        static Ledger read(class_2487 nbt) {
            Ledger ledger = new Ledger(); class_2487 entries = nbt.method_10562("Entries");
            for (String key : entries.method_10541()) try {
                ledger.entries.put(UUID.fromString(key), entries.method_10562(key).method_10553());
            } catch (IllegalArgumentException ignored) { }
            return ledger;
        }
        @Override public class_2487 method_75(class_2487 nbt) {
            class_2487 items = new class_2487();
            // Each record is copied as it is written.
            entries.forEach((id, value) -> items.method_10566(id.toString(), value.method_10553()));
            nbt.method_10566("Entries", items); nbt.method_10569("Schema", 1); return nbt;
        }
    }
}
