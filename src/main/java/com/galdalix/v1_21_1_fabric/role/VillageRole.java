/*
 * Lists the eight roles. Each role ties a profession id string to its registry key through
 * `ModContent`, and picks its headcount quota and think interval from config fields. `of` reverses
 * the key mapping, and `isNocturnal` marks the roles that keep working after dark.
 */
package com.galdalix.v1_21_1_fabric.role;

import com.galdalix.v1_21_1_fabric.Config;
import com.galdalix.v1_21_1_fabric.ModContent;

import net.minecraft.class_3852;
import net.minecraft.class_5321;

/** The roster of village roles. */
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
     * The same string is passed to `ModContent.professionKey`, so it must match the registered
     * profession.
     */
    private final String id;

    VillageRole(String id) { this.id = id; }

    /** The profession id. */
    public String id() { return id; }

    /** Reverse lookup from a profession key; null when it is not a role. */
    public static VillageRole of(class_5321<class_3852> profession) {
        // For a null key, or one that matches no role, the result is null. Otherwise the roles are
        // scanned in declaration order, rebuilding each key as it goes.
        if (profession == null) return null;
        for (VillageRole role : values()) {
            if (role.professionKey().equals(profession)) return role;
        }
        return null;
    }

    /** The profession registry key. */
    public class_5321<class_3852> professionKey() {
        return ModContent.professionKey(this.id);
    }

    /** Desired headcount (from config). */
    public int quota(Config cfg) {
        // An exhaustive switch with one config field per role, so a new role needs a quota field.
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

    /** Roles that work at night. */
    public boolean isNocturnal() {
        // Only these three of the eight roles count as night workers.
        return this == POLICE || this == NIGHT_SCOUT || this == EXPLORER;
    }

    /** Per-role think interval in ticks. */
    public int thinkInterval(Config cfg) {
        // Each role reads its own config interval, so think rates can be tuned separately.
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
