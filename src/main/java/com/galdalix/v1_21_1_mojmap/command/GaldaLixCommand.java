/*
 * Registers the /galdalix command tree and the handlers behind each subcommand. Most handlers only
 * read state from SiteStore.INSTANCE, VillageRegistry, VillageCarver and the level, then print one
 * line per fact through the line and report helpers. Only finish, hire and reload change anything:
 * finish places blocks and clears scaffolding, hire changes a villager's profession, and reload
 * calls Config.load. Each handler's int return becomes the command result, usually a count of what
 * it found or did, and 0 when there was nothing to act on.
 */
package com.galdalix.v1_21_1_mojmap.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.build.BuildSite;
import com.galdalix.v1_21_1_mojmap.build.SiteStore;
import com.galdalix.v1_21_1_mojmap.build.VillageCarver;
import com.galdalix.v1_21_1_mojmap.compat.Compat;
import com.galdalix.v1_21_1_mojmap.role.RoleHolder;
import com.galdalix.v1_21_1_mojmap.role.RoleStatus;
import com.galdalix.v1_21_1_mojmap.role.VillageRole;
import com.galdalix.v1_21_1_mojmap.village.DayPhase;
import com.galdalix.v1_21_1_mojmap.village.Village;
import com.galdalix.v1_21_1_mojmap.village.VillageRegistry;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * /galdalix stats        queue and village counters
 * /galdalix village      the village you are standing in
 * /galdalix sites        open build sites in this dimension
 * /galdalix who          role villagers near you, with their reported state
 * /galdalix posts        job sites near you
 * /galdalix hire <role>  convert the nearest villager
 * /galdalix finish       place the remainder of open sites in loaded chunks
 * /galdalix reload       reload the config
 */
public final class GaldaLixCommand {

    private GaldaLixCommand() {
    }

