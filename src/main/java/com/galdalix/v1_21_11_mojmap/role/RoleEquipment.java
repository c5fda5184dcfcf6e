package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.ModContent;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * What each uniformed role wears. Equipping replaces whatever is in the slots, so it is
 * safe to repeat.
 */
public final class RoleEquipment {

  private RoleEquipment() {}

	/** True if the role carries equipment we manage. */
    public static boolean isArmed(VillageRole role) {
        // Must name the same roles that equip fits out.
        return role == VillageRole.POLICE || role == VillageRole.EXPLORER;
    }

    /** (Re)fits the role's kit onto the villager. Safe to call repeatedly. */
    public static void equip(Villager villager, VillageRole role) {
        if (role == VillageRole.POLICE) {
            // Pistol, iron armour and leather boots.
            give(villager, EquipmentSlot.MAINHAND, ModContent.PISTOL);
            give(villager, EquipmentSlot.HEAD, Items.IRON_HELMET);
            give(villager, EquipmentSlot.CHEST, Items.IRON_CHESTPLATE);
            give(villager, EquipmentSlot.LEGS, Items.IRON_LEGGINGS);
            give(villager, EquipmentSlot.FEET, Items.LEATHER_BOOTS);
        } else if (role == VillageRole.EXPLORER) {
            // Iron sword and light leather armour.
            give(villager, EquipmentSlot.MAINHAND, Items.IRON_SWORD);
            give(villager, EquipmentSlot.HEAD, Items.LEATHER_HELMET);
            give(villager, EquipmentSlot.CHEST, Items.LEATHER_CHESTPLATE);
            give(villager, EquipmentSlot.FEET, Items.LEATHER_BOOTS);
        }
    }

    /** Whether something is worn in the chest slot; every uniform includes a chest piece. */
    public static boolean isEquipped(Villager villager) {
        // Any chest item counts, so a villager missing other pieces is still treated as equipped.
        return !villager.getItemBySlot(EquipmentSlot.CHEST).isEmpty();
    }

    /** Puts a fresh stack of the item into the slot. */
    private static void give(Villager villager, EquipmentSlot slot, ItemLike item) {
        // The previous item in the slot is replaced and not dropped.
        villager.setItemSlot(slot, new ItemStack(item));
        // Uniform pieces never drop.
      villager.setDropChance(slot, 0.0f);
    }
}
