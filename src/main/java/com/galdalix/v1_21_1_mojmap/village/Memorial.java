package com.galdalix.v1_21_1_mojmap.village;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.compat.Compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;

/**
 * The village remembering its fallen. When an adult villager or an iron golem dies, a grave
 * (position, kind, profession, villager type and time of death) is recorded in the nearest
 * village, so it can later be brought back at that spot.
 *
 * <p>Recording is gated by {@link Config#doctorResurrection}: when it is off, deaths are not
 * remembered at all.</p>
 */
public final class Memorial {
    private Memorial() {}

    /** Record a fallen villager or golem so the village can later tend its dead. */
    public static void record(LivingEntity e) {
        // Deaths seen by the client are ignored; only the server-side level records graves.
        if (!(e.level() instanceof ServerLevel world)) return;
        if (!Config.get().doctorResurrection) return;   // dead simply stay dead
        record(world, e);
    }

    private static void record(ServerLevel world, LivingEntity e) {
        Village.Grave g;
        if (e instanceof Villager v) {
            // Baby villagers never leave a grave.
            if (v.isBaby()) return;
            g = new Village.Grave(e.blockPosition(),
                    Village.Grave.Kind.VILLAGER,
                    id(Compat.professionKey(v)),
                    id(Compat.typeKey(v)),
                    world.getGameTime());
        } else if (e instanceof IronGolem) {
            // A golem stores no profession or villager type, only where and when it fell.
            g = new Village.Grave(e.blockPosition(), Village.Grave.Kind.GOLEM, "", "", world.getGameTime());
        } else {
            return;
        }
        Config cfg = Config.get();
        // This lookup never founds a village, so a death outside every known village is simply not
        // remembered.
        Village v = VillageRegistry.lookup(world, e.blockPosition(), cfg.villageRadius);
        if (v == null) return;
        // Past doctorMaxGraves the oldest graves are dropped to make room.
        v.setMemory(g, cfg.doctorMaxGraves);
    }

    private static String id(ResourceKey<?> key) {
        return key == null ? "" : key.location().toString();
    }

    /** Rebuild a remembered profession, or null if it is not registered. */
    public static ResourceKey<VillagerProfession> professionKey(String id) {
        ResourceLocation l = ResourceLocation.tryParse(id);
        if (l == null) return null;
        ResourceKey<VillagerProfession> k = ResourceKey.create(Registries.VILLAGER_PROFESSION, l);
        // A profession that is no longer registered yields null, so the caller cannot revive that
        // villager as it was; typeKey falls back to the default instead.
        return BuiltInRegistries.VILLAGER_PROFESSION.containsKey(k) ? k : null;
    }

    /** Rebuild a remembered villager type, falling back to the default type if unknown. */
    public static ResourceKey<VillagerType> typeKey(String id) {
        ResourceLocation l = ResourceLocation.tryParse(id);
        if (l == null) return Compat.defaultVillagerType();
        ResourceKey<VillagerType> k = ResourceKey.create(Registries.VILLAGER_TYPE, l);
        return BuiltInRegistries.VILLAGER_TYPE.containsKey(k) ? k : Compat.defaultVillagerType();
    }

    /** A free spot to materialise a body at, within a few blocks of the recorded position, or null. */
    public static BlockPos safeSpot(ServerLevel world, BlockPos around) {
        // The search walks square rings of growing size d, so closer columns win. Each column is
        // tried at 0 to 2 blocks up, giving at most 7 by 7 columns at 3 heights. A spot needs two
        // replaceable blocks for the body and a conductor block beneath.
        for (int d = 0; d <= 3; d++) {
            for (int dx = -d; dx <= d; dx++) {
                for (int dz = -d; dz <= d; dz++) {
                    BlockPos base = around.offset(dx, 0, dz);
                    for (int dy = 0; dy <= 2; dy++) {
                        BlockPos p = base.above(dy);
                        if (world.getBlockState(p).canBeReplaced()
                                && world.getBlockState(p.above()).canBeReplaced()
                                && world.getBlockState(p.below()).isRedstoneConductor(world, p.below())) {
                            return p;
                        }
                    }
                }
            }
        }
        // No spot within 3 blocks sideways and 2 up.
        return null;
    }
}
