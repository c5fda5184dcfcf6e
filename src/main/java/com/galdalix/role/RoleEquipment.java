package com.galdalix.role;

import com.galdalix.ModContent;

import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1935;

/**
 * Gear for the armed roles: constables get the pistol and armor, explorers a
 * weapon and some armor.
 */
public final class RoleEquipment {
    private RoleEquipment() {}

    /** Roles that receive gear. */
    public static boolean isArmed(VillageRole role) {
        return role == VillageRole.POLICE || role == VillageRole.EXPLORER;
    }

    /**
     * Other roles get nothing. Each call overwrites the listed slots with new stacks.
     */
    public static void equip(class_1646 villager, VillageRole role) {
        if (role == VillageRole.POLICE) {
            give(villager, class_1304.field_6173, ModContent.PISTOL);
            give(villager, class_1304.field_6169, class_1802.field_8743);
            give(villager, class_1304.field_6174, class_1802.field_8523);
            give(villager, class_1304.field_6172, class_1802.field_8396);
            give(villager, class_1304.field_6166, class_1802.field_8370);
        } else if (role == VillageRole.EXPLORER) {
            give(villager, class_1304.field_6173, class_1802.field_8371);
            give(villager, class_1304.field_6169, class_1802.field_8267);
            give(villager, class_1304.field_6174, class_1802.field_8577);
            give(villager, class_1304.field_6166, class_1802.field_8370);
        }
    }

    /** A villager with something in the chest slot counts as equipped. */
    public static boolean isEquipped(class_1646 villager) {
        // Both armed roles fill the chest slot. If it is emptied, equip runs again and overwrites
        // every slot it lists.
        return !villager.method_6118(class_1304.field_6174).method_7960();
    }

    private static void give(class_1646 villager, class_1304 slot, class_1935 item) {
        villager.method_5673(slot, new class_1799(item));
        villager.method_5946(slot, 0.0f); // never drop gear on death
    }
}
