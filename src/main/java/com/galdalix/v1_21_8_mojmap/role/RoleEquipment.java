package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.ModContent;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/** The gear each equipped role walks around with. */
public final class RoleEquipment {
    private RoleEquipment() {}

    /** Whether the role ships with a weapon. */
    public static boolean isArmed(VillageRole role) {
        // Police and explorer are the only roles equip gives gear to.
        return role == VillageRole.POLICE || role == VillageRole.EXPLORER;
    }

    /**
     * Give the villager the gear its role needs, replacing whatever is in those slots. Roles without
     * gear get nothing.
     */
    public static void equip(Villager villager, VillageRole role) {
        if (role == VillageRole.POLICE) {
            give(villager, EquipmentSlot.MAINHAND, ModContent.PISTOL);
            give(villager, EquipmentSlot.HEAD, Items.IRON_HELMET);
            give(villager, EquipmentSlot.CHEST, Items.IRON_CHESTPLATE);
            give(villager, EquipmentSlot.LEGS, Items.IRON_LEGGINGS);
            give(villager, EquipmentSlot.FEET, Items.LEATHER_BOOTS);
        } else if (role == VillageRole.EXPLORER) {
            give(villager, EquipmentSlot.MAINHAND, Items.IRON_SWORD);
            give(villager, EquipmentSlot.HEAD, Items.LEATHER_HELMET);
            give(villager, EquipmentSlot.CHEST, Items.LEATHER_CHESTPLATE);
            give(villager, EquipmentSlot.FEET, Items.LEATHER_BOOTS);
        }
    }

    /**
     * This holds because both police and explorer are given a chestplate.
     */
    public static boolean isEquipped(Villager villager) {
        // Every equipped role gets a chestplate, so a filled chest slot is the tell.
        return !villager.getItemBySlot(EquipmentSlot.CHEST).isEmpty();
    }

    private static void give(Villager villager, EquipmentSlot slot, ItemLike item) {
        // Overwrites whatever the slot held.
        villager.setItemSlot(slot, new ItemStack(item));
        // The gear is never dropped on death.
        villager.setDropChance(slot, 0.0f);
    }
}
