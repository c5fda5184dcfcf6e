// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

/** Per-item cooldowns (remaining ticks), counted down by the owning player's tick. */
public class ItemCooldowns {
    private final Map<Item, Integer> remaining = new HashMap<>();

    public void addCooldown(ItemStack stack, int ticks) {
        if (ticks > 0) {
            remaining.put(stack.getItem(), ticks);
        }
    }

    /** Stand-in: remaining ticks for the stack's item (0 when none). */
    public int getRemaining(ItemStack stack) {
        return remaining.getOrDefault(stack.getItem(), 0);
    }

    public void tick() {
        remaining.replaceAll((item, t) -> t - 1);
        remaining.values().removeIf(t -> t <= 0);
    }
}
