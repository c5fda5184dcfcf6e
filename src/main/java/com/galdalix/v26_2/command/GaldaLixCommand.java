/*
 * Registers the `/galdalix` command tree, restricted by `Compat.gameMasterPermission()`. It has
 * read-only reports on build sites, villages, role villagers and nearby job blocks, plus three
 * actions: `finish` instantly completes site blocks in loaded chunks, `hire` sets the closest
 * adult villager to a role's profession, and `reload` re-reads the config. Each report prints
 * through the shared `line` helper. A subcommand's int return value is its result count, or 0 when
 * there was nothing to act on.
 */
package com.galdalix.v26_2.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.build.BuildSite;
import com.galdalix.v26_2.build.SiteStore;
import com.galdalix.v26_2.build.VillageCarver;
import com.galdalix.v26_2.compat.Compat;
import com.galdalix.v26_2.role.RoleHolder;
import com.galdalix.v26_2.role.RoleStatus;
import com.galdalix.v26_2.role.VillageRole;
import com.galdalix.v26_2.village.DayPhase;
import com.galdalix.v26_2.village.Village;
import com.galdalix.v26_2.village.VillageRegistry;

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
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/** /galdalix: stats, site and village inspection, hiring, finishing jobs, reloading config. */
public final class GaldaLixCommand {
    private GaldaLixCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // One `hire` literal is built per `VillageRole`, each bound to its own role. New roles get
        // a subcommand with no extra code.
        LiteralArgumentBuilder<CommandSourceStack> hire = Commands.literal("hire");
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
                    // This re-reads the config. Handlers that call `Config.get()` on each run pick
                    // up the new values.
                    Config.load();
                    ctx.getSource().sendSuccess(() -> Component.literal("Config reloaded.")
                            .withStyle(ChatFormatting.GREEN), false);
                    return 1;
                })));
    }

    /**
     * Prints global counters from the site store, carver queue and village registry, plus the
     * current day phase at the source's level. It always returns 1.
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

    private static int village(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        // The village is resolved at the block containing the command source's position, not at a
        // player.
        BlockPos origin = BlockPos.containing(ctx.getSource().getPosition());
        Village village = VillageRegistry.resolve(world, origin);
        if (village == null) {
            ctx.getSource().sendSuccess(() -> Component.literal("No village here.")
                    .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal("=== Village @ "
                        + village.center().toShortString() + " ===").withStyle(ChatFormatting.GOLD), false);
        line(ctx, "priority", village.priority().name().toLowerCase(Locale.ROOT));
        // The mayor is shown as the first eight characters of its string form, or "vacant" when
        // unset.
        line(ctx, "mayor", village.mayor() == null ? "vacant" : village.mayor().toString().substring(0, 8));
        line(ctx, "stock", String.valueOf(village.stock()));
        line(ctx, "pens", String.valueOf(village.pens().size()));
        line(ctx, "repair jobs", String.valueOf(SiteStore.INSTANCE.repairJobsNear(
                world, village.center(), Config.get().villageRadius)));
        // Roles with a count of zero are left out, so only staffed roles appear.
        for (VillageRole role : VillageRole.values()) {
            int n = village.count(role);
            if (n > 0) line(ctx, role.id(), String.valueOf(n));
        }
        for (Village.Discovery d : village.discoveries()) {
            line(ctx, "found " + d.what(), d.pos().toShortString());
        }
        return 1;
    }

    /**
     * Lists the open build sites of the source's dimension and returns their total count, even
     * though at most 12 are printed.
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
            // `shown` is compared before it is incremented, so sites 0 to 11 print and the loop
            // stops at the thirteenth.
            if (shown++ >= 12) break;
            line(ctx, site.anchor().toShortString(), site.remainingCount() + " blocks left"
                    + (site.isRepair() ? " [repair]" : "") + (site.claimedBy() != null ? " (claimed)" : ""));
        }
        return list.size();
    }

    private static int who(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        BlockPos origin = BlockPos.containing(ctx.getSource().getPosition());
        // The 48-block radius applies on every axis of the box around the source's block.
        AABB box = new AABB(origin).inflate(48);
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
            // Villagers not implementing `RoleHolder` get a fixed fallback text.
            String status = villager instanceof RoleHolder holder
                    ? RoleStatus.describe(villager, role, holder.galdalix$state())
                    : "no state (mixin not applied?)";
            // Distance is measured to the centre of the source's block and truncated to whole
            // blocks. For example, a squared distance of 99 prints as 9m.
            int distance = (int) Math.sqrt(villager.distanceToSqr(origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 0.5));
            // Status texts beginning with "NO " are shown in red, all others in white.
            ChatFormatting colour = status.startsWith("NO ") ? ChatFormatting.RED : ChatFormatting.WHITE;
            ctx.getSource().sendSuccess(() -> Component.literal("  " + role.id() + " (" + distance + "m): ")
                    .withStyle(ChatFormatting.AQUA)
                    .append(Component.literal(status).withStyle(colour)), false);
        }
        return villagers.size();
    }

    private static int posts(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        BlockPos origin = BlockPos.containing(ctx.getSource().getPosition());
        // The scan covers 97 by 97 columns and 65 layers, from -32 to +32 in y. That is 611,585
        // block-state reads per run.
        int radius = 48;
        int found = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = -32; y <= 32; y++) {
                    cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    if (!VillageCarver.isJobSite(world.getBlockState(cursor))) continue;
                    found++;
                    Block block = world.getBlockState(cursor).getBlock();
                    // `immutable()` gives the message its own position, because `cursor` keeps
                    // changing after `report` returns.
                    report(ctx, block.getName().getString(), cursor.immutable());
                }
            }
        }
        // The villager box uses radius 48 on every axis, so it reaches higher and lower than the
        // ±32 block scan.
        AABB box = new AABB(origin).inflate(radius);
        List<Villager> villagers = world.getEntitiesOfClass(Villager.class, box, v -> v.isAlive());
        long jobless = villagers.stream().filter(Compat::isUnemployed).count();
        long babies = villagers.stream().filter(AgeableMob::isBaby).count();
        line(ctx, "job sites", String.valueOf(found));
        line(ctx, "villagers", villagers.size() + " (" + jobless + " unemployed, " + babies + " babies)");
        // The command result is the number of job-site blocks found.
        return found;
    }

    private static void report(CommandContext<CommandSourceStack> ctx, String what, BlockPos pos) {
        ctx.getSource().sendSuccess(() -> Component.literal("  " + what + " @ " + pos.toShortString())
                .withStyle(ChatFormatting.AQUA), false);
    }

    /**
     * Places the remaining blocks of every site in this dimension that lie in
     * loaded chunks, and removes the scaffolding there.
     */
    private static int finish(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        int placed = 0;
        // Sites and their task and scaffold lists are copied before looping, because `complete`
        // and `removeScaffold` change those collections during iteration.
        for (BuildSite site : List.copyOf(SiteStore.INSTANCE.sites(world))) {
            for (BuildSite.Task task : List.copyOf(site.remaining())) {
                // `>> 4` turns block x and z into chunk coordinates. Tasks in unloaded chunks are
                // skipped and stay on the site.
                if (!world.hasChunk(task.pos().getX() >> 4, task.pos().getZ() >> 4)) continue;
                // `UPDATE_CLIENTS` sends the change to clients without triggering neighbour
                // updates.
                world.setBlock(task.pos(), task.state(), Block.UPDATE_CLIENTS);
                site.complete(task);
                placed++;
            }
            for (BlockPos pos : List.copyOf(site.scaffold())) {
                // Scaffolding in an unloaded chunk stays on the site, to be cleared later.
                if (world.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                    world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    site.removeScaffold(pos);
                }
            }
        }
        // Pruning and marking the store dirty run once, after every site has been processed.
        SiteStore.INSTANCE.prune();
        SiteStore.INSTANCE.markDirty();
        // `total` is an effectively final copy of `placed`, so the message lambda can capture it.
        int total = placed;
        ctx.getSource().sendSuccess(() -> Component.literal("Placed " + total
                + " blocks in loaded chunks.").withStyle(ChatFormatting.GREEN), false);
        return placed;
    }

    private static int hire(CommandContext<CommandSourceStack> ctx, VillageRole role) {
        ServerPlayer player = ctx.getSource().getPlayer();
        if (player == null) {
            ctx.getSource().sendFailure(Component.literal("Run this as a player."));
            return 0;
        }
        // Only adult, living villagers within 16 blocks of the player's bounding box are
        // considered.
        AABB box = player.getBoundingBox().inflate(16);
        List<Villager> nearby = player.level().getEntitiesOfClass(Villager.class, box,
                villager -> villager.isAlive() && !villager.isBaby());
        if (nearby.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("No adult villager within 16 blocks."));
            return 0;
        }
        // Pick the closest adult villager.
        Villager closest = nearby.get(0);
        // The search starts from the first list entry and swaps on strictly smaller squared
        // distance, so on a tie the earlier villager wins.
        double best = closest.distanceToSqr(player);
        for (Villager v : nearby) {
            double d = v.distanceToSqr(player);
            if (d < best) {
                best = d;
                closest = v;
            }
        }
        // The new profession keeps the villager's level but raises it to at least 2. For example,
        // level 1 becomes 2 and level 3 stays 3.
        Compat.setProfession(closest, role.professionKey(), Math.max(2, Compat.level(closest)));
        ctx.getSource().sendSuccess(() -> Component.literal("Villager hired as " + role.id() + ".")
                .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Prints one indented report row with a gray key and a white value.
     */
    private static void line(CommandContext<CommandSourceStack> ctx, String key, String value) {
        ctx.getSource().sendSuccess(() -> Component.literal("  " + key + ": ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE)), false);
    }
}
