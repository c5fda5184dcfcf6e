/*
 * Registers an operator-gated /galdalix command tree whose subcommands report on and change the
 * mod's village state. The stats, sites, village, who and posts subcommands query SiteStore,
 * VillageRegistry, VillageCarver and nearby villagers around the command source, and print
 * key/value rows through the shared line helper. The finish subcommand writes pending build tasks
 * and scaffold removals into loaded chunks, then prunes the store and marks it dirty. The hire
 * subcommand changes the nearest adult villager's profession, and reload re-reads Config. Handlers
 * return a count, or 1 on success, and return 0 when nothing applies.
 */
package com.galdalix.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.galdalix.Config;
import com.galdalix.build.BuildSite;
import com.galdalix.build.SiteStore;
import com.galdalix.build.VillageCarver;
import com.galdalix.role.RoleHolder;
import com.galdalix.role.RoleStatus;
import com.galdalix.role.VillageRole;
import com.galdalix.village.DayPhase;
import com.galdalix.village.Village;
import com.galdalix.village.VillageRegistry;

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
import net.minecraft.class_3850;
import net.minecraft.class_3852;

/** Operator-only {@code /galdalix} command and its subcommands, including {@code hire <role>}. */
public final class GaldaLixCommand {

    private GaldaLixCommand() {}

    /**
     * Builds the hire branch first so that all its per-role literals are attached before it joins
     * the root. The requires() call sits on the root literal, so every subcommand inherits the
     * permission check.
     */
    public static void register(CommandDispatcher<class_2168> d) {
        LiteralArgumentBuilder<class_2168> hire = class_2170.method_9247("hire");
        // One literal per role; each lambda captures its own r, so /galdalix hire <id> always
        // maps to that role.
        for (VillageRole r : VillageRole.values())
            hire.then(class_2170.method_9247(r.id()).executes(c -> hire(c, r)));

        d.register(class_2170.method_9247("galdalix")
                .requires(class_2170.method_71774(class_2170.field_31839))
                .then(class_2170.method_9247("stats").executes(GaldaLixCommand::stats))
                .then(class_2170.method_9247("sites").executes(GaldaLixCommand::sites))
                .then(class_2170.method_9247("village").executes(GaldaLixCommand::village))
                .then(class_2170.method_9247("who").executes(GaldaLixCommand::who))
                .then(class_2170.method_9247("posts").executes(GaldaLixCommand::posts))
                .then(class_2170.method_9247("finish").executes(GaldaLixCommand::finish))
                .then(hire)
                .then(class_2170.method_9247("reload").executes(c -> {
                    // Config.load() runs before the confirmation is sent. Nothing here refreshes
                    // values that other code has already read from Config.get().
                    Config.load();
                    c.getSource().method_9226(() -> class_2561.method_43470("Config reloaded.")
                            .method_27692(class_124.field_1060), false);
                    // Reload has no failure path here and always reports success.
                    return 1;
                })));
    }

    /**
     * Prints global counters from the site store, the carve queue and the village registry. Only
     * the day phase depends on the source's world. It always returns 1.
     */
    private static int stats(CommandContext<class_2168> c) {
        var src = c.getSource();
        src.method_9226(() -> class_2561.method_43470("=== Village Roles ===").method_27692(class_124.field_1065), false);
        line(c, "open sites", String.valueOf(SiteStore.INSTANCE.totalSites()));
        line(c, "blocks left", String.valueOf(SiteStore.INSTANCE.totalRemainingBlocks()));
        line(c, "carve queue", String.valueOf(VillageCarver.queueSize()));
        line(c, "villages staffed", String.valueOf(SiteStore.INSTANCE.knownVillageCount()));
        line(c, "villages tracked", String.valueOf(VillageRegistry.totalVillages()));
        line(c, "day phase", DayPhase.of(src.method_9225()).name().toLowerCase(Locale.ROOT));
        line(c, "unfinished villages",
                String.valueOf(com.galdalix.Config.get().unfinishedVillages));
        return 1;
    }

    /**
     * Resolves the village that contains the source's block position. If none contains it, the
     * method prints a grey notice and returns 0.
     */
    private static int village(CommandContext<class_2168> c) {
        class_3218 w = c.getSource().method_9225();
        class_2338 here = class_2338.method_49638(c.getSource().method_9222());
        Village v = VillageRegistry.resolve(w, here);
        if (v == null) {
            c.getSource().method_9226(() -> class_2561.method_43470("No village here.")
                    .method_27692(class_124.field_1080), false);
            return 0;
        }
        c.getSource().method_9226(() -> class_2561.method_43470("=== Village @ " + v.center().method_23854() + " ===")
                .method_27692(class_124.field_1065), false);
        line(c, "priority", v.priority().name().toLowerCase(Locale.ROOT));
        // Shows only the first eight characters of the mayor's string form, which keeps the row
        // short.
        line(c, "mayor", v.mayor() == null ? "vacant" : v.mayor().toString().substring(0, 8));
        line(c, "stock", String.valueOf(v.stock()));
        line(c, "pens", String.valueOf(v.pens().size()));
        line(c, "repair jobs", String.valueOf(
                SiteStore.INSTANCE.repairJobsNear(w, v.center(), Config.get().villageRadius)));
        // Roles with a count of zero are skipped, so only staffed roles appear.
        for (VillageRole r : VillageRole.values()) {
            int n = v.count(r);
            if (n > 0) line(c, r.id(), String.valueOf(n));
        }
        for (var d : v.discoveries())
            line(c, "found " + d.what(), d.pos().method_23854());
        return 1;
    }

