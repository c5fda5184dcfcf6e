/*
 * Registers and runs the operator-only /galdalix command tree. Its handlers read state from
 * SiteStore, VillageRegistry, VillageCarver and Config and print it to the command source as
 * grey-key, white-value lines. Most branches are read-only reports centred on the source's
 * position or dimension; finish, reload and hire change world blocks, the config or a villager.
 * Several handlers return a count (sites, villagers, job sites, blocks placed), and the empty
 * cases return 0.
 */
package com.galdalix.v1_21_8_mojmap.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.build.BuildSite;
import com.galdalix.v1_21_8_mojmap.build.SiteStore;
import com.galdalix.v1_21_8_mojmap.build.VillageCarver;
import com.galdalix.v1_21_8_mojmap.compat.Compat;
import com.galdalix.v1_21_8_mojmap.role.RoleHolder;
import com.galdalix.v1_21_8_mojmap.role.RoleStatus;
import com.galdalix.v1_21_8_mojmap.role.VillageRole;
import com.galdalix.v1_21_8_mojmap.village.DayPhase;
import com.galdalix.v1_21_8_mojmap.village.Village;
import com.galdalix.v1_21_8_mojmap.village.VillageRegistry;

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
 * The operator surface: {@code /galdalix stats | sites | village | who | posts | finish | reload | hire <role>}.
 *
 * <p>{@code finish} completes every open build site in loaded chunks at once and clears its scaffold.
 */
public final class GaldaLixCommand {
    private GaldaLixCommand() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> hire = Commands.literal("hire");
        // There is one literal per VillageRole, and each lambda captures its own role. The hire
        // subcommands therefore track the enum without any string argument to parse.
        for (VillageRole role : VillageRole.values()) {
            hire.then(Commands.literal(role.id())
                    .executes(ctx -> hire(ctx, role)));
        }

