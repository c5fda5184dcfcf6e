/*
 * Registers the `/galdalix` command tree behind `Compat.gameMasterPermission`. Most handlers read
 * the source's level and position, query `SiteStore`, `VillageRegistry`, `VillageCarver` or nearby
 * entities, and print chat lines through `line` or `report`. `finish` places blocks and clears
 * scaffolding, and `hire` changes a villager's profession. `reload` reloads `Config`, which other
 * handlers read through `Config.get` each time they run. Handlers return the count they report, or
 * 0 when nothing is found, and Brigadier uses that as the command result.
 */
package com.galdalix.v1_21_11_mojmap.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.build.BuildSite;
import com.galdalix.v1_21_11_mojmap.build.SiteStore;
import com.galdalix.v1_21_11_mojmap.build.VillageCarver;
import com.galdalix.v1_21_11_mojmap.compat.Compat;
import com.galdalix.v1_21_11_mojmap.role.RoleHolder;
import com.galdalix.v1_21_11_mojmap.role.RoleStatus;
import com.galdalix.v1_21_11_mojmap.role.VillageRole;
import com.galdalix.v1_21_11_mojmap.village.DayPhase;
import com.galdalix.v1_21_11_mojmap.village.Village;
import com.galdalix.v1_21_11_mojmap.village.VillageRegistry;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.AABB;

public final class GaldaLixCommand {

    private GaldaLixCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each `VillageRole` gets its own literal named by `role.id()`, and each lambda captures
        // its own role, so `/galdalix hire <id>` needs no argument parsing.
        var hire = Commands.literal("hire");
        for (VillageRole role : VillageRole.values()) {
            hire.then(Commands.literal(role.id()).executes(ctx -> hire(ctx, role)));
        }

