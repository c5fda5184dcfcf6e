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
    public static final Item IRON_BOOTS = register("iron_boots", new Item.Properties().durability(195));
    public static final Item IRON_SWORD = register("iron_sword", new Item.Properties().durability(250));
    public static final Item LEATHER_HELMET = register("leather_helmet", new Item.Properties().durability(55));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", new Item.Properties().durability(80));
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", new Item.Properties().durability(75));
    public static final Item LEATHER_BOOTS = register("leather_boots", new Item.Properties().durability(65));
    public static final Item WHEAT = register("wheat", new Item.Properties());
    public static final Item BREAD = register("bread", new Item.Properties());
    public static final Item EMERALD = register("emerald", new Item.Properties());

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
