// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/**
 * Straight-line navigation: each tick the mob steps speed x MOVEMENT_SPEED blocks toward its goal
 * (no pathfinding, no gravity). A point goal is reached exactly; an entity goal within 2 blocks.
 */
public class PathNavigation {
    /** How close an entity goal counts as reached. */
    public static final double ENTITY_REACH = 2.0;

    private final Mob mob;
    private Vec3 targetPos;
    private Entity targetEntity;
    private double speedModifier;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetPos = new Vec3(x, y, z);
        targetEntity = null;
        speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        if (entity == null || entity.isRemoved()) {
            return false;
        }
        targetEntity = entity;
        targetPos = null;
        speedModifier = speed;
        return true;
    }

    public boolean isDone() {
        return targetPos == null && targetEntity == null;
    }

    public void stop() {
        targetPos = null;
        targetEntity = null;
    }

    /** Stand-in: the current goal point (the entity's position for an entity goal), or null. */
    public Vec3 getTargetPos() {
        return targetEntity != null ? targetEntity.position() : targetPos;
    }

    /** One step along the goal; called from Mob.aiStep. */
    public void tick() {
        if (isDone()) {
            return;
        }
        if (targetEntity != null && targetEntity.isRemoved()) {
            stop();
            return;
        }
        Vec3 dest = getTargetPos();
        double reach = targetEntity != null ? ENTITY_REACH : 0.0;
        double step = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (stepToward(mob, dest, step, reach)) {
            stop();
        }
    }

    /**
     * Stand-in: moves the entity up to {@code step} blocks in a straight line toward {@code dest},
     * stopping {@code stopDistance} short of it, and turns it to face the way it walks.
     * Returns true when it is within {@code stopDistance} afterwards.
     */
    public static boolean stepToward(Entity entity, Vec3 dest, double step, double stopDistance) {
        double dx = dest.x - entity.getX();
        double dy = dest.y - entity.getY();
        double dz = dest.z - entity.getZ();
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len <= stopDistance + 1.0E-9) {
            return true;
        }
        if (step <= 0.0) {
            return false;
        }
        double move = Math.min(step, len - stopDistance);
        double f = move / len;
        entity.setPos(entity.getX() + dx * f, entity.getY() + dy * f, entity.getZ() + dz * f);
        if (dx * dx + dz * dz > 1.0E-12) {
            entity.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        }
        return len - move <= stopDistance + 1.0E-9;
    }
}
