/*
 * Lists the mod's villager roles and ties each one to a profession and to its config settings.
 * Each id is turned into a profession key through ModContent, and the of method turns a key back
 * into a role. The quota and thinkInterval methods pick the matching config field for a role.
 * Staffing compares the quota with the village's census to choose which role to fill.
 */
package com.galdalix.v26_2.role;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.ModContent;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

/**
 * The mod's additional villager roles, each backed by a profession of the
 * same id.
 */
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
     * Does a linear scan over every constant, building each key anew. It returns null for a null
     * key and for any profession outside this enum, such as vanilla ones.
     */
    public static VillageRole of(ResourceKey<VillagerProfession> profession) {
        if (profession == null) {
            return null;
        }
        for (VillageRole role : values()) {
            if (role.professionKey().equals(profession)) {
                return role;
            }
        }
        return null;
    }

    public ResourceKey<VillagerProfession> professionKey() {
        return ModContent.professionKey(id);
    }

    /** Quota for this role from config. */
    public int quota(Config cfg) {
        // Exhaustive over the constants, so a new role must get a case here, in thinkInterval and
        // in RoleStatus.workstation.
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

    /** True for the roles that work the night. */
    public boolean isNocturnal() {
        return this == POLICE || this == NIGHT_SCOUT || this == EXPLORER;
    }

    /** Config think-interval for this role. */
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
