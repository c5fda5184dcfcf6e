/*
 * Registers the `/galdalix` command tree behind one permission check, with each subcommand as a
 * static handler reading `SiteStore`, `VillageRegistry`, `VillageCarver` and `Config`. Most
 * handlers report around the sender's position. `finish` and `hire` change the world, and `reload`
 * re-reads `Config`. Each handler returns a result count: zero on an empty or failed lookup,
 * otherwise one or the number of items found. The shared `line` and `report` helpers format the
 * output lines.
 */
package com.galdalix.v1_21_1_fabric.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.galdalix.v1_21_1_fabric.Config;
import com.galdalix.v1_21_1_fabric.build.BuildSite;
import com.galdalix.v1_21_1_fabric.build.SiteStore;
import com.galdalix.v1_21_1_fabric.build.VillageCarver;
import com.galdalix.v1_21_1_fabric.compat.Compat;
import com.galdalix.v1_21_1_fabric.role.RoleHolder;
import com.galdalix.v1_21_1_fabric.role.RoleStatus;
import com.galdalix.v1_21_1_fabric.role.VillageRole;
import com.galdalix.v1_21_1_fabric.village.DayPhase;
import com.galdalix.v1_21_1_fabric.village.Village;
import com.galdalix.v1_21_1_fabric.village.VillageRegistry;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_1296;
import net.minecraft.class_1646;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * /galdalix — operator commands: stats, build sites, village info, nearby
 * role villagers, job sites, instant finishing, hiring and config reload.
 */
public final class GaldaLixCommand {
    private GaldaLixCommand() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Each `VillageRole` gets one literal, named by its id, bound to `hire` with that role
        // captured, so a new role adds a subcommand with no change here.
        LiteralArgumentBuilder<class_2168> hireNode = class_2170.method_9247("hire");
        for (VillageRole role : VillageRole.values()) {
            hireNode.then(class_2170.method_9247(role.id())
                    .executes(ctx -> hire(ctx, role)));
        }

