// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/** Sound constants (identity only). */
public final class SoundEvents {
    public static final SoundEvent VILLAGER_WORK_ARMORER = sound("entity.villager.work_armorer");
    public static final SoundEvent VILLAGER_WORK_MASON = sound("entity.villager.work_mason");
    public static final SoundEvent VILLAGER_WORK_CARTOGRAPHER = sound("entity.villager.work_cartographer");
    public static final SoundEvent VILLAGER_WORK_SHEPHERD = sound("entity.villager.work_shepherd");
    public static final SoundEvent VILLAGER_WORK_FLETCHER = sound("entity.villager.work_fletcher");
    public static final SoundEvent VILLAGER_WORK_LIBRARIAN = sound("entity.villager.work_librarian");
    public static final SoundEvent VILLAGER_WORK_CLERIC = sound("entity.villager.work_cleric");
    public static final SoundEvent VILLAGER_WORK_BUTCHER = sound("entity.villager.work_butcher");
    public static final SoundEvent VILLAGER_WORK_FARMER = sound("entity.villager.work_farmer");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = sound("entity.firework_rocket.blast");
    public static final SoundEvent VILLAGER_YES = sound("entity.villager.yes");
    public static final SoundEvent PLAYER_ATTACK_STRONG = sound("entity.player.attack.strong");
    public static final SoundEvent BEACON_ACTIVATE = sound("block.beacon.activate");
    public static final SoundEvent VILLAGER_CELEBRATE = sound("entity.villager.celebrate");
    public static final SoundEvent ITEM_PICKUP = sound("entity.item.pickup");
    public static final SoundEvent WOOD_PLACE = sound("block.wood.place");
    public static final Holder<SoundEvent> ARMOR_EQUIP_LEATHER = Holder.direct(sound("item.armor.equip_leather"));

    private SoundEvents() {
    }

    /**
     * Each event is only built from its id. Minecraft also registers each sound in the sound event
     * registry, so none of these events, nor the direct holder above, is in a registry here.
     */
    private static SoundEvent sound(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(name));
    }
}
