// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** A cow. */
public class Cow extends Animal {
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
        defineAttribute(Attributes.MAX_HEALTH, 10.0);
        defineAttribute(Attributes.MOVEMENT_SPEED, 0.2);
    }
}
