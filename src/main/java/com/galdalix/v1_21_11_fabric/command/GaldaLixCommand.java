/*
 * Registers an operator-only /galdalix command tree. Some subcommands print status lines about
 * build sites, the carve queue, villages and role villagers. Others act on the world: finishing
 * build sites in loaded chunks and giving a nearby villager a role. Another rereads the config.
 * Each handler works from the command source's world and position and writes output through the
 * shared line helper or direct feedback. The handlers keep no state of their own and only query
 * the shared stores. Most return a count as the command result, and 0 when there is nothing to
 * show.
 */
package com.galdalix.v1_21_11_fabric.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.galdalix.v1_21_11_fabric.Config;
import com.galdalix.v1_21_11_fabric.build.BuildSite;
import com.galdalix.v1_21_11_fabric.build.SiteStore;
import com.galdalix.v1_21_11_fabric.build.VillageCarver;
import com.galdalix.v1_21_11_fabric.compat.Compat;
import com.galdalix.v1_21_11_fabric.role.RoleHolder;
import com.galdalix.v1_21_11_fabric.role.RoleStatus;
import com.galdalix.v1_21_11_fabric.role.VillageRole;
import com.galdalix.v1_21_11_fabric.village.DayPhase;
import com.galdalix.v1_21_11_fabric.village.Village;
import com.galdalix.v1_21_11_fabric.village.VillageRegistry;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_1296;
import net.minecraft.class_1646;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * {@code /galdalix} — operator diagnostics. Reports on villages, build
 * sites and role villagers, and offers a few convenience actions.
 */
public final class GaldaLixCommand {
    private GaldaLixCommand() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Each VillageRole gets its own hire child keyed by its id, so a new role gains a
        // subcommand with no change here; each lambda captures its own role.
        LiteralArgumentBuilder<class_2168> hire = class_2170.method_9247("hire");
        for (VillageRole role : VillageRole.values()) {
            hire.then(class_2170.method_9247(role.id()).executes(ctx -> hire(ctx, role)));
        }

