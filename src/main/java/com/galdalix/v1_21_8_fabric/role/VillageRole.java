package com.galdalix.v1_21_8_fabric.role;

import com.galdalix.v1_21_8_fabric.Config;
import com.galdalix.v1_21_8_fabric.ModContent;

import net.minecraft.class_3852;
import net.minecraft.class_5321;

/** The roles this mod adds. */
public enum VillageRole {
    /**
     * Each id feeds professionKey. Renaming one changes the key, so villagers saved with the old
     * profession no longer resolve in of(). Declaration order also breaks ties in
     * Staffing.fillVacancy.
     */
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

    /** Resolve a role from a villager's current profession, or {@code null}. */
    public static VillageRole of(class_5321<class_3852> profession) {
        // A villager with no profession maps to no role.
        if (profession == null) return null;
        for (VillageRole r : values()) {
            // Linear scan over the roles; the first key that matches wins.
            if (r.professionKey().equals(profession)) return r;
        }
        return null;
    }

    /** The profession registry key, taken from {@link ModContent#professionKey}. */
    public class_5321<class_3852> professionKey() {
        return ModContent.professionKey(id);
    }

    /** The configured target headcount for this role. */
    public int quota(Config c) {
        // There is no default branch, so a new role must get a quota here or the code fails to
        // compile.
        return switch (this) {
            case POLICE -> c.quotaPolice;
            case BUILDER -> c.quotaBuilder;
            case NIGHT_SCOUT -> c.quotaNightScout;
            case BREEDER -> c.quotaBreeder;
            case EXPLORER -> c.quotaExplorer;
            case MAYOR -> c.quotaMayor;
            case DOCTOR -> c.quotaDoctor;
            case SHOPKEEPER -> c.quotaShopkeeper;
        };
    }

    /** Roles that also work at night. */
    public boolean isNocturnal() {
        return this == POLICE || this == NIGHT_SCOUT || this == EXPLORER;
    }

    /** The configured re-evaluation interval for this role in ticks. */
    public int thinkInterval(Config c) {
        return switch (this) {
            case POLICE -> c.policeThinkInterval;
            case BUILDER -> c.builderThinkInterval;
            case NIGHT_SCOUT -> c.scoutThinkInterval;
            case BREEDER -> c.breederThinkInterval;
            case EXPLORER -> c.explorerThinkInterval;
            case MAYOR -> c.mayorThinkInterval;
            case DOCTOR -> c.doctorThinkInterval;
            case SHOPKEEPER -> c.shopkeeperThinkInterval;
        };
    }
}
