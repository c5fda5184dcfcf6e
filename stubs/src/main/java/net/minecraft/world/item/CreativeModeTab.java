// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** A creative tab: a name and the stacks shown in it (filled by the loaders' tab events). */
public class CreativeModeTab {
    private final Component displayName;
    private final List<ItemStack> displayItems = new ArrayList<>();

    public CreativeModeTab(Component displayName) {
        this.displayName = displayName;
    }

    public Component getDisplayName() {
        return displayName;
    }

    /** Stand-in: the mutable list of shown stacks. */
    public List<ItemStack> getDisplayItems() {
        return displayItems;
    }
}