        // The permission requirement sits on the root, so every subcommand, hire and reload
        // included, needs it.
        dispatcher.register(class_2170.method_9247("galdalix")
                .requires(Compat.gameMasterPermission())
                .then(class_2170.method_9247("stats").executes(GaldaLixCommand::stats))
                .then(class_2170.method_9247("sites").executes(GaldaLixCommand::sites))
                .then(class_2170.method_9247("village").executes(GaldaLixCommand::village))
                .then(class_2170.method_9247("who").executes(GaldaLixCommand::who))
                .then(class_2170.method_9247("posts").executes(GaldaLixCommand::posts))
                .then(class_2170.method_9247("finish").executes(GaldaLixCommand::finish))
                .then(hire)
                .then(class_2170.method_9247("reload").executes(ctx -> {
                    // Handlers call Config.get() when they run, so reloaded values apply from the
                    // next command on.
                    Config.load();
                    ctx.getSource().method_9226(() -> class_2561.method_43470("Config reloaded.").method_27692(class_124.field_1060), false);
                    return 1;
                }))
        );
    }

    // ---- overview --------------------------------------------------------

    private static int stats(CommandContext<class_2168> ctx) {
        // Gathers figures across the stores: site counts and remaining blocks from SiteStore, the
        // queue from VillageCarver, tracked villages from VillageRegistry, and the day phase from
        // the source's world. The result is always 1.
        class_2168 src = ctx.getSource();
        src.method_9226(() -> class_2561.method_43470("=== Village Roles ===").method_27692(class_124.field_1065), false);
        line(ctx, "open sites", String.valueOf(SiteStore.INSTANCE.totalSites()));
        line(ctx, "blocks left", String.valueOf(SiteStore.INSTANCE.totalRemainingBlocks()));
        line(ctx, "carve queue", String.valueOf(VillageCarver.queueSize()));
        line(ctx, "villages staffed", String.valueOf(SiteStore.INSTANCE.knownVillageCount()));
        line(ctx, "villages tracked", String.valueOf(VillageRegistry.totalVillages()));
        line(ctx, "day phase", DayPhase.of(src.method_9225()).name().toLowerCase(Locale.ROOT));
        line(ctx, "unfinished villages", String.valueOf(Config.get().unfinishedVillages));
        return 1;
    }

    /**
     * Resolves the village at the source's block position and prints its details, or returns 0
     * with a notice when none resolves.
     */
    private static int village(CommandContext<class_2168> ctx) {
        class_3218 world = ctx.getSource().method_9225();
        class_2338 at = class_2338.method_49638(ctx.getSource().method_9222());
        Village village = VillageRegistry.resolve(world, at);
        if (village == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("No village here.").method_27692(class_124.field_1080), false);
            return 0;
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470("=== Village @ " + village.center().method_23854() + " ===")
                .method_27692(class_124.field_1065), false);
        line(ctx, "priority", village.priority().name().toLowerCase(Locale.ROOT));
        // The mayor prints as the first eight characters of its string form, or vacant when unset.
        line(ctx, "mayor", village.mayor() == null ? "vacant" : village.mayor().toString().substring(0, 8));
        line(ctx, "stock", String.valueOf(village.stock()));
        line(ctx, "pens", String.valueOf(village.pens().size()));
        // Repair jobs are counted within the configured village radius of the centre, read when
        // the command runs.
        line(ctx, "repair jobs",
                String.valueOf(SiteStore.INSTANCE.repairJobsNear(world, village.center(), Config.get().villageRadius)));
        // A role gets a line only when the village counts at least one of it; each discovery
        // follows on its own line.
        for (VillageRole role : VillageRole.values()) {
            int n = village.count(role);
            if (n > 0) line(ctx, role.id(), String.valueOf(n));
        }
        for (Village.Discovery d : village.discoveries()) {
            line(ctx, "found " + d.what(), d.pos().method_23854());
        }
        return 1;
    }

    /** Lists the open build sites in this dimension, showing at most twelve. */
    private static int sites(CommandContext<class_2168> ctx) {
        class_3218 world = ctx.getSource().method_9225();
        var list = SiteStore.INSTANCE.sites(world);
        if (list.isEmpty()) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("No open build sites in this dimension.")
                    .method_27692(class_124.field_1080), false);
            return 0;
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470("=== " + list.size() + " build sites ===")
                .method_27692(class_124.field_1065), false);
        int shown = 0;
        for (BuildSite site : list) {
            // The check uses post-increment, so it sees 0 to 11 for the first twelve sites and
            // breaks on the thirteenth. The header and the return value still use the full list
            // size.
            if (shown++ >= 12) break;
            line(ctx, site.anchor().method_23854(),
                    site.remainingCount() + " blocks left"
                            + (site.isRepair() ? " [repair]" : "")
                            + (site.claimedBy() != null ? " (claimed)" : ""));
        }
        return list.size();
    }

    /** Describes what each role villager within 48 blocks is currently doing. */
    private static int who(CommandContext<class_2168> ctx) {
        class_3218 world = ctx.getSource().method_9225();
        class_2338 at = class_2338.method_49638(ctx.getSource().method_9222());
        // A cube reaching 48 blocks from the source block on every axis; a villager counts only if
        // alive and its profession key maps to a VillageRole.
        var box = new class_238(at).method_1014(48.0D);
        var villagers = world.method_8390(class_1646.class, box,
                v -> v.method_5805() && VillageRole.of(Compat.professionKey(v)) != null);
        if (villagers.isEmpty()) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("No Village Roles villagers within 48 blocks.")
                    .method_27692(class_124.field_1080), false);
            return 0;
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470("=== " + villagers.size() + " role villagers ===")
                .method_27692(class_124.field_1065), false);
        for (class_1646 villager : villagers) {
            VillageRole role = VillageRole.of(Compat.professionKey(villager));
            // The status comes from the role state the villager holds when it implements
            // RoleHolder; otherwise a fixed placeholder text is shown.
            String status = villager instanceof RoleHolder holder
                    ? RoleStatus.describe(villager, role, holder.galdalix$state())
                    : "no state (mixin not applied?)";
            // Distance is measured to the centre of the source block and truncated, so a squared
            // distance of 50 shows as 7.
            int distance = (int) Math.sqrt(villager.method_5649(at.method_10263() + 0.5, at.method_10264() + 0.5, at.method_10260() + 0.5));
            // Statuses beginning with "NO " get their own colour so they stand out from the rest.
            class_124 colour = status.startsWith("NO ") ? class_124.field_1061 : class_124.field_1068;
            ctx.getSource().method_9226(() -> class_2561.method_43470("  " + role.id() + " (" + distance + "m): ")
                    .method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470(status).method_27692(colour)), false);
        }
        return villagers.size();
    }

    /** Lists the job-site blocks around the source and counts the villagers nearby. */
    private static int posts(CommandContext<class_2168> ctx) {
        class_3218 world = ctx.getSource().method_9225();
        class_2338 at = class_2338.method_49638(ctx.getSource().method_9222());
        // The scan covers a 97 by 97 area, 65 blocks tall from 32 below to 32 above the source,
        // about 611,000 block reads, and prints a line for each job site found.
        int radius = 48;
        int found = 0;
        class_2338.class_2339 cursor = new class_2338.class_2339();
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = -32; y <= 32; y++) {
                    cursor.method_10103(at.method_10263() + x, at.method_10264() + y, at.method_10260() + z);
                    if (!VillageCarver.isJobSite(world.method_8320(cursor))) continue;
                    found++;
                    // The cursor is mutable and reused, so the report gets its own fixed copy of
                    // the position.
                    var block = world.method_8320(cursor).method_26204();
                    report(ctx, block.method_9518().getString(), cursor.method_10062());
                }
            }
        }

        // The villager box reaches 48 blocks vertically too, unlike the block scan's 32.
        var box = new class_238(at).method_1014(radius);
        List<class_1646> villagers =
                world.method_8390(class_1646.class, box, v -> v.method_5805());
        // Each filter runs over the full list on its own, so one villager can appear in both the
        // unemployed and baby figures.
        long jobless = villagers.stream().filter(Compat::isUnemployed).count();
        long babies = villagers.stream().filter(class_1296::method_6109).count();

        line(ctx, "job sites", String.valueOf(found));
        line(ctx, "villagers", villagers.size() + " (" + jobless + " unemployed, " + babies + " babies)");
        return found;
    }

    private static void report(CommandContext<class_2168> ctx, String what, class_2338 pos) {
        ctx.getSource().method_9226(() -> class_2561.method_43470("  " + what + " @ " + pos.method_23854())
                .method_27692(class_124.field_1075), false);
    }

    /**
     * Places every remaining block of every site in this dimension that lies
     * in a loaded chunk, and clears the sites' scaffolding.
     */
    private static int finish(CommandContext<class_2168> ctx) {
        class_3218 world = ctx.getSource().method_9225();
        int placed = 0;

        // The loops run over copies so that complete and removeScaffold can change the site's
        // collections while the loops go on.
        for (BuildSite site : List.copyOf(SiteStore.INSTANCE.sites(world))) {
            for (BuildSite.Task task : List.copyOf(site.remaining())) {
                // A right shift by 4 turns a block coordinate into a chunk coordinate, so x = -17
                // gives -2; tasks in unloaded chunks are skipped and stay pending.
                if (world.method_8393(task.pos().method_10263() >> 4, task.pos().method_10260() >> 4)) {
                    world.method_8652(task.pos(), task.state(), 2);
                    site.complete(task);
                    placed++;
                }
            }
            // Scaffold entries in chunks that are not loaded stay in the site.
            for (class_2338 pos : List.copyOf(site.scaffold())) {
                if (world.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)) {
                    // Loaded scaffold positions are set to air and then dropped from the site.
                    world.method_8652(pos, class_2246.field_10124.method_9564(), 2);
                    site.removeScaffold(pos);
                }
            }
        }

        // Pruning and marking the store dirty happen once, after every site has been handled.
        SiteStore.INSTANCE.prune();
        SiteStore.INSTANCE.markDirty();
        // The lambda needs an effectively final variable, so the count is copied.
        int total = placed;
        ctx.getSource().method_9226(() -> class_2561.method_43470("Placed " + total + " blocks in loaded chunks.")
                .method_27692(class_124.field_1060), false);
        return placed;
    }

    // ---- convenience -----------------------------------------------------

    /** Gives the closest adult villager within 16 blocks of the player the chosen role. */
    private static int hire(CommandContext<class_2168> ctx, VillageRole role) {
        // The search centres on the player, so a source without a player gets an error and returns
        // 0.
        class_3222 player = ctx.getSource().method_44023();
        if (player == null) {
            ctx.getSource().method_9213(class_2561.method_43470("Run this as a player."));
            return 0;
        }
        // Dead villagers and babies are filtered out, so only living adults can be hired.
        var box = player.method_5829().method_1014(16.0D);
        List<class_1646> nearby =
                player.method_51469().method_8390(class_1646.class, box,
                        v -> v.method_5805() && !v.method_6109());
        if (nearby.isEmpty()) {
            ctx.getSource().method_9213(class_2561.method_43470("No adult villager within 16 blocks."));
            return 0;
        }
        // A linear scan for the smallest squared distance; on a tie the earlier villager stays,
        // because only a strictly smaller value replaces it.
        class_1646 closest = nearby.get(0);
        double best = closest.method_5858(player);
        for (class_1646 villager : nearby) {
            double d = villager.method_5858(player);
            if (d < best) {
                best = d;
                closest = villager;
            }
        }
        // The level is raised to at least 2 and never lowered, so level 1 becomes 2 and level 4
        // stays 4.
        Compat.setProfession(closest, role.professionKey(),
                Math.max(2, Compat.level(closest)));
        ctx.getSource().method_9226(() -> class_2561.method_43470("Villager hired as " + role.id() + ".")
                .method_27692(class_124.field_1060), false);
        return 1;
    }

    /**
     * Prints one indented "key: value" line with the key and value in separate colours; stats,
     * village, sites and posts all use it. The false argument keeps the message from being sent on
     * to other operators.
     */
    private static void line(CommandContext<class_2168> ctx, String key, String value) {
        ctx.getSource().method_9226(() -> class_2561.method_43470("  " + key + ": ")
                .method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(value).method_27692(class_124.field_1068)), false);
    }
}
