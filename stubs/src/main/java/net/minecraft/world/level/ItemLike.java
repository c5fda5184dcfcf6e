// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Something that stands for an item (an Item or a Block). */
public interface ItemLike {
    Item asItem();
}
