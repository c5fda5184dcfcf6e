/*
 * Lists the eight mod roles, each carrying a short id from which its villager profession key is
 * built. of turns a profession key back into a role, and quota and thinkInterval read each role's
 * headcount target and loop cadence from Config. The switches have no default, so a new constant
 * must be added to each before the code compiles.
 */
package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.ModContent;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.VillagerProfession;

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
     * Linear scan comparing keys with equals; a null key or a vanilla profession returns null.
     */
    public static VillageRole of(ResourceKey<VillagerProfession> p) {
        if (p == null) return null;
        for (VillageRole r : values()) {
            if (r.professionKey().equals(p)) return r;
        }
        return null;
    }

    public ResourceKey<VillagerProfession> professionKey() {
        return ModContent.professionKey(id);
    }

    /** Ideal headcount from config. */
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

    /** Whether this role works nights. */
    public boolean isNocturnal() {
        // Exactly three roles, police, night scout and explorer, report true; all others are
        // treated as daytime roles.
        return this == POLICE || this == NIGHT_SCOUT || this == EXPLORER;
    }

    /** Cadence of this role's loop. */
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
