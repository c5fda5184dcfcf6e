// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.attribute;

import net.minecraft.world.entity.schedule.Activity;

/** Built-in environment attributes. */
public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Activity> VILLAGER_ACTIVITY =
            new EnvironmentAttribute.Builder<>(AttributeTypes.ACTIVITY).defaultValue(Activity.IDLE).notPositional().build();

    private EnvironmentAttributes() {
    }
}
