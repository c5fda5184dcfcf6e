// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

/** A creeper. */
public class Creeper extends Monster {
    /** Vanilla explosion radius of a plain creeper. */
    public static final float EXPLOSION_RADIUS = 3.0F;

    public Creeper(EntityType<? extends Creeper> type, Level level) {
        super(type, level);
        defineAttribute(Attributes.MAX_HEALTH, 20.0);
        defineAttribute(Attributes.MOVEMENT_SPEED, 0.25);
    }

    /** Stand-in: blows up at its position (radius 3, destroying blocks) and removes itself. */
    public void explode() {
        if (!isAlive()) {
            return;
        }
        level().explode(this, getX(), getY(), getZ(), EXPLOSION_RADIUS, Explosion.BlockInteraction.DESTROY);
        discard();
    }
}
