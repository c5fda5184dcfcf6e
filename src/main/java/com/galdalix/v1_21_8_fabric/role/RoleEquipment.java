package com.galdalix.v1_21_8_fabric.role;

import com.galdalix.v1_21_8_fabric.ModContent;

import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1935;

/**
 * What a role is allowed to carry.
 *
 * Only the fighting roles (POLICE, EXPLORER) are dressed in a kit; the rest keep
 * their hands free.
 */
public final class RoleEquipment {
    private RoleEquipment() {}

    /** Roles that should arm up. POLICE carries a pistol. */
    public static boolean isArmed(VillageRole role) {
        // Only these two roles get a kit; equip does nothing for any other role.
        return role == VillageRole.POLICE || role == VillageRole.EXPLORER;
    }

    /** Dress a fighting role in its kit; POLICE also gets a pistol. */
    public static void equip(class_1646 villager, VillageRole role) {
        if (role == VillageRole.POLICE) {
            give(villager, class_1304.field_6173, ModContent.PISTOL);
            give(villager, class_1304.field_6169, class_1802.field_8743);
            give(villager, class_1304.field_6174, class_1802.field_8523);
            give(villager, class_1304.field_6172, class_1802.field_8396);
            give(villager, class_1304.field_6166, class_1802.field_8370);
        } else if (role == VillageRole.EXPLORER) {
            // No pistol for explorers.
            give(villager, class_1304.field_6173, class_1802.field_8371);
            give(villager, class_1304.field_6169, class_1802.field_8267);
            give(villager, class_1304.field_6174, class_1802.field_8577);
            give(villager, class_1304.field_6166, class_1802.field_8370);
        }
    }

    /** Has this fighting role had a kit put on yet? Cheap probe for the controllers. */
    public static boolean isEquipped(class_1646 villager) {
        // The chest slot is the marker: every fighting kit fills it. A villager whose
        // chest slot is already occupied is left alone.
        return !villager.method_6118(class_1304.field_6174).method_7960();
    }

    private static void give(class_1646 villager, class_1304 slot, class_1935 item) {
        // Replaces whatever was in the slot.
        villager.method_5673(slot, new class_1799(item));
        // The kit is never dropped when the villager dies.
        villager.method_5946(slot, 0.0f);
    }
}
