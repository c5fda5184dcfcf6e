/*
 * Lists the eight managed roles and ties each one to its profession key, its quota and its think
 * interval in the config. Each constant's `id` feeds `ModContent.professionKey`, and `of` reverses
 * that mapping by comparing keys. `Staffing.fillVacancy` uses `quota` against the village census,
 * and `RoleStatus` switches over these constants, so a new constant needs cases in every switch.
 */
package com.galdalix.v1_21_11_fabric.role;

import com.galdalix.v1_21_11_fabric.Config;
import com.galdalix.v1_21_11_fabric.ModContent;

import net.minecraft.class_3852;
import net.minecraft.class_5321;

/** The managed professions. */
public enum VillageRole {
    POLICE("police"),
    BUILDER("builder"),
    NIGHT_SCOUT("night_scout"),
    BREEDER("breeder"),
    EXPLORER("explorer"),
    MAYOR("mayor"),
    DOCTOR("doctor"),
    /** Holds the counter in peacetime, stocks the village's trade. */
    SHOPKEEPER("shopkeeper");

    /**
     * Short name passed to `ModContent.professionKey` each time a key is needed.
     */
    private final String id;

    VillageRole(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /**
     * A linear scan over all roles that rebuilds each key for comparison. A null profession, or
     * one that matches no role, returns null.
     */
    public static VillageRole of(class_5321<class_3852> profession) {
        if (profession == null) return null;
        for (VillageRole role : values()) {
            if (role.professionKey().equals(profession)) return role;
        }
        return null;
    }

    public class_5321<class_3852> professionKey() {
        return ModContent.professionKey(id);
    }

    /**
     * `Staffing.fillVacancy` subtracts the village's current count from this value, so a quota at
     * or below the count leaves no vacancy for that role.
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

    /** Roles that keep working in the dark. */
    public boolean isNocturnal() {
        // Police, night scouts and explorers are the only roles that count as nocturnal.
        return this == POLICE || this == NIGHT_SCOUT || this == EXPLORER;
    }

    /**
     * Each role reads its own config field, so roles can be tuned to run at different rates.
     */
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
