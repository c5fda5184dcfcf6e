package com.galdalix.v1_21_1_fabric.role;

import com.galdalix.v1_21_1_fabric.ModContent;

import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1935;

/**
 * Role equipment for armed roles: the police and the explorer get a weapon
 * in the main hand plus armour pieces. Equipped items never drop.
 */
public final class RoleEquipment {

    private RoleEquipment() {}

    /**
     * Exactly the two roles that equip() gives kit to.
     */
    public static boolean isArmed(VillageRole role) {
        return role == VillageRole.POLICE || role == VillageRole.EXPLORER;
    }

    /**
     * Put the role's kit into the villager's slots with a drop chance of
     * zero. Roles other than police and explorer get nothing.
     */
    public static void equip(class_1646 villager,
                             VillageRole role) {
        // Replaces whatever is in these slots.
        if (role == VillageRole.POLICE) {
            give(villager, class_1304.field_6173, ModContent.PISTOL);
            give(villager, class_1304.field_6169, class_1802.field_8743);
            give(villager, class_1304.field_6174, class_1802.field_8523);
            give(villager, class_1304.field_6172, class_1802.field_8396);
            give(villager, class_1304.field_6166, class_1802.field_8370); // boots
        } else if (role == VillageRole.EXPLORER) {
            give(villager, class_1304.field_6173, class_1802.field_8371);
            give(villager, class_1304.field_6169, class_1802.field_8267);
            give(villager, class_1304.field_6174, class_1802.field_8577);
            give(villager, class_1304.field_6166, class_1802.field_8370);
        }
    }

    public static boolean isEquipped(class_1646 villager) {
        // Only this slot decides. Emptying any other slot never triggers a re-equip, but emptying
        // this one re-gives the whole kit.
        return !villager.method_6118(class_1304.field_6174).method_7960();
    }

    private static void give(class_1646 villager,
                             class_1304 slot,
                             class_1935 item) {
        villager.method_5673(slot, new class_1799(item));
        // Drop chance 0, so these items never drop.
        villager.method_5946(slot, 0.0F);
    }
}
