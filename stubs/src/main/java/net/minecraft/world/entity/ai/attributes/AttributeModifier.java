// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

/** A modifier keyed by id. */
public record AttributeModifier(Identifier id, double amount, AttributeModifier.Operation operation) {
    /** How the amount combines (vanilla order: ADD_VALUE, then ADD_MULTIPLIED_BASE, then ADD_MULTIPLIED_TOTAL). */
    public enum Operation {
        ADD_VALUE,
        ADD_MULTIPLIED_BASE,
        ADD_MULTIPLIED_TOTAL
    }
}
