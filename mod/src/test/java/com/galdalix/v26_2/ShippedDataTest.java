/*
 * Checks the mod's shipped data through villagers that Scene places. Trade offers are rendered as
 * text through offers, describe and stack. The tests also read the brain's active activity at two
 * day times, the job-site memory after a jobless villager finds a police desk, and display names.
 * Scene.village supplies a staffed village whose first villager the tests treat as police.
 */
package com.galdalix.v26_2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

import standin.Scene;

/** The jobs that run on the data the mod ships: trades, night schedules, job-site acquisition and names. */
class ShippedDataTest extends ServerTest {
    private static final BlockPos CENTER = new BlockPos(0, 64, 0);

    @Test
    void villagersTradeFromTheirProfessionsTradeSetAtTheirLevel() {
        List<Villager> staff = Scene.village(level, CENTER);
        // The first villager's whole offer list must be exactly this one trade.
        assertEquals(List.of("7 emerald -> 1 iron_sword, 6 uses, 2 xp, 0.05"), offers(staff.get(0)));
        // Of the shopkeeper's three first-level trades, a villager is offered two.
        Villager newShopkeeper = Scene.villager(level, CENTER.offset(3, 0, -3), "galdalix:shopkeeper", 1);
        List<String> drawn = offers(newShopkeeper);
        // Set.copyOf drops repeats, so a size of 2 means two different trades, and containsAll
        // then requires both to come from the three listed.
        assertEquals(2, Set.copyOf(drawn).size(), drawn.toString());
        assertTrue(List.of("1 emerald -> 6 bread, 16 uses, 2 xp, 0.05", "1 emerald -> 12 torch, 16 uses, 2 xp, 0.05",
                "20 wheat -> 1 emerald, 16 uses, 2 xp, 0.05").containsAll(drawn), drawn.toString());
        // Every profession's trade set at each level reads, with all its villager trades.
        for (String profession : Scene.PROFESSIONS) {
            // A villager is built fresh for each level from 1 to ModTrades.MAX_LEVEL and must
            // carry at least one offer.
            for (int at = 1; at <= ModTrades.MAX_LEVEL; at++)
                assertTrue(!Scene.villager(level, CENTER, "galdalix:" + profession, at).getOffers().isEmpty(),
                        profession + " level " + at);
        }
    }

    @Test
    void policeWorkAtNightAndRestByDay() {
        Villager police = Scene.village(level, CENTER).get(0);
        // 13000 is early night and 60 ticks give the brain time to switch to WORK; 5000 is morning
        // and must show REST after one tick.
        level.setDayTime(13000);
        server.tick(60);
        assertTrue(police.getBrain().isActive(Activity.WORK), police.getBrain().getActiveNonCoreActivity().toString());
        level.setDayTime(5000);
        server.tick(1);
        assertTrue(police.getBrain().isActive(Activity.REST), police.getBrain().getActiveNonCoreActivity().toString());
    }

    @Test
    void anUnemployedVillagerTakesTheModsJobSite() {
        Scene.ground(level, CENTER, 16);
        BlockPos desk = CENTER.offset(6, 0, 0);
        level.setBlock(desk, Scene.block("galdalix:police_desk").defaultBlockState(), Block.UPDATE_ALL);
        Villager villager = Scene.villager(level, CENTER.offset(-4, 0, 0), null, 1);
        // The desk is 10 blocks east of the villager; within 100 ticks it must be held as a job
        // site in this dimension, and the villager's name must become the police profession's.
        server.tick(100);
        assertEquals(GlobalPos.of(level.dimension(), desk),
                villager.getBrain().getMemory(MemoryModuleType.JOB_SITE).orElseThrow());
        assertEquals("Police", villager.getName().getString());
    }

    @Test
    void theModsThingsHaveEnglishNames() {
        assertEquals("Pistol", ModContent.PISTOL.getName().getString());
        Set<String> names = new TreeSet<>();
        for (String site : Scene.SITES)
            names.add(Scene.block("galdalix:" + site).getName().getString());
        for (Villager villager : Scene.village(level, CENTER))
            names.add(villager.getName().getString());
        // The TreeSet keeps one copy of each name, so the eight site blocks and the village's
        // villagers must give exactly these sixteen names.
        assertEquals(Set.of("Police Desk", "Builder Workbench", "Lamplighter Post", "Feed Trough", "Expedition Table",
                "Town Hall Desk", "Apothecary Table", "Shop Counter", "Police", "Builder", "Night Scout", "Breeder",
                "Explorer", "Mayor", "Doctor", "Shopkeeper"), names);
    }

    private static List<String> offers(Villager villager) {
        return villager.getOffers().stream().map(ShippedDataTest::describe).toList();
    }

    private static String describe(MerchantOffer offer) {
        // Renders an offer as "count item -> count item, N uses, N xp, multiplier"; only the first
        // cost is shown.
        return stack(offer.getCostA()) + " -> " + stack(offer.getResult()) + ", " + offer.getMaxUses() + " uses, "
                + offer.getXp() + " xp, " + offer.getPriceMultiplier();
    }

    private static String stack(ItemStack stack) {
        // Drops the minecraft: namespace so vanilla items read as bare paths such as iron_sword.
        return stack.getCount() + " " + stack.getItem().toString().replace("minecraft:", "");
    }
}
