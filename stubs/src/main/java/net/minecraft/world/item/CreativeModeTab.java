// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

/** A creative tab: the stacks shown in it (filled by the loaders' tab events). */
public class CreativeModeTab {
    private final List<ItemStack> displayItems = new ArrayList<>();

    /** Stand-in: the mutable list of shown stacks. */
    public List<ItemStack> getDisplayItems() {
        return displayItems;
    }
}
