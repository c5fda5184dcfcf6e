// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.attribute;

import net.minecraft.world.entity.schedule.Activity;

/** Attribute value types. */
public final class AttributeTypes {
    public static final AttributeType<Activity> ACTIVITY = new AttributeType<>("activity");

    private AttributeTypes() {
    }
}