        dispatcher.register(Commands.literal("galdalix")
                .requires(Compat.gameMasterPermission())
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

    private static int stats(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        src.sendSuccess(() -> Component.literal("=== Village Roles ===").withStyle(ChatFormatting.GOLD), false);
        line(ctx, "open sites", String.valueOf(SiteStore.INSTANCE.totalSites()));
        line(ctx, "blocks left", String.valueOf(SiteStore.INSTANCE.totalRemainingBlocks()));
        line(ctx, "carve queue", String.valueOf(VillageCarver.queueSize()));
        line(ctx, "villages staffed", String.valueOf(SiteStore.INSTANCE.knownVillageCount()));
        line(ctx, "villages tracked", String.valueOf(VillageRegistry.totalVillages()));
        // The day phase comes from the level the command runs in.
        line(ctx, "day phase", DayPhase.of(src.getLevel()).name().toLowerCase(Locale.ROOT));
        line(ctx, "unfinished villages", String.valueOf(Config.get().unfinishedVillages));
        return 1;
    }

    private static int village(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        // `origin` is the block containing the source position, so the report covers the village
        // around where the command is run.
        BlockPos origin = BlockPos.containing(ctx.getSource().getPosition());
        Village village = VillageRegistry.resolve(world, origin);
        if (village == null) {
            ctx.getSource().sendSuccess(
                    () -> Component.literal("No village here.").withStyle(ChatFormatting.GRAY), false);
            // Returning 0 marks the command as having found nothing.
            return 0;
        }
        ctx.getSource().sendSuccess(
                () -> Component.literal("=== Village @ " + village.center().toShortString() + " ===")
                        .withStyle(ChatFormatting.GOLD), false);
        line(ctx, "priority", village.priority().name().toLowerCase(Locale.ROOT));
        // The mayor is shortened to the first eight characters of its string form, and a missing
        // mayor shows as vacant.
        line(ctx, "mayor", village.mayor() == null ? "vacant" : village.mayor().toString().substring(0, 8));
        line(ctx, "stock", String.valueOf(village.stock()));
        line(ctx, "pens", String.valueOf(village.pens().size()));
        line(ctx, "repair jobs", String.valueOf(
                SiteStore.INSTANCE.repairJobsNear(world, village.center(), Config.get().villageRadius)));
        for (VillageRole role : VillageRole.values()) {
            int n = village.count(role);
            // Roles with no villagers in the village are left out.
            if (n > 0) line(ctx, role.id(), String.valueOf(n));
        }
        for (Village.Discovery d : village.discoveries()) {
            line(ctx, "found " + d.what(), d.pos().toShortString());
        }
        return 1;
    }

    private static int sites(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        List<BuildSite> list = SiteStore.INSTANCE.sites(world);
        if (list.isEmpty()) {
            ctx.getSource().sendSuccess(
                    () -> Component.literal("No open build sites in this dimension.")
                            .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        ctx.getSource().sendSuccess(
                () -> Component.literal("=== " + list.size() + " build sites ===")
                        .withStyle(ChatFormatting.GOLD), false);
        // At most 12 sites are listed, but the header and the return value use the full count:
        // with 20 sites the header says 20, 12 lines follow, and the command returns 20.
        int shown = 0;
        for (BuildSite site : list) {
            if (shown++ >= 12) break;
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
        // A one-block box inflated by 48 gives a 97-block cube centred on the origin block.
        AABB box = new AABB(origin).inflate(48);
        List<Villager> villagers = world.getEntitiesOfClass(Villager.class, box,
                v -> v.isAlive() && VillageRole.of(Compat.professionKey(v)) != null);
        if (villagers.isEmpty()) {
            ctx.getSource().sendSuccess(
                    () -> Component.literal("No Village Roles villagers within 48 blocks.")
                            .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        ctx.getSource().sendSuccess(
                () -> Component.literal("=== " + villagers.size() + " role villagers ===")
                        .withStyle(ChatFormatting.GOLD), false);
        for (Villager villager : villagers) {
            VillageRole role = VillageRole.of(Compat.professionKey(villager));
            // A villager that does not implement `RoleHolder` has no role state to describe and
            // gets a placeholder status instead.
            String status = villager instanceof RoleHolder holder
                    ? RoleStatus.describe(villager, role, holder.galdalix$state())
                    : "no state (mixin not applied?)";
            // The distance is measured to the centre of the origin block and truncated to whole
            // blocks.
            int distance = (int) Math.sqrt(villager.distanceToSqr(
                    origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 0.5));
            // A status starting with "NO " is shown in red; any other status is shown in white.
            ChatFormatting colour = status.startsWith("NO ")
                    ? ChatFormatting.RED : ChatFormatting.WHITE;
            ctx.getSource().sendSuccess(
                    () -> Component.literal("  " + role.id() + " (" + distance + "m): ")
                            .withStyle(ChatFormatting.AQUA)
                            .append(Component.literal(status).withStyle(colour)), false);
        }
        return villagers.size();
    }

    /** Lists job-site blocks around the source and counts the villagers nearby. */
    private static int posts(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        BlockPos origin = BlockPos.containing(ctx.getSource().getPosition());
        // The scan covers 97 × 97 columns and 65 layers (±32 in y), which is 611,585 block lookups
        // per run, all on the server thread.
        int radius = 48;
        int found = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = -32; y <= 32; y++) {
                    cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    if (!VillageCarver.isJobSite(world.getBlockState(cursor))) continue;
                    found++;
                    var block = world.getBlockState(cursor).getBlock();
                    // `cursor` keeps moving, and `report` reads the position inside a deferred
                    // message supplier, so an immutable copy is needed to print the right spot.
                    report(ctx, block.getName().getString(), cursor.immutable());
                }
            }
        }
        var box = new AABB(origin).inflate(radius);
        // Villagers are counted in a box inflated by 48 on every axis, which is taller than the
        // ±32 block scan.
        var villagers = world.getEntitiesOfClass(
                net.minecraft.world.entity.npc.villager.Villager.class, box, v -> v.isAlive());
        long jobless = villagers.stream().filter(v -> Compat.isUnemployed(v)).count();
        long babies = villagers.stream().filter(v -> v.isBaby()).count();
        line(ctx, "job sites", String.valueOf(found));
        line(ctx, "villagers", villagers.size() + " (" + jobless + " unemployed, "
                + babies + " babies)");
        // The return value is the number of job-site blocks, not the number of villagers.
        return found;
    }

    private static void report(CommandContext<CommandSourceStack> ctx, String what,
                               BlockPos pos) {
        ctx.getSource().sendSuccess(
                () -> Component.literal("  " + what + " @ " + pos.toShortString())
                        .withStyle(ChatFormatting.AQUA), false);
    }

    /** Places the remaining blocks of every open site in loaded chunks and clears the scaffolding. */
    private static int finish(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        int placed = 0;
        // The loops run over copies so that `complete` and `removeScaffold` can change the site
        // while it is being iterated.
        for (BuildSite site : java.util.List.copyOf(SiteStore.INSTANCE.sites(world))) {
            for (BuildSite.Task task : java.util.List.copyOf(site.remaining())) {
                // Shifting right by 4 gives chunk coordinates (x = -17 gives chunk -2). Tasks in
                // unloaded chunks are skipped and stay open for a later run.
                if (!world.hasChunk(task.pos().getX() >> 4, task.pos().getZ() >> 4)) continue;
                // Flag 2 sends the change to clients without triggering neighbour updates.
                world.setBlock(task.pos(), task.state(), 2);
                site.complete(task);
                placed++;
            }
            for (var pos : java.util.List.copyOf(site.scaffold())) {
                if (world.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                    world.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 2);
                    // The entry is dropped only once the block is cleared; one in an unloaded
                    // chunk stays tracked.
                    site.removeScaffold(pos);
                }
            }
        }
        // Pruning runs after all placements, and the store is then marked dirty so the changes are
        // saved.
        SiteStore.INSTANCE.prune();
        SiteStore.INSTANCE.markDirty();
        // The lambda needs an effectively final copy of the count.
        int total = placed;
        ctx.getSource().sendSuccess(
                () -> Component.literal("Placed " + total + " blocks in loaded chunks.")
                        .withStyle(ChatFormatting.GREEN), false);
        return placed;
    }

    private static int hire(CommandContext<CommandSourceStack> ctx, VillageRole role) {
        ServerPlayer player = ctx.getSource().getPlayer();
        // A null player means the command was not run by a player.
        if (player == null) {
            ctx.getSource().sendFailure(Component.literal("Run this as a player."));
            return 0;
        }
        AABB box = player.getBoundingBox().inflate(16);
        List<Villager> nearby = player.level().getEntitiesOfClass(
                Villager.class, box, villager -> villager.isAlive() && !villager.isBaby());
        if (nearby.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("No adult villager within 16 blocks."));
            return 0;
        }
        // Nearest one wins.
        Villager closest = nearby.get(0);
        double best = closest.distanceToSqr(player);
        for (Villager v : nearby) {
            double d = v.distanceToSqr(player);
            if (d < best) {
                best = d;
                closest = v;
            }
        }
        // The level is raised to at least 2: a level 1 villager becomes 2, and a level 4 villager
        // stays at 4.
        Compat.setProfession(closest, role.professionKey(), Math.max(2, Compat.level(closest)));
        ctx.getSource().sendSuccess(
                () -> Component.literal("Villager hired as " + role.id() + ".").withStyle(ChatFormatting.GREEN),
                false);
        return 1;
    }

    /**
     * Prints an indented grey key followed by a white value, and does not broadcast it to
     * operators.
     */
    private static void line(CommandContext<CommandSourceStack> ctx, String key, String value) {
        ctx.getSource().sendSuccess(
                () -> Component.literal("  " + key + ": ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(value).withStyle(ChatFormatting.WHITE)), false);
    }
}
