package com.galdalix.v26_2.role;

import com.galdalix.v26_2.ModContent;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * Gear for the armed roles: the Police get a pistol, iron helmet, chestplate and leggings and
 * leather boots; the Explorer gets an iron sword and a leather helmet, chestplate and boots.
 * Equipped items never drop.
 */
public final class RoleEquipment {

    private RoleEquipment() {}

    /** True for the roles given a kit here. */
    public static boolean isArmed(VillageRole role) {
        // Matches the roles equip handles.
        return role == VillageRole.POLICE || role == VillageRole.EXPLORER;
    }

    /** Dress the villager for their role. No-op for unarmed roles. */
    public static void equip(Villager villager, VillageRole role) {
        // Each call overwrites these slots, replacing anything already worn there.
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

    /** True if this villager already wears their role kit (a worn chestplate). */
    public static boolean isEquipped(Villager villager) {
        // Both kits include a chestplate, which is why it serves as the marker.
        return !villager.getItemBySlot(EquipmentSlot.CHEST).isEmpty();
    }

    private static void give(Villager villager, EquipmentSlot slot, ItemLike item) {
        villager.setItemSlot(slot, new ItemStack(item));
        // A drop chance of 0 stops the kit from dropping on death.
        villager.setDropChance(slot, 0f);
    }
}
