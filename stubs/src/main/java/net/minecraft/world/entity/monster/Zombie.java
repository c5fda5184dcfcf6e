// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A zombie: a plain monster for tests (no AI of its own; set its target by hand). */
public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
        defineAttribute(Attributes.MAX_HEALTH, 20.0);
        defineAttribute(Attributes.MOVEMENT_SPEED, 0.23);
        defineAttribute(Attributes.ATTACK_DAMAGE, 3.0);
    }
}