    /**
     * Builds one literal child per VillageRole, so the role is chosen by a fixed word and not a
     * parsed argument. Each lambda captures its own role constant.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        var hire = Commands.literal("hire");
        for (VillageRole role : VillageRole.values()) {
            hire.then(Commands.literal(role.id()).executes(ctx -> hire(ctx, role)));
        }

        // The permission check sits on the root literal, so it gates every subcommand beneath it.
        dispatcher.register(
                Commands.literal("galdalix").requires(Compat.gameMasterPermission())
                        .then(Commands.literal("stats").executes(GaldaLixCommand::stats))
                        .then(Commands.literal("sites").executes(GaldaLixCommand::sites))
                        .then(Commands.literal("village").executes(GaldaLixCommand::village))
                        .then(Commands.literal("who").executes(GaldaLixCommand::who))
                        .then(Commands.literal("posts").executes(GaldaLixCommand::posts))
                        .then(Commands.literal("finish").executes(GaldaLixCommand::finish))
                        .then(hire)
                        .then(Commands.literal("reload").executes(ctx -> {
                            Config.load();
                            ctx.getSource().sendSuccess(
                                    () -> Component.literal("Config reloaded.").withStyle(ChatFormatting.GREEN), false);
                            return 1;
                        })));
    }

    /**
     * Prints a snapshot of global counters. Nothing is changed, and the result is always 1.
     */
    private static int stats(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> Component.literal("=== Village Roles ===").withStyle(ChatFormatting.GOLD), false);
        line(ctx, "open sites", String.valueOf(SiteStore.INSTANCE.totalSites()));
        line(ctx, "blocks left", String.valueOf(SiteStore.INSTANCE.totalRemainingBlocks()));
        line(ctx, "carve queue", String.valueOf(VillageCarver.queueSize()));
        line(ctx, "villages staffed", String.valueOf(SiteStore.INSTANCE.knownVillageCount()));
        line(ctx, "villages tracked", String.valueOf(VillageRegistry.totalVillages()));
        line(ctx, "day phase", DayPhase.of(src.getLevel()).name().toLowerCase(Locale.ROOT));
        line(ctx, "unfinished villages", String.valueOf(Config.get().unfinishedVillages));
        return 1;
    }

    /**
     * Resolves the village from the block the command source stands in, and returns 0 with a grey
     * message when none is found.
     */
    private static int village(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        BlockPos origin = BlockPos.containing(ctx.getSource().getPosition());

        Village village = VillageRegistry.resolve(world, origin);
        if (village == null) {
            ctx.getSource().sendSuccess(() -> Component.literal("No village here.").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }

        ctx.getSource().sendSuccess(() -> Component.literal("=== Village @ " + village.center().toShortString() + " ===")
                .withStyle(ChatFormatting.GOLD), false);
        line(ctx, "priority", village.priority().name().toLowerCase(Locale.ROOT));
        line(ctx, "mayor", village.mayor() == null ? "vacant" : village.mayor().toString().substring(0, 8));
        line(ctx, "stock", String.valueOf(village.stock()));
        line(ctx, "pens", String.valueOf(village.pens().size()));
        line(ctx, "repair jobs", String.valueOf(SiteStore.INSTANCE.repairJobsNear(
                world, village.center(), Config.get().villageRadius)));
        // Only roles with at least one member are listed, so an unstaffed village shows no role
        // lines.
        for (VillageRole role : VillageRole.values()) {
            int n = village.count(role);
            if (n > 0) {
                line(ctx, role.id(), String.valueOf(n));
            }
        }
        for (Village.Discovery d : village.discoveries()) {
            line(ctx, "found " + d.what(), d.pos().toShortString());
        }
        return 1;
    }

    /**
     * Lists sites for the source's current dimension only.
     */
    private static int sites(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        List<BuildSite> list = SiteStore.INSTANCE.sites(world);
        if (list.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("No open build sites in this dimension.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("=== " + list.size() + " build sites ===")
                .withStyle(ChatFormatting.GOLD), false);
        int shown = 0;
        for (BuildSite site : list) {
            // Caps the output at 12 lines. With 15 sites, shown runs 0 to 11 while printing and
            // breaks when it reaches 12, but the command still returns 15.
            if (shown++ >= 12) {
                break;
            }
            line(ctx, site.anchor().toShortString(),
                    site.remainingCount() + " blocks left"
                            + (site.isRepair() ? " [repair]" : "")
                            + (site.claimedBy() != null ? " (claimed)" : ""));
        }
        return list.size();
    }

    private static int who(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        BlockPos origin = BlockPos.containing(ctx.getSource().getPosition());
        // The box is the origin block inflated by 48 on every side, so it is a 97-block cube and
        // not a sphere.
        AABB box = new AABB(origin).inflate(48.0);

        // Keeps only living villagers whose profession maps to a VillageRole.
        List<Villager> villagers = world.getEntitiesOfClass(Villager.class, box,
                v -> v.isAlive() && VillageRole.of(Compat.professionKey(v)) != null);

        if (villagers.isEmpty()) {
            ctx.getSource().sendSuccess(() -> Component.literal("No Village Roles villagers within 48 blocks.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }

        ctx.getSource().sendSuccess(() -> Component.literal("=== " + villagers.size() + " role villagers ===")
                .withStyle(ChatFormatting.GOLD), false);

        for (Villager villager : villagers) {
            VillageRole role = VillageRole.of(Compat.professionKey(villager));
            // Detailed state is only available when the villager implements RoleHolder. Other
            // villagers get a fixed placeholder text.
            String status = villager instanceof RoleHolder holder
                    ? RoleStatus.describe(villager, role, holder.galdalix$state())
                    : "no state (mixin not applied?)";
            // Distance is measured to the centre of the origin block and truncated to whole
            // blocks.
            int distance = (int) Math.sqrt(villager.distanceToSqr(
                    origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 0.5));

            // A status beginning with "NO " is shown in red to flag it.
            ChatFormatting colour = status.startsWith("NO ") ? ChatFormatting.RED : ChatFormatting.WHITE;
            ctx.getSource().sendSuccess(
                    () -> Component.literal("  " + role.id() + " (" + distance + "m): ")
                            .withStyle(ChatFormatting.AQUA)
                            .append(Component.literal(status).withStyle(colour)), false);
        }
        return villagers.size();
    }

    /**
     * Scans every block within 48 horizontally and 32 vertically of the source, which is 97 × 97 ×
     * 65 = 611,585 positions. Each job site is reported as it is found, so the summary lines come
     * last.
     */
    private static int posts(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        BlockPos origin = BlockPos.containing(ctx.getSource().getPosition());
        int radius = 48;
        int found = 0;

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = -32; y <= 32; y++) {
                    cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    if (!VillageCarver.isJobSite(world.getBlockState(cursor))) {
                        continue;
                    }
                    found++;
                    Block block = world.getBlockState(cursor).getBlock();
                    // The message supplier captures pos, so the mutable cursor is copied with
                    // immutable. Otherwise it would keep moving on the next iteration.
                    report(ctx, block.getName().getString(), cursor.immutable());
                }
            }
        }

        AABB box = new AABB(origin).inflate(radius);
        // The villager counts use a 97-block cube, which is horizontally the same as the block
        // scan but taller than its ±32 vertical range.
        List<Villager> villagers = world.getEntitiesOfClass(Villager.class, box, v -> v.isAlive());
        long jobless = villagers.stream().filter(Compat::isUnemployed).count();
        long babies = villagers.stream().filter(AgeableMob::isBaby).count();

        line(ctx, "job sites", String.valueOf(found));
        line(ctx, "villagers", villagers.size() + " (" + jobless + " unemployed, " + babies + " babies)");
        return found;
    }

    private static void report(CommandContext<CommandSourceStack> ctx, String what, BlockPos pos) {
        ctx.getSource().sendSuccess(() -> Component.literal("  " + what + " @ " + pos.toShortString())
                .withStyle(ChatFormatting.AQUA), false);
    }

    // Completes every open site in this dimension, but only places blocks in
    // loaded chunks.
    private static int finish(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        int placed = 0;

        for (BuildSite site : List.copyOf(SiteStore.INSTANCE.sites(world))) {
            for (BuildSite.Task task : List.copyOf(site.remaining())) {
                // Shifting right by 4 gives the chunk coordinate, flooring for negatives: x 37
                // becomes chunk 2 and x -1 becomes chunk -1. Tasks in unloaded chunks stay on the
                // site.
                if (world.hasChunk(task.pos().getX() >> 4, task.pos().getZ() >> 4)) {
                    // UPDATE_CLIENTS alone sends the change to clients without neighbour block
                    // updates.
                    world.setBlock(task.pos(), task.state(), Block.UPDATE_CLIENTS);
                    site.complete(task);
                    placed++;
                }
            }
            // Scaffolding in loaded chunks is cleared and dropped; the rest stays on the site
            for (BlockPos pos : List.copyOf(site.scaffold())) {
                if (world.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                    world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    site.removeScaffold(pos);
                }
            }
        }
        // Runs once after all sites are processed, and marks the store dirty so it is saved.
        SiteStore.INSTANCE.prune();
        SiteStore.INSTANCE.markDirty();

        // placed is modified in the loop, so an effectively final copy is needed for the message
        // lambda.
        int total = placed;
        ctx.getSource().sendSuccess(
                () -> Component.literal("Placed " + total + " blocks in loaded chunks.")
                        .withStyle(ChatFormatting.GREEN), false);
        return placed;
    }

    /**
     * getPlayer returns null when the source is not a player, such as the console or a command
     * block.
     */
    private static int hire(CommandContext<CommandSourceStack> ctx, VillageRole role) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(Component.literal("Run this as a player."));
            return 0;
        }

        // Searches 16 blocks around the player's bounding box, and babies are excluded.
        AABB box = player.getBoundingBox().inflate(16.0);
        List<Villager> nearby = player.level().getEntitiesOfClass(Villager.class, box,
                v -> v.isAlive() && !v.isBaby());
        if (nearby.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("No adult villager within 16 blocks."));
            return 0;
        }

        Villager closest = nearby.get(0);
        double best = closest.distanceToSqr(player);
        // Picks the smallest squared distance. On a tie the earlier villager in the list is kept.
        for (Villager v : nearby) {
            double d = v.distanceToSqr(player);
            if (d < best) {
                best = d;
                closest = v;
            }
        }

        // Raises the villager's level to at least 2 and never lowers it: level 1 becomes 2, and
        // level 4 stays 4.
        Compat.setProfession(closest, role.professionKey(), Math.max(2, Compat.level(closest)));
        ctx.getSource().sendSuccess(() -> Component.literal("Villager hired as " + role.id() + ".")
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Prints one indented key-value line with a grey key and a white value, without broadcasting
     * it to operators.
     */
    private static void line(CommandContext<CommandSourceStack> ctx, String key, String value) {
        ctx.getSource().sendSuccess(() -> Component.literal("  " + key + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE)), false);
    }
}
