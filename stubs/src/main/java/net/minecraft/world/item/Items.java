// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Plain item constants; they fill BuiltInRegistries.ITEM from static init (the creative tabs too). */
public final class Items {
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item IRON_HELMET = register("iron_helmet", new Item.Properties().durability(165));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new Item.Properties().durability(240));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new Item.Properties().durability(225));
    public static final Item IRON_SWORD = register("iron_sword", new Item.Properties().durability(250));
    public static final Item LEATHER_HELMET = register("leather_helmet", new Item.Properties().durability(55));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", new Item.Properties().durability(80));
    public static final Item LEATHER_BOOTS = register("leather_boots", new Item.Properties().durability(65));
    public static final Item WHEAT = register("wheat", new Item.Properties());
    public static final Item BREAD = register("bread", new Item.Properties());
    public static final Item EMERALD = register("emerald", new Item.Properties());
    // The goods of the mod's trade sets.
    public static final Item EGG = register("egg", new Item.Properties());
    public static final Item LEATHER = register("leather", new Item.Properties());
    /**
     * Cobblestone, oak log, scaffolding, stone bricks, torch, lantern, bell and cake are plain
     * Items in this stub, not BlockItems as in the game, so Item.BY_BLOCK holds none of them and
     * their description ids start with item. rather than block.
     */
    public static final Item COBBLESTONE = register("cobblestone", new Item.Properties());
    public static final Item OAK_LOG = register("oak_log", new Item.Properties());
    public static final Item SCAFFOLDING = register("scaffolding", new Item.Properties());
    public static final Item STONE_BRICKS = register("stone_bricks", new Item.Properties());
    public static final Item GLISTERING_MELON_SLICE = register("glistering_melon_slice", new Item.Properties());
    public static final Item GOLDEN_CARROT = register("golden_carrot", new Item.Properties());
    public static final Item GOLDEN_APPLE = register("golden_apple", new Item.Properties());
    public static final Item MAP = register("map", new Item.Properties());
    public static final Item STICK = register("stick", new Item.Properties());
    public static final Item COMPASS = register("compass", new Item.Properties());
    public static final Item BELL = register("bell", new Item.Properties());
    public static final Item PAPER = register("paper", new Item.Properties());
    public static final Item BOOK = register("book", new Item.Properties());
    public static final Item COAL = register("coal", new Item.Properties());
    public static final Item TORCH = register("torch", new Item.Properties());
    public static final Item LANTERN = register("lantern", new Item.Properties());
    /**
     * The shield is given no durability here, so it is never a damageable item, unlike the game's
     * shield, which wears out and breaks.
     */
    public static final Item SHIELD = register("shield", new Item.Properties());
    public static final Item IRON_INGOT = register("iron_ingot", new Item.Properties());
    public static final Item CAKE = register("cake", new Item.Properties());

    static {
        CreativeModeTabs.bootstrap();
    }

    private Items() {
    }

    private static Item register(String name, Item.Properties properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        Item item = new Item(properties.setId(ResourceKey.create(Registries.ITEM, id)));
        return Registry.register(BuiltInRegistries.ITEM, id, item);
    }
}
