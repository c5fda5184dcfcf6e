/*
 * Lists the eight village roles, each tied to an id string. professionKey turns that id into a
 * villager profession key, and of maps a key back to its role by scanning every constant. quota
 * and thinkInterval look up the per-role config values, and isNocturnal marks which roles stay
 * active at night.
 */
package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.ModContent;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

/** The village roles, each backed by a villager profession registered under its id. */
public enum VillageRole {
    POLICE("police"),
    BUILDER("builder"),
    NIGHT_SCOUT("night_scout"),
    BREEDER("breeder"),
    EXPLORER("explorer"),
    MAYOR("mayor"),
    DOCTOR("doctor"),
    SHOPKEEPER("shopkeeper");

    private final String id;

    VillageRole(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * Returns null for a null key and for any profession that no role owns.
     */
    public static VillageRole of(ResourceKey<VillagerProfession> profession) {
        if (profession == null) return null;
        for (VillageRole role : values()) {
            // The key is rebuilt from the id on each comparison and is never cached.
            if (role.professionKey().equals(profession)) return role;
        }
        return null;
    }

    public ResourceKey<VillagerProfession> professionKey() {
        return ModContent.professionKey(id);
    }

    /**
     * The switch covers every constant, so a new role must add a case here. Staffing compares this
     * value with the village's count to find unfilled roles.
     */
    public int quota(Config cfg) {
        return switch (this) {
            case POLICE -> cfg.quotaPolice;
            case BUILDER -> cfg.quotaBuilder;
            case NIGHT_SCOUT -> cfg.quotaNightScout;
            case BREEDER -> cfg.quotaBreeder;
            case EXPLORER -> cfg.quotaExplorer;
            case MAYOR -> cfg.quotaMayor;
            case DOCTOR -> cfg.quotaDoctor;
            case SHOPKEEPER -> cfg.quotaShopkeeper;
        };
    }

    /**
     * True for exactly three roles: police, night scout and explorer.
     */
    public boolean isNocturnal() {
        return this == POLICE || this == NIGHT_SCOUT || this == EXPLORER;
    }

    public int thinkInterval(Config cfg) {
        return switch (this) {
            case POLICE -> cfg.policeThinkInterval;
            case BUILDER -> cfg.builderThinkInterval;
            case NIGHT_SCOUT -> cfg.scoutThinkInterval;
            case BREEDER -> cfg.breederThinkInterval;
            case EXPLORER -> cfg.explorerThinkInterval;
            case MAYOR -> cfg.mayorThinkInterval;
            case DOCTOR -> cfg.doctorThinkInterval;
            case SHOPKEEPER -> cfg.shopkeeperThinkInterval;
        };
    }
}
