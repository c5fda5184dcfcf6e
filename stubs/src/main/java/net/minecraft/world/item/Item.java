// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** An item; its Properties values are kept. */
public class Item implements ItemLike {
    /** Block to its BlockItem, filled by BlockItem's constructor. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final int maxDamage;
    private final ResourceKey<Item> id;
    private final boolean blockDescriptionPrefix;

    public Item(Item.Properties properties) {
        this.maxDamage = properties.maxDamage;
        this.id = properties.id;
        this.blockDescriptionPrefix = properties.blockDescriptionPrefix;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** Right-click use; overridden by items that do something. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public String getDescriptionId() {
        if (id == null) {
            return "item.unregistered";
        }
        return (blockDescriptionPrefix ? "block." : "item.") + id.identifier().toString().replace(':', '.');
    }

    /** The item's name, from its description id. */
    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return id == null ? "Item[?]" : id.identifier().toString();
    }

    /** Fluent item settings; each call returns this. */
    public static class Properties {
        int maxDamage;
        ResourceKey<Item> id;
        boolean blockDescriptionPrefix;

        public Properties() {
        }

        public Item.Properties stacksTo(int max) {
            return this;
        }

        public Item.Properties durability(int max) {
            maxDamage = max;
            return this;
        }

        public Item.Properties setId(ResourceKey<Item> key) {
            id = key;
            return this;
        }

        public Item.Properties useBlockDescriptionPrefix() {
            blockDescriptionPrefix = true;
            return this;
        }
    }
}
