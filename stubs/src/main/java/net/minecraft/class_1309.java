// Stand-in for the host's LivingEntity (Minecraft 1.20.1): health, damage and death, equipment, status effects, attributes, and using an item as the game does (use, held with its usage ticks, then released or finished).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_1309 extends class_1297 {
	private float health;
	private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
	private final Map<class_1291, class_1293> effects = new LinkedHashMap<>();
	private final AttributeContainer attributes = new AttributeContainer();
	private final DamageTracker damageTracker = new DamageTracker();
	private class_1799 activeItem = class_1799.field_8037;
	private class_1268 activeHand;
	private int itemUseTimeLeft;
	private boolean dead;
	public int field_6213; // deathTime
	public float field_6220; // prevBodyYaw
	public int field_6235; // hurtTime
	public float field_6241; // headYaw
	public float field_6259; // prevHeadYaw
	public float field_6283; // bodyYaw
	public final LimbAnimator field_42108 = new LimbAnimator(); // limbAnimator

	public class_1309(class_1299<?> type, class_1937 world) {
		super(type, world);
		health = getMaxHealth();
	}

	private static class_1304 slotOf(class_1268 hand) { return hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171; }
	/**
	 * Fixed here; the game reads the entity's max health attribute.
	 */
	public float getMaxHealth() { return 20.0F; }
	public class_1324 method_5996(class_1320 attribute) { return attributes.get(attribute); } // getAttributeInstance
	public class_1799 method_5998(class_1268 hand) { return equipment.getOrDefault(slotOf(hand), class_1799.field_8037); } // getStackInHand
	public void setStackInHand(class_1268 hand, class_1799 stack) { method_5673(slotOf(hand), stack); }
	public void method_6015(class_1309 attacker) {} // setAttacker
	public void method_6019(class_1268 hand) { // setCurrentHand
		class_1799 stack = method_5998(hand);
		if (stack.method_7960()) return;
		activeItem = stack; activeHand = hand; itemUseTimeLeft = stack.method_7909().method_7881(stack);
	}
	public void method_6025(float amount) { if (health > 0) method_6033(health + amount); } // heal
	public Collection<class_1293> method_6026() { return effects.values(); } // getStatusEffects
	public class_1799 method_6030() { return activeItem; } // getActiveItem
	public float method_6032() { return health; } // getHealth
	public void method_6033(float health) { this.health = Math.max(0, Math.min(getMaxHealth(), health)); } // setHealth
	public class_1799 method_6047() { return method_5998(class_1268.field_5808); } // getMainHandStack
	/** Whether nothing solid stands between the two eyes. */
	public boolean method_6057(class_1297 other) { // canSee
		if (other.method_37908() != method_37908()) return false;
		// The game also answers false beyond 128 blocks; no distance limit applies here.
		class_3965 hit = method_37908().method_17742(new class_3959(method_33571(), other.method_33571(), class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
		return hit.method_17783() == class_239.class_240.field_1333;
	}
	public DamageTracker method_6066() { return damageTracker; } // getDamageTracker
	public float method_6067() { return 0; } // getAbsorptionAmount
	public class_1306 method_6068() { return class_1306.field_6183; } // getMainArm
	/** Lets go of the item in use: it is told how much use time was left. */
	public void method_6075() { // stopUsingItem
		if (!activeItem.method_7960()) activeItem.method_7909().method_7840(activeItem, method_37908(), this, itemUseTimeLeft);
		clearActiveItem();
	}
	public void clearActiveItem() { activeItem = class_1799.field_8037; activeHand = null; itemUseTimeLeft = 0; }
	public void method_6078(class_1282 source) { dead = true; } // onDeath
	public class_1799 method_6079() { return method_6118(class_1304.field_6171); } // getOffHandStack
	public boolean method_6092(class_1293 effect) { // addStatusEffect
		class_1293 old = effects.get(effect.method_5579());
		// The game merges the new effect into the old one, so an equal amplifier with a shorter
		// duration keeps the longer time; here the new one replaces it unless its amplifier is
		// lower.
		if (old != null && old.method_5578() > effect.method_5578()) return false;
		effects.put(effect.method_5579(), effect);
		effect.method_5579().method_5555(this, attributes, effect.method_5578());
		return true;
	}
	public class_1293 method_6112(class_1291 type) { return effects.get(type); } // getStatusEffect
	public boolean method_6115() { return !activeItem.method_7960(); } // isUsingItem
	public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); } // getEquippedStack
	@Override public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); } // equipStack
	@Override public Iterable<class_1799> method_5661() { // getArmorItems
		List<class_1799> armor = new ArrayList<>();
		for (class_1304 slot : new class_1304[] {class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169}) armor.add(method_6118(slot));
		return armor;
	}
	public AttributeContainer method_6127() { return attributes; } // getAttributes
	@Override public boolean method_5805() { return !method_31481() && health > 0; } // isAlive
	public boolean isDead() { return health <= 0 || dead; }

	/** Damage lowers health, unless the entity is invulnerable, dead, or still in its hurt cooldown. */
	@Override public boolean method_5643(class_1282 source, float amount) { // damage
		if (method_5655() || method_31481() || isDead() || amount <= 0) return false;
		// The game still lets a bigger hit through during the cooldown, applying only the amount
		// above the last hit; here all of it is refused.
		if (field_6008 > 10) return false;
		damageTracker.method_5547(source, amount);
		// No armor, effects or absorption reduce the amount here, unlike the game.
		method_6033(health - amount);
		field_6235 = 10; field_6008 = 20;
		if (health <= 0) method_6078(source);
		return true;
	}

	@Override public void tick() {
		super.tick();
		field_6220 = field_6283; field_6259 = field_6241;
		if (field_6235 > 0) field_6235--;
		effects.values().removeIf(effect -> !effect.tickDown());
		if (method_6115()) tickActiveItem();
		if (isDead() && !method_31481() && ++field_6213 >= 20) remove(RemovalReason.KILLED);
	}

	/** A held item gets its usage tick each tick, and finishes when its use time runs out. */
	private void tickActiveItem() {
		class_1799 stack = method_5998(activeHand);
		if (stack != activeItem) { clearActiveItem(); return; }
		activeItem.method_7909().method_7852(method_37908(), this, activeItem, itemUseTimeLeft);
		if (activeItem.method_7960() || --itemUseTimeLeft > 0) return;
		class_1268 hand = activeHand;
		class_1799 result = activeItem.method_7909().method_7861(activeItem, method_37908(), this);
		clearActiveItem();
		if (hand != null) setStackInHand(hand, result);
	}

	@Override public class_2487 method_5647(class_2487 nbt) { // writeNbt
		super.method_5647(nbt);
		nbt.method_10548("Health", health);
		return nbt;
	}

	@Override public void method_5651(class_2487 nbt) { // readNbt
		super.method_5651(nbt);
		if (nbt.method_10545("Health")) method_6033(nbt.method_10583("Health"));
	}
}
