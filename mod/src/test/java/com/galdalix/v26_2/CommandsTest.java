/*
 * Runs /galdalix subcommands on the ServerTest server and compares the reply lines that run
 * returns. Each test stages a village or loose villagers with Scene, and ticks the server where
 * villagers need time. It then issues the command from a source made by player or op at a chosen
 * spot and permission level. The reload test edits the shared config file and puts the original
 * back in a finally block, so later tests still see the original settings.
 */
package com.galdalix.v26_2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Scene;

/** /galdalix stats, village, who, posts, hire, reload and the permission check, on a staged village. */
class CommandsTest extends ServerTest {
    private static final BlockPos CENTER = new BlockPos(0, 64, 0);

    /**
     * Permission 2 is what op grants; onlyGamemastersMayRunIt builds a source with 1 to show that
     * level is refused.
     */
    private ServerPlayer player(double x, double y, double z, int permission) {
        ServerPlayer player = new ServerPlayer(level);
        player.snapTo(x, y, z, 0, 0);
        player.setPermissionLevel(permission);
        return player;
    }

    private CommandSourceStack op(double x, double y, double z) {
        return player(x, y, z, 2).createCommandSourceStack();
    }

    @Test
    void statsCountsQueuesVillagesAndTheDayPhase() {
        Scene.village(level, CENTER);
        // A generated village structure in a chunk that loads now: the carver queues it.
        level.addStructureStart(new StructureStart(BuiltinStructures.get(BuiltinStructures.VILLAGE_PLAINS),
                new ChunkPos(10, 10), List.of(new PoolElementStructurePiece(
                        new BoundingBox(164, 63, 164, 171, 68, 171)))));
        level.loadChunk(10, 10);
        // A player breaks a village wall block: one repair site with one block, and the village is tracked.
        ServerPlayer player = player(2.5, 64, 2.5, 2);
        // Cobblestone is placed first so destroyBlock has a real block to remove; that break is
        // what opens the single repair site.
        level.setBlock(CENTER.offset(3, 0, -2), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
        player.destroyBlock(CENTER.offset(3, 0, -2));
        // 24000 + 14000 = 38000 is tick 14000 of the second day, which the reply must report as
        // night.
        level.setDayTime(24000 + 14000);

        assertEquals(List.of("=== Village Roles ===", "  open sites: 1", "  blocks left: 1", "  carve queue: 1",
                "  villages staffed: 0", "  villages tracked: 1", "  day phase: night",
                "  unfinished villages: true"), run(player.createCommandSourceStack(), "galdalix stats"));
    }

    @Test
    void villageReportsTheVillageTheSourceStandsIn() {
        Scene.village(level, CENTER);
        // The 400 ticks run before the query, after which the reply is expected to name a mayor
        // and count one villager of each role.
        server.tick(400);
        ServerPlayer player = player(2.5, 64, 2.5, 2);
        level.setBlock(CENTER.offset(3, 0, -2), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
        player.destroyBlock(CENTER.offset(3, 0, -2));

        List<String> reply = run(player.createCommandSourceStack(), "galdalix village");
        assertEquals("=== Village @ 0, 64, 0 ===", reply.get(0));
        assertEquals("  priority: develop", reply.get(1));
        // Only the shape is fixed here: the mayor as eight lowercase hex digits and the stock as a
        // number, because the scene sets neither value.
        assertTrue(reply.get(2).matches("  mayor: [0-9a-f]{8}"), reply.get(2));
        assertTrue(reply.get(3).matches("  stock: \\d+"), reply.get(3));
        assertEquals(List.of("  pens: 0", "  repair jobs: 1"), reply.subList(4, 6));
        // The mayor's census: one of each role.
        assertEquals(Scene.PROFESSIONS.stream().map(id -> "  " + id + ": 1").toList(), reply.subList(6, 14));

        // A source at 200.5, 64, 200.5 stands far from the village at the origin, so the reply is
        // the single refusal line.
        assertEquals(List.of("No village here."), run(op(200.5, 64, 200.5), "galdalix village"));
    }

    @Test
    void whoListsRoleVillagersNearbyWithTheirState() {
        Scene.village(level, CENTER);
        server.tick(100);
        // Neither an unemployed villager nor a police officer past 48 blocks is listed.
        Scene.villager(level, CENTER.offset(2, 0, 2), null, 1);
        Scene.villager(level, CENTER.offset(50, 0, 0), "galdalix:police", 2);

        List<String> reply = run(op(0.5, 64, 0.5), "galdalix who");
        // The header counts 8, and the header plus eight entries make 9 lines.
        assertEquals("=== 8 role villagers ===", reply.get(0));
        assertEquals(9, reply.size(), reply.toString());
        for (int i = 0; i < 8; i++) {
            // Entries follow Scene.PROFESSIONS order, each giving the id and then an opening
            // parenthesis before the state.
            assertTrue(reply.get(i + 1).startsWith("  " + Scene.PROFESSIONS.get(i) + " ("), reply.get(i + 1));
            assertFalse(reply.get(i + 1).contains("mixin not applied") || reply.get(i + 1).contains("NO "),
                    reply.get(i + 1));
        }
        // The eighth listed role, Scene.PROFESSIONS.get(7), must report the state "minding the
        // shop".
        assertTrue(reply.get(8).endsWith("): minding the shop"), reply.get(8));
    }

    @Test
    void postsCountsJobSitesVillagersUnemployedAndBabies() {
        Scene.village(level, CENTER);
        Scene.villager(level, CENTER.offset(2, 0, 2), null, 1);
        Scene.villager(level, CENTER.offset(-2, 0, 2), null, 1).setBaby(true);

        List<String> reply = run(op(0.5, 64, 0.5), "galdalix posts");
        // Ten lines: eight job-site lines and then the two totals. The police desk is the eighth
        // site, at index 7.
        assertEquals(10, reply.size(), reply.toString());
        assertEquals("  Police Desk @ 6, 64, 0", reply.get(7));
        // Villagers 10 = the 8 staged role holders plus the 2 added here; both added villagers are
        // unemployed, and one of them is the baby.
        assertEquals(List.of("  job sites: 8", "  villagers: 10 (2 unemployed, 1 babies)"), reply.subList(8, 10));
    }

    @Test
    void hireGivesTheNearestAdultTheRole() {
        Scene.ground(level, CENTER, 24);
        CommandSourceStack source = op(0.5, 64, 0.5);
        // The baby at 1 block is nearest but must be skipped; the adult at 6 blocks loses to each
        // new adult at 3 blocks.
        Scene.villager(level, CENTER.offset(1, 0, 0), null, 1).setBaby(true);
        Scene.villager(level, CENTER.offset(6, 0, 0), null, 1);
        for (String role : List.of("night_scout", "doctor")) {
            Villager villager = Scene.villager(level, CENTER.offset(0, 0, 3), null, 1);
            assertEquals(List.of("Villager hired as " + role + "."), run(source, "galdalix hire " + role));
            assertEquals("galdalix:" + role, profession(villager));
            // Each hired villager spawned at level 1 comes out at level 2.
            assertEquals(2, villager.getVillagerData().level());
            // Discarding the hired villager lets the next round's villager, spawned at the same
            // spot, be the nearest adult again.
            villager.discard();
        }
        // A higher level is kept.
        Villager expert = Scene.villager(level, CENTER.offset(0, 0, 3), "minecraft:none", 4);
        run(source, "galdalix hire doctor");
        assertEquals(4, expert.getVillagerData().level());
    }

    @Test
    void hireRefusesTheConsoleAndAnEmptyNeighbourhood() {
        Scene.ground(level, CENTER, 24);
        Scene.villager(level, CENTER.offset(1, 0, 0), null, 1).setBaby(true);
        // At 20 blocks this adult is past the 16-block reach, and the only closer villager is a
        // baby.
        Villager far = Scene.villager(level, CENTER.offset(20, 0, 0), null, 1);

        // The server's own source is not a player, so hire refuses before looking for villagers.
        assertEquals(List.of("Run this as a player."), run(server.createCommandSourceStack(), "galdalix hire police"));
        CommandSourceStack source = op(0.5, 64, 0.5);
        assertEquals(List.of("No adult villager within 16 blocks."), run(source, "galdalix hire police"));
        // Every message sent to the source was a failure, so the refusal counts as a failed
        // command.
        assertEquals(source.messages(), source.failures());
        assertEquals("minecraft:none", profession(far));
    }

    @Test
    void reloadRereadsTheEditedConfig() throws Exception {
        Path file = Host.configDir().resolve("galdalix.json");
        String original = Files.readString(file);
        CommandSourceStack console = server.createCommandSourceStack();
        try {
            // Only the unfinishedVillages value is flipped, leaving the rest of the file as the
            // boot wrote it.
            Files.writeString(file, original.replace("\"unfinishedVillages\": true", "\"unfinishedVillages\": false"));
            assertEquals(List.of("Config reloaded."), run(console, "galdalix reload"));
            assertTrue(run(console, "galdalix stats").contains("  unfinished villages: false"));
        } finally {
            // The original file is restored and reloaded even when an assertion fails, so other
            // tests keep the original settings.
            Files.writeString(file, original);
            run(console, "galdalix reload");
        }
    }

    @Test
    void onlyGamemastersMayRunIt() {
        CommandSourceStack moderator = player(0.5, 64, 0.5, 1).createCommandSourceStack();
        run(moderator, "galdalix stats");
        // A permission level of 1 yields exactly one failure and no other message.
        assertEquals(1, moderator.failures().size());
        assertEquals(moderator.failures(), moderator.messages());

        assertEquals("=== Village Roles ===", run(op(0.5, 64, 0.5), "galdalix stats").get(0));
    }

    /**
     * Returns the profession's registry id as text, for example "galdalix:doctor"; it throws if
     * the holder has no key.
     */
    private static String profession(Villager villager) {
        return villager.getVillagerData().profession().unwrapKey().orElseThrow().identifier().toString();
    }
}
