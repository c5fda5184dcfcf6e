/*
 * Each role pairs a short id with a profession key derived from that id. Config supplies its quota
 * and think interval, and of() maps a profession back to its role. Staffing.fillVacancy walks
 * values() in declaration order and replaces its pick only on a strictly larger deficit, so a tie
 * goes to the constant declared first.
 */
package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.ModContent;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.VillagerProfession;

/** The villager roles this mod models — each backed by a custom profession. */
public enum VillageRole {
    POLICE("police"),
    BUILDER("builder"),
    NIGHT_SCOUT("night_scout"),
    BREEDER("breeder"),
    EXPLORER("explorer"),
    MAYOR("mayor"),
    DOCTOR("doctor"),
    SHOPKEEPER("shopkeeper");

    /**
     * The id is the only stored field; the profession key is rebuilt from it on every
     * professionKey() call.
     */
    private final String id;
    VillageRole(String id) { this.id = id; }
    public String id() { return id; }

    /**
     * Scans all constants and returns null both for a null key and for any profession that no role
     * maps to.
     */
    public static VillageRole of(ResourceKey<VillagerProfession> profession) {
        if (profession == null) return null;
        for (VillageRole r : values()) {
            if (r.professionKey().equals(profession)) return r;
        }
        return null;
    }

    public ResourceKey<VillagerProfession> professionKey() {
        return ModContent.professionKey(id);
    }

    /** Target headcount per village, from the config. */
    public int quota(Config cfg) {
        // Both switches are exhaustive, so a new constant must add a matching config field here
        // and in thinkInterval.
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

    /** Roles that are active at night. */
    public boolean isNocturnal() {
        // Exactly three roles return true; the other five are treated as day roles.
        return this == POLICE || this == NIGHT_SCOUT || this == EXPLORER;
    }

    /** Throttled think interval per controller. */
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
