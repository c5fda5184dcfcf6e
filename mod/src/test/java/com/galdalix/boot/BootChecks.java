/*
 * Shared boot check for the per-loader tests. It writes a config with villageRadius set to 80.0
 * and boots through Host with the given loader name. It then checks that every name in
 * ModContentIds.BLOCK_NAMES is registered as a block, a block item and a POI type, and that each
 * profession's site block resolves to its own POI and profession key. It also checks the three
 * schedule attributes and the galdalix entries of the functional-blocks tab. Finally it checks
 * that the edited radius was both read and written back.
 */
package com.galdalix.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.ModContent;
import com.galdalix.v26_2.ModContentIds;
import com.galdalix.v26_2.role.RoleSchedules;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

import standin.Host;

/** Boots the mod through one loader's stand-in and checks what a boot must leave behind. */
final class BootChecks {
    /**
     * Only the static helper is used, so there are no instances.
     */
    private BootChecks() {
    }

    /** Boots with a config file whose villageRadius was edited, then checks registration and the config. */
    static void bootAndCheck(String loader, Path gameDir) throws IOException {
        Path config = gameDir.resolve("config/galdalix.json");
        Files.createDirectories(config.getParent());
        // The file must be in place before Host.boot, or the boot would see no edit and keep the
        // default radius.
        Files.writeString(config, "{ \"villageRadius\": 80.0 }");

        Host.boot(loader, gameDir);

        List<Identifier> ids = new ArrayList<>();
        for (String name : ModContentIds.BLOCK_NAMES) {
            Identifier id = Identifier.fromNamespaceAndPath("galdalix", name);
            ids.add(id);
            assertTrue(BuiltInRegistries.BLOCK.containsKey(ResourceKey.create(
                    Registries.BLOCK, id)), "block " + id);
            // If the item under a block's id is not a BlockItem, the cast throws, which fails the
            // check as surely as a wrong block would.
            BlockItem item = (BlockItem) BuiltInRegistries.ITEM.getValue(id);
            assertEquals(BuiltInRegistries.BLOCK.getValue(id), item.getBlock());
            assertTrue(BuiltInRegistries.POINT_OF_INTEREST_TYPE.keySet().contains(id), "POI " + id);
        }
        assertEquals(ModContent.PISTOL, BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("galdalix", "pistol")));

        // What GaldaLixCore.init reports as "8/8 job sites recognised".
        for (ModContent.Profession profession : ModContent.PROFESSIONS) {
            // The POI chosen for the site block's default state must be the profession's own, so a
            // site block claimed by another POI type fails here.
            assertEquals(profession.poi(), PoiTypes.forState(profession.site().defaultBlockState())
                    .flatMap(Holder::unwrapKey).orElseThrow());
            assertTrue(BuiltInRegistries.VILLAGER_PROFESSION.containsKey(ModContent.professionKey(profession.name())));
        }
        // Shifts 0, 1 and 2 each need their own environment attribute id.
        for (int shift = 0; shift < 3; shift++)
            assertTrue(BuiltInRegistries.ENVIRONMENT_ATTRIBUTE.keySet().contains(RoleSchedules.attributeId(shift)));

        // Only galdalix entries are kept, in tab order, and the list must equal the block ids in
        // BLOCK_NAMES order followed by the pistol, so order is checked as well as membership.
        List<Identifier> tab = Host.functionalBlocks().stream()
                .map(ItemStack::getItem).map(BuiltInRegistries.ITEM::getKey)
                .filter(id -> id.getNamespace().equals("galdalix")).toList();
        ids.add(Identifier.fromNamespaceAndPath("galdalix", "pistol"));
        assertEquals(ids, tab);

        // The edited value is read back and written out again.
        assertEquals(80.0, Config.get().villageRadius);
        String written = Files.readString(config);
        assertTrue(written.contains("\"villageRadius\": 80.0"), written);
    }
}
