// Stand-in for the host's Entity (Minecraft 1.20.1): position, rotation, velocity, a box from its type's size, removal, and plain movement (velocity with gravity, stopped by solid blocks).
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;

public class class_1297 {
	private static final AtomicInteger NEXT_ID = new AtomicInteger();
	private final class_1299<?> type;
	private final int id = NEXT_ID.incrementAndGet();
	protected UUID uuid = UUID.randomUUID();
	private class_1937 world;
	private double x, y, z;
	private float yaw, pitch;
	private class_243 velocity = class_243.field_1353;
	private RemovalReason removalReason;
	private boolean noGravity, invisible, sneaking, onGround;
	private class_2561 customName;
	public float field_5982; // prevYaw
	public float field_6004; // prevPitch
	public int field_6008; // timeUntilRegen
	public int field_6012; // age
	public float field_6017; // fallDistance
	public boolean field_6037; // velocityModified
	public double prevX, prevY, prevZ;

	public class_1297(class_1299<?> type, class_1937 world) { this.type = type; this.world = world; }

	public class_2561 method_5477() { return customName != null ? customName : type.method_5897(); } // getName
	public int method_5628() { return id; } // getId
	public void method_5636(float bodyYaw) {} // setBodyYaw
	/** A plain entity has no health: any damage that is not refused removes it. */
	public boolean method_5643(class_1282 source, float amount) { // damage
		if (method_5655() || method_31481()) return false;
		// The game's base entity is not removed by damage: it only schedules a velocity update and
		// returns false.
		method_31472();
		return true;
	}
	public class_2487 method_5647(class_2487 nbt) { // writeNbt
		nbt.method_10566("Pos", doubles(x, y, z));
		nbt.method_10566("Motion", doubles(velocity.field_1352, velocity.field_1351, velocity.field_1350));
		// The game saves yaw and pitch together as a Rotation list of two floats, not as Yaw and
		// Pitch.
		nbt.method_10548("Yaw", yaw); nbt.method_10548("Pitch", pitch);
		nbt.method_25927("UUID", uuid);
		nbt.method_10556("NoGravity", noGravity);
		// The game saves the name as JSON text with its formatting; only the plain string is kept
		// here.
		if (customName != null) nbt.method_10582("CustomName", customName.getString());
		writeCustomDataToNbt(nbt);
		return nbt;
	}
	public void method_5648(boolean invisible) { this.invisible = invisible; } // setInvisible
	public double method_5649(double x, double y, double z) { double dx = this.x - x, dy = this.y - y, dz = this.z - z; return dx * dx + dy * dy + dz * dz; } // squaredDistanceTo
	public void method_5651(class_2487 nbt) { // readNbt
		if (nbt.method_10545("Pos")) { class_2499 pos = nbt.method_10554("Pos", 6); method_23327(pos.method_10611(0), pos.method_10611(1), pos.method_10611(2)); }
		if (nbt.method_10545("Motion")) { class_2499 m = nbt.method_10554("Motion", 6); velocity = new class_243(m.method_10611(0), m.method_10611(1), m.method_10611(2)); }
		if (nbt.method_10545("Yaw")) yaw = nbt.method_10583("Yaw");
		if (nbt.method_10545("Pitch")) pitch = nbt.method_10583("Pitch");
		if (nbt.method_25928("UUID")) uuid = nbt.method_25926("UUID");
		noGravity = nbt.method_10577("NoGravity");
		if (nbt.method_10545("CustomName")) customName = class_2561.method_43470(nbt.method_10558("CustomName"));
		readCustomDataFromNbt(nbt);
	}
	protected void writeCustomDataToNbt(class_2487 nbt) {}
	protected void readCustomDataFromNbt(class_2487 nbt) {}
	public boolean method_5655() { return false; } // isInvulnerable
	public Iterable<class_1799> method_5661() { return List.of(); } // getArmorItems
	public void method_5665(class_2561 name) { customName = name; } // setCustomName
	public UUID method_5667() { return uuid; } // getUuid
	public void method_5673(class_1304 slot, class_1799 stack) {} // equipStack
	public MinecraftServer method_5682() { return world == null ? null : world.method_8503(); } // getServer
	/**
	 * Nothing rides here: there are never passengers and hasVehicle is always false, while the
	 * game tracks both.
	 */
	public List<class_1297> method_5685() { return List.of(); } // getPassengerList
	public double method_5707(class_243 pos) { return method_5649(pos.field_1352, pos.field_1351, pos.field_1350); } // squaredDistanceTo
	public boolean method_5715() { return sneaking; } // isSneaking
	public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
	public boolean method_5722(class_1297 other) { AbstractTeam team = method_5781(); return team != null && team == other.method_5781(); } // isTeammate
	public boolean method_5740() { return noGravity; } // hasNoGravity
	public void method_5762(double dx, double dy, double dz) { method_18800(velocity.field_1352 + dx, velocity.field_1351 + dy, velocity.field_1350 + dz); } // addVelocity
	public boolean method_5765() { return false; } // hasVehicle
	public void method_5772() {} // removeAllPassengers
	/**
	 * Always null here; the game finds the team on the world's scoreboard.
	 */
	public AbstractTeam method_5781() { return null; } // getScoreboardTeam
	public boolean method_5805() { return !method_31481(); } // isAlive
	public void method_5808(double x, double y, double z, float yaw, float pitch) { method_23327(x, y, z); prevX = x; prevY = y; prevZ = z; method_36456(yaw); method_36457(pitch); field_5982 = yaw; field_6004 = pitch; } // refreshPositionAndAngles
	/**
	 * tickDelta is ignored here; the game blends from prevYaw and prevPitch.
	 */
	public class_243 method_5828(float tickDelta) { // getRotationVec
		double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
		return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
	}
	public class_238 method_5829() { // getBoundingBox
		double half = method_17681() / 2.0;
		return new class_238(x - half, y, z - half, x + half, y + method_17682(), z + half);
	}
	public class_243 method_5836(float tickDelta) { // getCameraPosVec
		return new class_243(prevX + (x - prevX) * tickDelta, prevY + (y - prevY) * tickDelta + getStandingEyeHeight(), prevZ + (z - prevZ) * tickDelta);
	}
	public void method_5847(float headYaw) {} // setHeadYaw
	public void method_5848() {} // stopRiding
	public double method_5858(class_1297 other) { return method_5649(other.x, other.y, other.z); } // squaredDistanceTo
	public class_1299<?> method_5864() { return type; } // getType
	public void method_5875(boolean noGravity) { this.noGravity = noGravity; } // setNoGravity
	public boolean method_7325() { return false; } // isSpectator
	public float method_17681() { return type.width(); } // getWidth
	public float method_17682() { return type.height(); } // getHeight
	public float getStandingEyeHeight() { return method_17682() * 0.85F; }
	public class_243 method_18798() { return velocity; } // getVelocity
	public void method_18799(class_243 velocity) { this.velocity = velocity; } // setVelocity
	public void method_18800(double x, double y, double z) { velocity = new class_243(x, y, z); } // setVelocity
	public class_243 method_19538() { return new class_243(x, y, z); } // getPos
	public double method_23317() { return x; } // getX
	public double method_23318() { return y; } // getY
	public double method_23320() { return y + getStandingEyeHeight(); } // getEyeY
	public double method_23321() { return z; } // getZ
	public void method_23327(double x, double y, double z) { this.x = x; this.y = y; this.z = z; } // setPos
	public class_2338 method_24515() { return class_2338.method_49638(new class_243(x, y, z)); } // getBlockPos
	public void method_30634(double x, double y, double z) { method_23327(x, y, z); } // updatePosition
	public class_243 method_30950(float tickDelta) { return new class_243(prevX + (x - prevX) * tickDelta, prevY + (y - prevY) * tickDelta, prevZ + (z - prevZ) * tickDelta); } // getLerpedPos
	public void method_31472() { remove(RemovalReason.DISCARDED); } // discard
	public void remove(RemovalReason reason) { if (removalReason == null) removalReason = reason; }
	public boolean method_31481() { return removalReason != null; } // isRemoved
	public class_243 method_33571() { return new class_243(x, method_23320(), z); } // getEyePos
	public void method_33574(class_243 pos) { method_23327(pos.field_1352, pos.field_1351, pos.field_1350); } // setPosition
	public RemovalReason method_35049() { return removalReason; } // getRemovalReason
	public float method_36454() { return yaw; } // getYaw
	public float method_36455() { return pitch; } // getPitch
	public void method_36456(float yaw) { this.yaw = yaw; } // setYaw
	/**
	 * The game does not clamp in setPitch, and only refuses non-finite values; clamping to -90..90
	 * happens in refreshPositionAndAngles.
	 */
	public void method_36457(float pitch) { this.pitch = Math.max(-90, Math.min(90, pitch)); } // setPitch
	public class_1937 method_37908() { return world; } // getWorld
	public boolean isInvisible() { return invisible; }
	/** The host's side: puts the entity into a world (spawning, or changing dimension). */
	public void setWorld(class_1937 world) { this.world = world; }

