// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Entity ray tests. */
public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /**
     * The nearest entity (not the shooter) inside the search box, passing the filter, whose
     * bounding box the segment from-to hits, closer than maxDistSqr; null if none. An entity whose
     * box contains {@code from} is hit at distance 0.
     */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box,
                                                     Predicate<Entity> filter, double maxDistSqr) {
        double best = maxDistSqr;
        Entity bestEntity = null;
        Vec3 bestPoint = null;
        for (Entity entity : shooter.level().getEntitiesOfClass(Entity.class, box, e -> e != shooter && filter.test(e))) {
            Vec3 hit = entity.getBoundingBox().clip(from, to).orElse(null);
            if (hit == null) {
                continue;
            }
            double d = from.distanceToSqr(hit);
            if (d < best || (bestEntity == null && d == 0.0)) {
                best = d;
                bestEntity = entity;
                bestPoint = hit;
            }
        }
        return bestEntity == null ? null : new EntityHitResult(bestEntity, bestPoint);
    }
}
