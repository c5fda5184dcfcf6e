// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** A villager's type, profession and level; replaced whole by Villager.setVillagerData. */
public record VillagerData(Holder<VillagerType> type, Holder<VillagerProfession> profession, int level) {
    public static final ResourceKey<VillagerType> DEFAULT_TYPE = VillagerType.PLAINS;

    public VillagerData withType(Holder<VillagerType> newType) {
        return new VillagerData(newType, profession, level);
    }

    public VillagerData withProfession(Holder<VillagerProfession> newProfession) {
        return new VillagerData(type, newProfession, level);
    }

    public VillagerData withLevel(int newLevel) {
        return new VillagerData(type, profession, newLevel);
    }
}
