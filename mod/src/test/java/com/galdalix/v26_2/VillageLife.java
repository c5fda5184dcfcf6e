package com.galdalix.v26_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import standin.Host;
import standin.Scene;

/** The host's part of the village-life scenes: ground, a bell, workers at their job sites, deaths, commands, logs. */
public final class VillageLife {
    private VillageLife() {
    }

    /** Flat loaded ground of the given radius around {@code center} and a bell (the village's meeting point) on it. */
    public static void village(ServerLevel level, BlockPos center, int radius) {
        Scene.ground(level, center, radius);
        level.setBlock(center, Blocks.BELL.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** A job-site block ("galdalix:feed_trough") at {@code site} and an adult of {@code profession} beside it who has taken it. */
    public static Villager worker(ServerLevel level, BlockPos site, String siteId, String profession) {
        level.setBlock(site, Scene.block(siteId).defaultBlockState(), Block.UPDATE_ALL);
        Villager villager = Scene.villager(level, site.north(), profession, 2);
        Scene.employ(villager, site);
        return villager;
    }

    public static void kill(LivingEntity entity) {
        entity.hurtServer((ServerLevel) entity.level(), entity.level().damageSources().generic(), 1000.0F);
    }

    /** A game master standing at {@code pos}. */
    public static CommandSourceStack at(ServerLevel level, BlockPos pos) {
        return new CommandSourceStack(level, Vec3.atCenterOf(pos), null, 4);
    }

    /** Runs a command line as {@code source} and returns the replies it recorded. */
    public static List<String> run(CommandSourceStack source, String line) {
        int before = source.messages().size();
        source.getServer().runCommand(source, line);
        return List.copyOf(source.messages().subList(before, source.messages().size()));
    }

    /** The value of the "  key: value" reply line, or null. */
    public static String value(List<String> replies, String key) {
        for (String line : replies)
            if (line.startsWith("  " + key + ": "))
                return line.substring(key.length() + 4);
        return null;
    }

    /** The village's stock as {@code /galdalix village} at {@code pos} shows it. */
    public static int stock(ServerLevel level, BlockPos pos) {
        return Integer.parseInt(value(run(at(level, pos), "galdalix village"), "stock"));
    }

    /** The status {@code /galdalix who} at {@code pos} shows for the role (the first such villager). */
    public static String status(ServerLevel level, BlockPos pos, String role) {
        for (String line : run(at(level, pos), "galdalix who"))
            if (line.startsWith("  " + role + " ("))
                return line.substring(line.indexOf("): ") + 3);
        return null;
    }

    /** Writes the config file as a server owner would and reloads it with {@code /galdalix reload}. */
    public static void config(MinecraftServer server, String json) {
        try {
            Files.writeString(Host.configDir().resolve("galdalix.json"), json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.runCommand(server.createCommandSourceStack(), "galdalix reload");
    }

    /** What the mod logged to the console while {@code action} ran. */
    public static List<String> logged(Runnable action) {
        PrintStream console = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setErr(console);
        }
        return out.toString(StandardCharsets.UTF_8).lines().toList();
    }
}
