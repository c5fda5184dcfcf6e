/*
 * Gives a villager its role's kit by overwriting hand and armor slots, and reports a kit as worn
 * by checking only the chest slot, which both kits fill. Roles other than police and explorer get
 * nothing, so equip leaves them untouched.
 */
package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.ModContent;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/** Hands out role kits; kit items never drop. */
public final class RoleEquipment {
    private RoleEquipment() {}

    /** Roles that carry a weapon. */
    public static boolean isArmed(VillageRole role) {
        return role == VillageRole.POLICE || role == VillageRole.EXPLORER;
    }

    public static void equip(Villager villager, VillageRole role) {
        if (role == VillageRole.POLICE) {
            give(villager, EquipmentSlot.MAINHAND, ModContent.PISTOL);
            give(villager, EquipmentSlot.HEAD, Items.IRON_HELMET);
            give(villager, EquipmentSlot.CHEST, Items.IRON_CHESTPLATE);
            give(villager, EquipmentSlot.LEGS, Items.IRON_LEGGINGS);
            give(villager, EquipmentSlot.FEET, Items.LEATHER_BOOTS);
        } else if (role == VillageRole.EXPLORER) {
            // The explorer kit sets no legs item, so whatever that slot held before stays.
            give(villager, EquipmentSlot.MAINHAND, Items.IRON_SWORD);
            give(villager, EquipmentSlot.HEAD, Items.LEATHER_HELMET);
            give(villager, EquipmentSlot.CHEST, Items.LEATHER_CHESTPLATE);
            give(villager, EquipmentSlot.FEET, Items.LEATHER_BOOTS);
        }
    }

    /** True while the kit's chestplate is worn. */
    public static boolean isEquipped(Villager villager) {
        // A villager who has lost only the chestplate reads as unequipped even while still holding
        // the weapon, so calling equip again replaces every slot of the kit.
        return !villager.getItemBySlot(EquipmentSlot.CHEST).isEmpty();
    }

    private static void give(Villager villager, EquipmentSlot slot, ItemLike item) {
        // Each call makes a fresh one-item stack and replaces the slot's current item rather than
        // adding to it.
        villager.setItemSlot(slot, new ItemStack(item));
        // kit items never drop
        villager.setDropChance(slot, 0.0f);
    }
}