	/** One game tick: the age counts, the entity moves by its velocity, and below the world it is hurt. */
	public void tick() {
		prevX = x; prevY = y; prevZ = z; field_5982 = yaw; field_6004 = pitch;
		field_6012++;
		if (field_6008 > 0) field_6008--;
		// The game's base entity does not move itself each tick; gravity and drag come from each
		// kind's own movement code.
		if (!noGravity && !onGround) velocity = velocity.method_1031(0, -0.08, 0);
		method_5784(class_1313.field_6308, velocity);
		velocity = velocity.method_18805(0.91, 0.98, 0.91);
		if (world != null && y < world.method_31607() - 64) method_5643(world.method_48963().method_48829(), 4.0F);
	}

	/** Moves by a step; a solid block below stops the fall and rests the entity on it. */
	public void method_5784(class_1313 type, class_243 movement) { // move
		double nx = x + movement.field_1352, ny = y + movement.field_1351, nz = z + movement.field_1350;
		class_2338 below = class_2338.method_49638(new class_243(nx, Math.floor(ny - 1e-4), nz));
		onGround = false;
		// Only the block under the new spot is tested, and only while not rising; the game
		// collides the whole box with blocks on every side.
		if (world != null && movement.field_1351 <= 0 && world.method_8320(below).method_26234(world, below)) {
			double top = below.method_10264() + 1.0;
			if (ny < top && y >= top - 1e-3) { ny = top; onGround = true; velocity = new class_243(velocity.field_1352, 0, velocity.field_1350); }
		}
		method_23327(nx, ny, nz);
		if (movement.field_1351 < 0 && !onGround) field_6017 -= (float) movement.field_1351; else if (onGround) field_6017 = 0;
	}

	private static class_2499 doubles(double... values) {
		class_2499 list = new class_2499();
		for (double v : values) list.add(class_2489.method_23241(v));
		return list;
	}

	public enum RemovalReason { KILLED, DISCARDED }
}
