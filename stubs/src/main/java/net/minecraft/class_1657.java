// Stand-in for the host's PlayerEntity (Minecraft 1.20.1): a living entity with a profile, inventory, abilities, hunger, item cooldowns and the messages it is sent.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

public class class_1657 extends class_1309 {
	private final GameProfile profile;
	private final PlayerInventory inventory = new PlayerInventory(this);
	private final PlayerAbilities abilities = new PlayerAbilities();
	private final HungerManager hunger = new HungerManager();
	private final ItemCooldownManager cooldowns = new ItemCooldownManager();
	/** What the player was told, in order. */
	public final List<String> messages = new ArrayList<>();

	public class_1657(class_1937 world, GameProfile profile) {
		super(class_1299.PLAYER, world);
		this.profile = profile;
		this.uuid = profile.getId();
	}

	/** Players hurt each other when the server allows PvP and no team forbids it. */
	public boolean method_7256(class_1657 other) { // shouldDamagePlayer
		AbstractTeam team = method_5781();
		return team == null || other.method_5781() != team || team.method_1205();
	}
	public GameProfile method_7334() { return profile; } // getGameProfile
	/**
	 * Always false in this stub, unlike Minecraft, where it is true for a player in creative mode.
	 */
	public boolean method_7337() { return false; } // isCreative
	public HungerManager method_7344() { return hunger; } // getHungerManager
	/**
	 * Only the text is kept and overlay is ignored; in Minecraft overlay true shows the message
	 * above the hotbar instead of in chat.
	 */
	public void method_7353(class_2561 message, boolean overlay) { messages.add(message.getString()); } // sendMessage
	public void method_7355() {} // sendAbilitiesUpdate
	public ItemCooldownManager method_7357() { return cooldowns; } // getItemCooldownManager
	public PlayerInventory method_31548() { return inventory; } // getInventory
	public PlayerAbilities method_31549() { return abilities; } // getAbilities
	@Override public float getStandingEyeHeight() { return 1.62F; }
	@Override public boolean method_5655() { return abilities.field_7480; } // isInvulnerable

	@Override public void tick() {
		cooldowns.tick();
		super.tick();
	}
}
