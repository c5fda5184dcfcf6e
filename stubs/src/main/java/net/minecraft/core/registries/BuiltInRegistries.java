// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

/**
 * The registries. They start empty; each owner class (Blocks, Items, EntityType, VillagerProfession,
 * VillagerType, PoiTypes, the structures and pools) fills its registry from its own static init,
 * which {@link net.minecraft.server.Bootstrap#bootStrap()} triggers.
 */
public final class BuiltInRegistries {
    private static final Map<Identifier, Registry<?>> BY_KEY = new ConcurrentHashMap<>();

    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedMappedRegistry<>("air", Registries.BLOCK));
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedMappedRegistry<>("air", Registries.ITEM));
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(new MappedRegistry<>(Registries.ENTITY_TYPE));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new MappedRegistry<>(Registries.CREATIVE_MODE_TAB));
    public static final Registry<PoiType> POINT_OF_INTEREST_TYPE = add(new MappedRegistry<>(Registries.POINT_OF_INTEREST_TYPE));
    public static final Registry<VillagerProfession> VILLAGER_PROFESSION = add(new MappedRegistry<>(Registries.VILLAGER_PROFESSION));
    public static final Registry<VillagerType> VILLAGER_TYPE = add(new MappedRegistry<>(Registries.VILLAGER_TYPE));
    public static final Registry<EnvironmentAttribute<?>> ENVIRONMENT_ATTRIBUTE = add(new MappedRegistry<>(Registries.ENVIRONMENT_ATTRIBUTE));
    public static final Registry<Structure> STRUCTURE = add(new MappedRegistry<>(Registries.STRUCTURE));
    public static final Registry<StructureTemplatePool> TEMPLATE_POOL = add(new MappedRegistry<>(Registries.TEMPLATE_POOL));

    private BuiltInRegistries() {
    }

    private static <R extends Registry<?>> R add(R registry) {
        BY_KEY.put(registry.key().identifier(), registry);
        return registry;
    }

    /** The registry for the key; throws IllegalArgumentException for an unknown registry. */
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> registryKey) {
        Registry<T> registry = find(registryKey);
        if (registry == null) {
            throw new IllegalArgumentException("No such registry: " + registryKey.identifier());
        }
        return registry;
    }

    /** The registry for the key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> find(ResourceKey<? extends Registry<T>> registryKey) {
        return (Registry<T>) BY_KEY.get(registryKey.identifier());
    }
}