    /**
     * Lists only the sites in the source's dimension, not the total from stats.
     */
    private static int sites(CommandContext<class_2168> c) {
        class_3218 w = c.getSource().method_9225();
        var list = SiteStore.INSTANCE.sites(w);
        if (list.isEmpty()) {
            c.getSource().method_9226(() -> class_2561.method_43470(
                    "No open build sites in this dimension.")
                    .method_27692(class_124.field_1080), false);
            return 0;
        }
        c.getSource().method_9226(() -> class_2561.method_43470(
                "=== " + list.size() + " build sites ===")
                .method_27692(class_124.field_1065), false);
        int shown = 0;
        for (BuildSite s : list) {
            // Post-increment lets indices 0 to 11 through, so at most 12 rows print. The return
            // value is still the full list size, so 30 sites print 12 rows and return 30.
            if (shown++ >= 12) break;
            line(c, s.anchor().method_23854(),
                    s.remainingCount() + " blocks left"
                            + (s.isRepair() ? " [repair]" : "")
                            + (s.claimedBy() != null ? " (claimed)" : ""));
        }
        return list.size();
    }

    /**
     * The box grows the source block by 48 in every axis, making it a cube rather than a sphere. A
     * villager near a corner can therefore show a distance above 48.
     */
    private static int who(CommandContext<class_2168> c) {
        class_3218 w = c.getSource().method_9225();
        class_2338 here = class_2338.method_49638(c.getSource().method_9222());
        var box = new class_238(here).method_1014(48.0);
        // Keeps only living villagers whose profession maps to a VillageRole. This lets the loop
        // below use role.id() without a null check.
        var villagers = w.method_8390(class_1646.class, box, v -> v.method_5805()
                && VillageRole.of(v.method_7231().comp_3521()) != null);

        if (villagers.isEmpty()) {
            c.getSource().method_9226(() -> class_2561.method_43470(
                    "No Village Roles villagers within 48 blocks.")
                    .method_27692(class_124.field_1080), false);
            return 0;
        }
        c.getSource().method_9226(() -> class_2561.method_43470(
                "=== " + villagers.size() + " role villagers ===")
                .method_27692(class_124.field_1065), false);
        for (class_1646 v : villagers) {
            VillageRole role = VillageRole.of(v.method_7231().comp_3521());
            // Role state comes from the RoleHolder interface on the villager. If the villager does
            // not implement it, a fixed message prints instead of failing.
            String state = v instanceof RoleHolder h
                    ? RoleStatus.describe(v, role, h.galdalix$state())
                    : "no state (mixin not applied?)";
            // Measures from the centre of the source block, and the cast truncates the result. A
            // distance of 7.9 prints as 7m.
            int dist = (int) Math.sqrt(v.method_5649(here.method_10263() + 0.5,
                    here.method_10264() + 0.5, here.method_10260() + 0.5));
            // A description starting with "NO " is shown in a different colour so it stands out
            // from normal states.
            class_124 col = state.startsWith("NO ") ? class_124.field_1061 : class_124.field_1068;
            c.getSource().method_9226(() -> class_2561.method_43470("  " + role.id() + " (" + dist + "m): ")
                    .method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470(state).method_27692(col)), false);
        }
        return villagers.size();
    }

    /**
     * Scans every block in a 97 by 97 by 65 region around the source, which is 611,585 positions.
     * The cost grows with the square of the radius.
     */
    private static int posts(CommandContext<class_2168> c) {
        class_3218 w = c.getSource().method_9225();
        class_2338 here = class_2338.method_49638(c.getSource().method_9222());
        int radius = 48, found = 0;
        // One mutable position is reused for the whole scan so the loop does not allocate per
        // block.
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++)
                for (int dy = -32; dy <= 32; dy++) {
                    pos.method_10103(here.method_10263() + dx, here.method_10264() + dy, here.method_10260() + dz);
                    if (!com.galdalix.build.VillageCarver.isJobSite(w.method_8320(pos))) continue;
                    found++;
                    // Reads the block state a second time instead of reusing the one passed to
                    // isJobSite.
                    class_2248 block = w.method_8320(pos).method_26204();
                    // Takes an immutable copy because pos changes on the next iteration.
                    report(c, block.method_9518().getString(), pos.method_10062());
                }
        var nearby = w.method_8390(class_1646.class, new class_238(here).method_1014(radius),
                v -> v.method_5805());
        // Counts villagers with the field_17051 profession, which the output labels as unemployed.
        long jobless = nearby.stream()
                .filter(v -> v.method_7231().comp_3521().method_40225(class_3852.field_17051)).count();
        long babies = nearby.stream().filter(class_1296::method_6109).count();
        line(c, "job sites", String.valueOf(found));
        line(c, "villagers", nearby.size() + " (" + jobless + " unemployed, " + babies + " babies)");
        // The return value counts only job-site blocks, not villagers.
        return found;
    }

    private static void report(CommandContext<class_2168> c, String what, class_2338 at) {
        c.getSource().method_9226(() -> class_2561.method_43470("  " + what + " @ " + at.method_23854())
                .method_27692(class_124.field_1075), false);
    }

    /**
     * Both lists are copied before iterating because complete() and removeScaffold() change the
     * underlying collections.
     */
    private static int finish(CommandContext<class_2168> c) {
        class_3218 w = c.getSource().method_9225();
        int placed = 0;
        for (BuildSite s : List.copyOf(SiteStore.INSTANCE.sites(w))) {
            for (BuildSite.Task t : List.copyOf(s.remaining())) {
                // Shifting by 4 turns block coordinates into chunk coordinates, so x=37 becomes
                // chunk 2. Tasks in unloaded chunks stay queued for later.
                if (w.method_8393(t.pos().method_10263() >> 4, t.pos().method_10260() >> 4)) {
                    // Flag 2 sends the change to clients. Each placed task is then marked
                    // complete, so it will not be placed again.
                    w.method_8652(t.pos(), t.state(), 2);
                    s.complete(t);
                    placed++;
                }
            }
            // Scaffold leaves the site only once its chunk is loaded and the block cleared.
            for (class_2338 p : List.copyOf(s.scaffold())) {
                if (w.method_8393(p.method_10263() >> 4, p.method_10260() >> 4)) {
                    // Clears scaffold to the default state of field_10124. The position is dropped
                    // from the site only after that block is written.
                    w.method_8652(p, class_2246.field_10124.method_9564(), 2);
                    s.removeScaffold(p);
                }
            }
        }
        // Pruning and marking dirty happen once, after every site has been processed, rather than
        // once per site.
        SiteStore.INSTANCE.prune();
        SiteStore.INSTANCE.markDirty();
        // Copies placed into a new variable so the message lambda can capture it.
        int n = placed;
        c.getSource().method_9226(() -> class_2561.method_43470("Placed " + n + " blocks in loaded chunks.")
                .method_27692(class_124.field_1060), false);
        return placed;
    }

    /**
     * Needs a player source, because the search is centred on the player's bounding box. It picks
     * the closest living adult villager within 16 blocks.
     */
    private static int hire(CommandContext<class_2168> c, VillageRole role) {
        class_3222 p = c.getSource().method_44023();
        if (p == null) {
            c.getSource().method_9213(class_2561.method_43470("Run this as a player."));
            return 0;
        }
        class_238 box = p.method_5829().method_1014(16.0);
        var near = p.method_51469().method_8390(class_1646.class, box,
                v -> v.method_5805() && !v.method_6109());
        if (near.isEmpty()) {
            c.getSource().method_9213(class_2561.method_43470(
                    "No adult villager within 16 blocks."));
            return 0;
        }
        // Chooses by squared distance. On a tie, the earlier villager in the list wins because the
        // comparison is strict.
        class_1646 best = near.get(0);
        double bd = best.method_5858(p);
        for (class_1646 v : near) {
            double d = v.method_5858(p);
            if (d < bd) { bd = d; best = v; }
        }
        class_3850 data = best.method_7231();
        // Keeps the villager's type, sets the role's profession, and raises the level to at least
        // 2. A level-1 villager becomes level 2, while a level-4 villager stays at 4.
        best.method_7195(new class_3850(data.comp_3520(), role.profession(),
                Math.max(2, data.comp_3522())));
        c.getSource().method_9226(() -> class_2561.method_43470("Villager hired as " + role.id() + ".")
                .method_27692(class_124.field_1060), false);
        return 1;
    }

    /**
     * Prints one indented row with a grey key and a white value. All report subcommands use it for
     * a uniform layout.
     */
    private static void line(CommandContext<class_2168> c, String k, String v) {
        c.getSource().method_9226(() -> class_2561.method_43470("  " + k + ": ")
                .method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(v).method_27692(class_124.field_1068)), false);
    }
}