        dispatcher.register(Commands.literal("galdalix")
                // One gate covers the whole tree.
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
                    ctx.getSource().sendSuccess(() ->
                            Component.literal("Config reloaded.").withStyle(ChatFormatting.GREEN), false);
                    return Command.SINGLE_SUCCESS;
                })));
    }

    /**
     * Prints a fixed summary: site and block totals, carve queue length, two village counts from
     * different sources (SiteStore's staffed versus VillageRegistry's tracked), the day phase in
     * lower case, and the configured unfinishedVillages value.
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
        return Command.SINGLE_SUCCESS;
    }

    private static int village(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        // The source position is floored to its containing block, so a source at (10.7, 64.2,
        // -3.5) resolves from (10, 64, -4).
        BlockPos origin = BlockPos.containing(ctx.getSource().getPosition());
        Village village = VillageRegistry.resolve(world, origin);
        if (village == null) {
            ctx.getSource().sendSuccess(() ->
                    Component.literal("No village here.").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        ctx.getSource().sendSuccess(() -> Component.literal(
                "=== Village @ " + village.center().toShortString() + " ===")
                .withStyle(ChatFormatting.GOLD), false);
        line(ctx, "priority", village.priority().name().toLowerCase(Locale.ROOT));
        // A vacant mayor prints "vacant"; otherwise only the first eight characters of its string
        // form are shown.
        line(ctx, "mayor", village.mayor() == null ? "vacant" : village.mayor().toString().substring(0, 8));
        line(ctx, "stock", String.valueOf(village.stock()));
        line(ctx, "pens", String.valueOf(village.pens().size()));
        line(ctx, "repair jobs", String.valueOf(SiteStore.INSTANCE.repairJobsNear(
                world, village.center(), Config.get().villageRadius)));
        // Roles with no members are omitted, so the number of lines varies from village to
        // village.
        for (VillageRole role : VillageRole.values()) {
            int n = village.count(role);
            if (n > 0) line(ctx, role.id(), String.valueOf(n));
        }
        for (Village.Discovery d : village.discoveries()) {
            line(ctx, "found " + d.what(), d.pos().toShortString());
        }
        return Command.SINGLE_SUCCESS;
    }

    private static int sites(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        List<BuildSite> list = SiteStore.INSTANCE.sites(world);
        if (list.isEmpty()) {
            ctx.getSource().sendSuccess(() ->
                    Component.literal("No open build sites in this dimension.").withStyle(ChatFormatting.GRAY), false);
            return 0;
        }
        ctx.getSource().sendSuccess(() ->
                Component.literal("=== " + list.size() + " build sites ===").withStyle(ChatFormatting.GOLD), false);
        int shown = 0;
        for (BuildSite site : list) {
            // The post-increment tests the count before bumping it. Entries 0 to 11 print and the
            // thirteenth breaks, so at most 12 lines appear, while the header and the return value
            // still use the full list size.
            if (shown++ >= 12) break; // chat, not a novel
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
        // A one-block box at the source, inflated by 48 on every side, covers 97 blocks across
        // centred on that block.
        AABB box = new AABB(origin).inflate(48);

        // Only villagers whose profession maps to a role pass this filter, so the role looked up
        // again in the loop is non-null.
        List<Villager> villagers = world.getEntitiesOfClass(Villager.class, box,
                v -> v.isAlive() && VillageRole.of(Compat.professionKey(v)) != null);

        if (villagers.isEmpty()) {
            ctx.getSource().sendSuccess(() ->
                    Component.literal("No Village Roles villagers within 48 blocks.")
                            .withStyle(ChatFormatting.GRAY), false);
            return 0;
        }

        ctx.getSource().sendSuccess(() ->
                Component.literal("=== " + villagers.size() + " role villagers ===")
                        .withStyle(ChatFormatting.GOLD), false);
        for (Villager villager : villagers) {
            VillageRole role = VillageRole.of(Compat.professionKey(villager));
            // Villagers without the mixin's holder have no role state to report.
            String status = villager instanceof RoleHolder holder
                    ? RoleStatus.describe(villager, role, holder.galdalix$state())
                    : "no state (mixin not applied?)";
            // Distance is measured to the centre of the origin block and truncated: a squared
            // distance of 30 gives 5.47, shown as 5m.
            int distance = (int) Math.sqrt(
                    villager.distanceToSqr(origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 0.5));

            // Any status that begins with "NO " is shown in red, and every other status in white.
            ChatFormatting colour = status.startsWith("NO ")
                    ? ChatFormatting.RED
                    : ChatFormatting.WHITE;
            ctx.getSource().sendSuccess(() ->
                    Component.literal("  " + role.id() + " (" + distance + "m): ")
                            .withStyle(ChatFormatting.AQUA)
                            .append(Component.literal(status).withStyle(colour)), false);
        }
        return villagers.size();
    }

    private static int posts(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        BlockPos origin = BlockPos.containing(ctx.getSource().getPosition());
        int radius = 48;
        int found = 0;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Scans a 97 × 97 × 65 volume around the source, which is 611,585 block-state lookups per
        // call, stepping through x, then z, then y.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = -32; y <= 32; y++) {
                    cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
                    if (VillageCarver.isJobSite(world.getBlockState(cursor))) {
                        found++;
                        String name = world.getBlockState(cursor).getBlock().getName().getString();
                        // immutable() is needed because the message supplier captures the position
                        // while the cursor keeps moving. A shared mutable cursor could print a
                        // later position.
                        report(ctx, name, cursor.immutable());
                    }
                }
            }
        }

        AABB box = new AABB(origin).inflate(radius);
        List<Villager> villagers = world.getEntitiesOfClass(Villager.class, box, Villager::isAlive);
        // The unemployed and baby counts come from independent filters over the same list, so they
        // are not required to add up to the total.
        long jobless = villagers.stream().filter(Compat::isUnemployed).count();
        long babies = villagers.stream().filter(AgeableMob::isBaby).count();

        line(ctx, "job sites", String.valueOf(found));
        line(ctx, "villagers", villagers.size() + " (" + jobless + " unemployed, " + babies + " babies)");
        return found;
    }

    private static void report(CommandContext<CommandSourceStack> ctx, String what, BlockPos pos) {
        ctx.getSource().sendSuccess(() ->
                Component.literal("  " + what + " @ " + pos.toShortString()).withStyle(ChatFormatting.AQUA), false);
    }

    private static int finish(CommandContext<CommandSourceStack> ctx) {
        ServerLevel world = ctx.getSource().getLevel();
        int placed = 0;
        // The loops run over copies so they stay valid if complete, removeScaffold or prune alter
        // the underlying collections.
        for (BuildSite site : List.copyOf(SiteStore.INSTANCE.sites(world))) {
            for (BuildSite.Task task : List.copyOf(site.remaining())) {
                // x >> 4 gives the chunk coordinate and floors negative values (17 → 1, -1 → -1).
                // Tasks in unloaded chunks stay in the site for a later run.
                if (world.hasChunk(task.pos().getX() >> 4, task.pos().getZ() >> 4)) {
                    // UPDATE_CLIENTS sends the change to clients without notifying neighbouring
                    // blocks.
                    world.setBlock(task.pos(), task.state(), Block.UPDATE_CLIENTS);
                    site.complete(task);
                    placed++;
                }
            }
            // Scaffold goes too.
            for (BlockPos pos : List.copyOf(site.scaffold())) {
                if (world.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) {
                    world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    // The entry is dropped only once its chunk is loaded and the block cleared.
                    site.removeScaffold(pos);
                }
            }
        }
        // prune runs once after every site has been processed, and the store is marked dirty even
        // when nothing was placed.
        SiteStore.INSTANCE.prune();
        SiteStore.INSTANCE.markDirty();
        // The count is copied into an effectively final local so the message lambda can capture
        // it.
        int total = placed;
        ctx.getSource().sendSuccess(() ->
                Component.literal("Placed " + total + " blocks in loaded chunks.")
                        .withStyle(ChatFormatting.GREEN), false);
        return placed;
    }

    private static int hire(CommandContext<CommandSourceStack> ctx, VillageRole role) {
        ServerPlayer player = ctx.getSource().getPlayer();
        // getPlayer yields null when the source is not a player, such as the server console.
        if (player == null) {
            ctx.getSource().sendFailure(Component.literal("Run this as a player."));
            return 0;
        }
        // The nearest adult will do.
        AABB box = player.getBoundingBox().inflate(16);
        List<Villager> nearby = player.level().getEntitiesOfClass(Villager.class, box,
                v -> v.isAlive() && !v.isBaby());
        if (nearby.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("No adult villager within 16 blocks."));
            return 0;
        }
        // A linear scan keeps the smallest squared distance; on a tie, the earlier villager in the
        // list stays.
        Villager closest = nearby.get(0);
        double best = closest.distanceToSqr(player);
        for (Villager v : nearby) {
            double d = v.distanceToSqr(player);
            if (d < best) { best = d; closest = v; }
        }
        // The hired villager is at least level 2.
        Compat.setProfession(closest, role.professionKey(), Math.max(2, Compat.level(closest)));
        ctx.getSource().sendSuccess(() ->
                Component.literal("Villager hired as " + role.id() + ".").withStyle(ChatFormatting.GREEN), false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Every report line goes through here as an indented grey key followed by a white value. The
     * false argument keeps the line from being broadcast to other operators.
     */
    private static void line(CommandContext<CommandSourceStack> ctx, String key, String value) {
        ctx.getSource().sendSuccess(() ->
                Component.literal("  " + key + ": ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(value).withStyle(ChatFormatting.WHITE)), false);
    }
}
