// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Outcome of using an item or interacting. */
public interface InteractionResult {
    Success SUCCESS = new Success(null);
    Pass PASS = new Pass();

    default boolean consumesAction() {
        return false;
    }

    /** The action happened; optionally the stack now held in the hand. */
    record Success(ItemStack newHandItem) implements InteractionResult {
        public Success heldItemTransformedTo(ItemStack stack) {
            return new Success(stack);
        }

        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    /** The action failed. */
    record Fail() implements InteractionResult {
    }

    /** Nothing happened; let something else handle it. */
    record Pass() implements InteractionResult {
    }
}