        dispatcher.register(class_2170.method_9247("galdalix")
                .requires(Compat.gameMasterPermission())
                .then(class_2170.method_9247("stats").executes(GaldaLixCommand::stats))
                .then(class_2170.method_9247("sites").executes(GaldaLixCommand::sites))
                .then(class_2170.method_9247("village").executes(GaldaLixCommand::village))
                .then(class_2170.method_9247("who").executes(GaldaLixCommand::who))
                .then(class_2170.method_9247("posts").executes(GaldaLixCommand::posts))
                .then(class_2170.method_9247("finish").executes(GaldaLixCommand::finish))
                .then(hireNode)
                .then(class_2170.method_9247("reload").executes(ctx -> {
                    // Handlers call `Config.get()` on each run, so commands issued after this see
                    // the reloaded values.
                    Config.load();
                    ((class_2168) ctx.getSource()).method_9226(
                            () -> class_2561.method_43470("Config reloaded.")
                                    .method_27692(class_124.field_1060), false);
                    return 1;
                })));
    }

    private static int stats(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        // The false flag sends feedback only to the sender rather than also to other operators;
        // every message here uses it.
        src.method_9226(() -> class_2561.method_43470("=== Village Roles ===")
                .method_27692(class_124.field_1065), false);
        line(ctx, "open sites", String.valueOf(SiteStore.INSTANCE.totalSites()));
        line(ctx, "blocks left", String.valueOf(SiteStore.INSTANCE.totalRemainingBlocks()));
        line(ctx, "carve queue", String.valueOf(VillageCarver.queueSize()));
        line(ctx, "villages staffed", String.valueOf(SiteStore.INSTANCE.knownVillageCount()));
        line(ctx, "villages tracked", String.valueOf(VillageRegistry.totalVillages()));
        line(ctx, "day phase", DayPhase.of(src.method_9225()).name().toLowerCase(Locale.ROOT));
        line(ctx, "unfinished villages", String.valueOf(Config.get().unfinishedVillages));
        return 1;
    }

    private static int village(CommandContext<class_2168> ctx) {
        class_3218 world = ctx.getSource().method_9225();
        // The sender's position is floored to a block position before the village lookup.
        class_2338 origin = class_2338.method_49638(ctx.getSource().method_9222());
        Village village = VillageRegistry.resolve(world, origin);
        if (village == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("No village here.")
                    .method_27692(class_124.field_1080), false);
            // Zero marks the command as failed when no village is resolved at the sender's
            // position.
            return 0;
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470(
                        "=== Village @ " + village.center().method_23854() + " ===")
                .method_27692(class_124.field_1065), false);
        line(ctx, "priority", village.priority().name().toLowerCase(Locale.ROOT));
        // Only the first eight characters of the mayor's string form are shown.
        line(ctx, "mayor", village.mayor() == null
                ? "vacant" : village.mayor().toString().substring(0, 8));
        line(ctx, "stock", String.valueOf(village.stock()));
        line(ctx, "pens", String.valueOf(village.pens().size()));
        line(ctx, "repair jobs", String.valueOf(SiteStore.INSTANCE.repairJobsNear(
                world, village.center(), Config.get().villageRadius)));
        // Roles with a count of zero are skipped.
        for (VillageRole role : VillageRole.values()) {
            int n = village.count(role);
            if (n > 0) line(ctx, role.id(), String.valueOf(n));
        }
        for (Village.Discovery d : village.discoveries()) {
            line(ctx, "found " + d.what(), d.pos().method_23854());
        }
        return 1;
    }

    private static int sites(CommandContext<class_2168> ctx) {
        class_3218 world = ctx.getSource().method_9225();
        List<BuildSite> list = SiteStore.INSTANCE.sites(world);
        if (list.isEmpty()) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("No open build sites in this dimension.")
                    .method_27692(class_124.field_1080), false);
            return 0;
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470("=== " + list.size() + " build sites ===")
                .method_27692(class_124.field_1065), false);
        int shown = 0;
        for (BuildSite site : list) {
            // At most twelve sites are printed, because the thirteenth pass sees `shown` equal to
            // 12 and stops. The return is still the full count, so 30 sites print 12 lines and
            // return 30.
            if (shown++ >= 12) break;
            line(ctx, site.anchor().method_23854(), site.remainingCount()
                    + " blocks left" + (site.isRepair() ? " [repair]" : "")
                    + (site.claimedBy() != null ? " (claimed)" : ""));
        }
        return list.size();
    }

    /** Lists every Village Roles villager in range with role, distance and current state. */
    private static int who(CommandContext<class_2168> ctx) {
        class_3218 world = ctx.getSource().method_9225();
        class_2338 origin = class_2338.method_49638(ctx.getSource().method_9222());
        // The box is a cube reaching 48 blocks from the origin block on each axis, so a villager
        // in a corner can be farther than 48 blocks in a straight line.
        class_238 box = new class_238(origin).method_1014(48);
        List<class_1646> villagers = world.method_8390(class_1646.class, box,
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
            // The state comes through the `RoleHolder` interface; a villager without it gets a
            // placeholder status.
            String status = villager instanceof RoleHolder holder
                    ? RoleStatus.describe(
                    villager, role, holder.galdalix$state())
                    : "no state (mixin not applied?)";
            // Distance is measured to the centre of the origin block and truncated: a squared
            // distance of 50 shows as 7.
            int distance = (int) Math.sqrt(villager.method_5649(
                    origin.method_10263() + 0.5, origin.method_10264() + 0.5,
                    origin.method_10260() + 0.5));
            // Statuses starting with "NO " get their own colour so they stand out.
            class_124 colour = status.startsWith("NO ") ? class_124.field_1061 : class_124.field_1068;
            ctx.getSource().method_9226(() -> class_2561.method_43470("  " + role.id()
                            + " (" + distance + "m): ").method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470(status)
                            .method_27692(colour)), false);
        }
        return villagers.size();
    }

    /** Lists job-site blocks around the sender and counts nearby villagers. */
    private static int posts(CommandContext<class_2168> ctx) {
        class_3218 world = ctx.getSource().method_9225();
        class_2338 origin = class_2338.method_49638(ctx.getSource().method_9222());
        int radius = 48;
        int found = 0;
        class_2338.class_2339 cursor = new class_2338.class_2339();
        // Scans 97 by 97 columns over 65 layers, about 611,000 block states, in one call on the
        // calling thread. The cost grows with the square of the radius since the height range is
        // fixed.
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                for (int y = -32; y <= 32; y++) {
                    cursor.method_10103(origin.method_10263() + x,
                            origin.method_10264() + y,
                            origin.method_10260() + z);
                    if (VillageCarver.isJobSite(
                            world.method_8320(cursor))) {
                        found++;
                        class_2248 block = world.method_8320(cursor).method_26204();
                        // The cursor is reused on every iteration, so `report` gets an immutable
                        // copy to capture in its message lambda.
                        report(ctx, block.method_9518().getString(), cursor.method_10062());
                    }
                }
            }
        }
        class_238 box = new class_238(origin).method_1014(radius);
        List<class_1646> villagers = world.method_8390(class_1646.class, box,
                v -> v.method_5805());
        // One villager can count as both unemployed and a baby, since the two filters run
        // independently.
        long jobless = villagers.stream().filter(Compat::isUnemployed).count();
        long babies = villagers.stream().filter(class_1296::method_6109).count();
        line(ctx, "job sites", String.valueOf(found));
        line(ctx, "villagers", villagers.size() + " (" + jobless + " unemployed, " + babies + " babies)");
        return found;
    }

    private static void report(CommandContext<class_2168> ctx, String what, class_2338 pos) {
        ctx.getSource().method_9226(() -> class_2561.method_43470("  " + what
                + " @ " + pos.method_23854()).method_27692(class_124.field_1075), false);
    }

    /** Instantly places every remaining block in loaded chunks and clears the scaffolding. */
    private static int finish(CommandContext<class_2168> ctx) {
        class_3218 world = ctx.getSource().method_9225();
        int placed = 0;
        // Sites, tasks and scaffold are copied before looping because `complete` and
        // `removeScaffold` change them during iteration.
        for (BuildSite site : java.util.List.copyOf(SiteStore.INSTANCE.sites(world))) {
            for (BuildSite.Task task : java.util.List.copyOf(site.remaining())) {
                // `>> 4` turns block coordinates into chunk coordinates, flooring negatives, so x
                // of -17 gives chunk -2. Tasks in unloaded chunks stay in the site for a later
                // run.
                if (world.method_8393(task.pos().method_10263() >> 4,
                        task.pos().method_10260() >> 4)) {
                    // Flag 0x2 sends the change to clients without neighbour block updates.
                    world.method_8652(task.pos(), task.state(), 0x2);
                    site.complete(task);
                    placed++;
                }
            }
            for (class_2338 pos : java.util.List.copyOf(site.scaffold())) {
                if (world.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)) {
                    // Each scaffold position is set to the default state of a fixed block, which
                    // is how the scaffolding is cleared.
                    world.method_8652(pos, class_2246.field_10124.method_9564(), 0x2);
                    // Scaffold leaves the site only once its chunk is loaded and the block cleared.
                    site.removeScaffold(pos);
                }
            }
        }
        // The store is pruned and marked dirty once after the whole pass, not per site.
        SiteStore.INSTANCE.prune();
        SiteStore.INSTANCE.markDirty();
        // The count is copied into an effectively final local so the message lambda can capture
        // it.
        int total = placed;
        ctx.getSource().method_9226(() -> class_2561.method_43470(
                "Placed " + total + " blocks in loaded chunks.")
                .method_27692(class_124.field_1060), false);
        return placed;
    }

    private static int hire(CommandContext<class_2168> ctx, VillageRole role) {
        // The source has no player when it is, for example, the server console.
        class_3222 player = ctx.getSource().method_44023();
        if (player == null) {
            ctx.getSource().method_9213(class_2561.method_43470("Run this as a player."));
            return 0;
        }
        // The search covers the player's hitbox grown by 16 blocks and keeps only alive adult
        // villagers.
        class_238 box = player.method_5829().method_1014(16);
        List<class_1646> nearby = player.method_37908().method_8390(class_1646.class, box,
                v -> v.method_5805() && !v.method_6109());
        if (nearby.isEmpty()) {
            ctx.getSource().method_9213(class_2561.method_43470("No adult villager within 16 blocks."));
            return 0;
        }
        class_1646 closest = nearby.get(0);
        double best = closest.method_5858(player);
        // The nearest villager is chosen by squared distance. On a tie the earlier villager in the
        // list wins, since only a strictly smaller distance replaces it.
        for (class_1646 v : nearby) {
            double d = v.method_5858(player);
            if (d < best) { best = d; closest = v; }
        }
        // For example, a level 1 villager becomes level 2, while a level 4 villager stays at 4.
        Compat.setProfession(closest, role.professionKey(),
                Math.max(2, Compat.level(closest))); // at least apprentice level
        ctx.getSource().method_9226(() -> class_2561.method_43470(
                "Villager hired as " + role.id() + ".")
                .method_27692(class_124.field_1060), false);
        return 1;
    }

    /**
     * Prints one indented "key: value" line, with the key and the value in separate colours.
     */
    private static void line(CommandContext<class_2168> ctx, String key, String value) {
        ctx.getSource().method_9226(() -> class_2561.method_43470("  " + key + ": ")
                .method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(value)
                        .method_27692(class_124.field_1068)), false);
    }
}
