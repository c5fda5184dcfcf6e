/*
 * Lists the role constants, each with a string id, and maps them both ways to the profession
 * holders in ModContent. Per-role quota and think interval come straight from Config. isNocturnal
 * decides whether RoleSchedules.apply gives a villager a night schedule variant.
 */
package com.galdalix.role;

import com.galdalix.Config;
import com.galdalix.ModContent;

import net.minecraft.class_3852;
import net.minecraft.class_6880;

/**
 * The mod's village roles, each tied to one of its custom villager professions.
 */
public enum VillageRole {
    /**
     * Declaration order matters. Staffing.fillVacancy walks values() and only switches on a
     * strictly larger gap, so on a tie an earlier role wins; with equal gaps, POLICE is chosen
     * over BUILDER.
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

    VillageRole(final String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** The role a villager's profession maps to, or null for vanilla ones. */
    public static VillageRole of(final class_6880<class_3852> profession) {
        // Professions are tested in declaration order, and the first registry-key match wins. Any
        // profession not matched returns null.
        if (profession == null) return null;
        if (isSame(profession, ModContent.POLICE)) return POLICE;
        if (isSame(profession, ModContent.BUILDER)) return BUILDER;
        if (isSame(profession, ModContent.NIGHT_SCOUT)) return NIGHT_SCOUT;
        if (isSame(profession, ModContent.BREEDER)) return BREEDER;
        if (isSame(profession, ModContent.EXPLORER)) return EXPLORER;
        if (isSame(profession, ModContent.MAYOR)) return MAYOR;
        if (isSame(profession, ModContent.DOCTOR)) return DOCTOR;
        if (isSame(profession, ModContent.SHOPKEEPER)) return SHOPKEEPER;
        return null;
    }

    /** Compares registry keys only. */
    private static boolean isSame(final class_6880<class_3852> profession,
            final class_6880<class_3852> role) {
        // Both holders must yield a registry key and the keys must be equal. A null ModContent
        // holder, or an empty key on either side, gives false.
        return role != null && profession.method_40230()
                .filter(key -> role.method_40230().filter(key::equals).isPresent())
                .isPresent();
    }

    public class_6880<class_3852> profession() {
        // The inverse of of(): each role returns the holder that of() matches back to it.
        return switch (this) {
            case POLICE -> ModContent.POLICE;
            case BUILDER -> ModContent.BUILDER;
            case NIGHT_SCOUT -> ModContent.NIGHT_SCOUT;
            case BREEDER -> ModContent.BREEDER;
            case EXPLORER -> ModContent.EXPLORER;
            case MAYOR -> ModContent.MAYOR;
            case DOCTOR -> ModContent.DOCTOR;
            case SHOPKEEPER -> ModContent.SHOPKEEPER;
        };
    }

    /** How many residents of this role the mayor tries to keep each village supplied with. */
    public int quota(final Config cfg) {
        // fillVacancy subtracts the current count from this. A quota of zero or less never gives a
        // positive gap, so the mayor never staffs that role.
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

    /** Roles that run on a nocturnal schedule. */
    public boolean isNocturnal() {
        // Only these three roles get a UUID-chosen nocturnal variant; every other role keeps the
        // default schedule.
        return this == POLICE || this == NIGHT_SCOUT || this == EXPLORER;
    }

    /** The role's think interval, from config. */
    public int thinkInterval(final Config cfg) {
        // Sets how often, in ticks, the role's behaviour is re-evaluated.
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
