/*
 * Client copy of a beam blast with its timing math: the beam grows from origin at speed per tick
 * up to range, holds, then fades. age counts world ticks since started plus the partial tick and
 * never goes below zero.
 */
package dev.bigbang.client;

import java.util.UUID;

import net.minecraft.class_243;

public final class ClientBlast {
    public final UUID owner; public final class_243 origin, direction;
    public final double range, radius, speed; public final int hold, fade; public final long started;

    public ClientBlast(UUID owner, class_243 origin, class_243 direction, double range, double radius,
                       double speed, int hold, int fade, long started) {
        this.owner = owner; this.origin = origin; this.direction = direction; this.range = range;
        this.radius = radius; this.speed = speed; this.hold = hold; this.fade = fade; this.started = started;
    }

    public float age(long world, float delta) { return Math.max(0, world - started + delta); }
    public float travelTicks() { return (float) Math.ceil(range / speed); }
    public float life() { return travelTicks() + hold + fade; }
    /**
     * Length never drops below 0.1, even at age 0.
     */
    public double length(float age) { return Math.min(range, Math.max(.1, age * speed)); }
    /**
     * Stays at 1 until the last fade ticks; range 30, speed 2, hold 10 and fade 5 give life
     * ceil(15) + 10 + 5 = 30, so age 27.5 yields (30 - 27.5) / 5 = 0.5.
     */
    public float opacity(float age) { return Math.max(0, Math.min(1, (life() - age) / fade)); }
}
