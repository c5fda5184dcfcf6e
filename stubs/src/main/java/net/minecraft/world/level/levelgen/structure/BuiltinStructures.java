// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.level.levelgen.structure;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;

/**
 * The vanilla structures and village template pools of the stand-in. Class init registers the
 * village structures in BuiltInRegistries.STRUCTURE and the village pools in TEMPLATE_POOL.
 */
public final class BuiltinStructures {
    public static final ResourceKey<Structure> VILLAGE_PLAINS = key("village_plains");
    public static final ResourceKey<Structure> VILLAGE_TAIGA = key("village_taiga");
    public static final ResourceKey<Structure> PILLAGER_OUTPOST = key("pillager_outpost");

    private static final String[] VILLAGE_TYPES = {"plains", "desert", "savanna", "snowy", "taiga"};

    static {
        for (String type : VILLAGE_TYPES) {
            Registry.register(BuiltInRegistries.STRUCTURE, key("village_" + type),
                    new JigsawStructure(Identifier.withDefaultNamespace("village/" + type + "/town_centers")));
            Registry.register(BuiltInRegistries.TEMPLATE_POOL,
                    ResourceKey.create(Registries.TEMPLATE_POOL, Identifier.withDefaultNamespace("village/" + type + "/houses")),
                    housePool(type));
        }
        Registry.register(BuiltInRegistries.STRUCTURE, PILLAGER_OUTPOST,
                new JigsawStructure(Identifier.withDefaultNamespace("pillager_outpost/base_plates")));
    }

    private BuiltinStructures() {
    }

    /** Forces the registration above (idempotent). */
    public static void bootstrap() {
        // class init does the work
    }

    /**
     * A fresh registry of the village house pools, as each server loads its worldgen data anew: changes made to one
     * server's pools never reach another's.
     */
    public static MappedRegistry<StructureTemplatePool> templatePools() {
        MappedRegistry<StructureTemplatePool> pools = new MappedRegistry<>(Registries.TEMPLATE_POOL);
        for (String type : VILLAGE_TYPES) {
            pools.register(ResourceKey.create(Registries.TEMPLATE_POOL,
                    Identifier.withDefaultNamespace("village/" + type + "/houses")), housePool(type));
        }
        return pools;
    }

    /** The registered structure for a key. */
    public static Structure get(ResourceKey<Structure> key) {
        return BuiltInRegistries.STRUCTURE.getValue(key);
    }

    private static ResourceKey<Structure> key(String path) {
        return ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace(path));
    }

    private static StructureTemplatePool housePool(String type) {
        List<Pair<StructurePoolElement, Integer>> raw = new ArrayList<>();
        String prefix = "minecraft:village/" + type + "/houses/" + type + "_";
        raw.add(Pair.of(StructurePoolElement.legacy(prefix + "small_house_1").apply(StructureTemplatePool.Projection.RIGID), 2));
        raw.add(Pair.of(StructurePoolElement.legacy(prefix + "small_house_2").apply(StructureTemplatePool.Projection.RIGID), 2));
        raw.add(Pair.of(StructurePoolElement.legacy(prefix + "medium_house_1").apply(StructureTemplatePool.Projection.RIGID), 2));
        raw.add(Pair.of(StructurePoolElement.legacy(prefix + "big_house_1").apply(StructureTemplatePool.Projection.RIGID), 1));
        return new StructureTemplatePool(raw);
    }
}
