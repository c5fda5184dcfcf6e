// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.npc.villager;

import java.util.function.Predicate;

import com.google.common.collect.ImmutableSet;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.PoiTypeTags;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.level.block.Block;

/**
 * A villager profession, as the mod builds it. NONE (minecraft:none) is registered from static init; an unemployed
 * villager may acquire the job sites in the acquirable job site POI tag.
 */
public record VillagerProfession(
        Component name,
        Predicate<Holder<PoiType>> heldJobSite,
        Predicate<Holder<PoiType>> acquirableJobSite,
        ImmutableSet<Item> requestedItems,
        ImmutableSet<Block> secondaryPoi,
        SoundEvent workSound,
        Int2ObjectMap<ResourceKey<TradeSet>> tradeSetsByLevel) {

    public static final ResourceKey<VillagerProfession> NONE = register("none");

    private static ResourceKey<VillagerProfession> register(String name) {
        ResourceKey<VillagerProfession> key = ResourceKey.create(Registries.VILLAGER_PROFESSION,
                Identifier.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, key, new VillagerProfession(
                Component.translatable("entity.minecraft.villager"),
                holder -> false,
                holder -> holder.is(PoiTypeTags.ACQUIRABLE_JOB_SITE),
                ImmutableSet.of(),
                ImmutableSet.of(),
                null,
                new Int2ObjectOpenHashMap<>()));
        return key;
    }
}
