/*
 * Maps each role to the workstation block it works at and turns a villager's live role state into
 * a one-line status sentence. describe checks its guards in a fixed order (baby, asleep, missing
 * or wrong workstation, no village), so the first one that applies is the answer. Only when all of
 * them pass does it build a role-specific sentence from RoleState fields. It uses RoleUtil.jobSite
 * for the claim check and Staffing.needsWorkstation to exempt roles that work without a station.
 */
package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.ModContent;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;

/**
 * Human-readable status of any job: the workstation it needs and a one-line account of
 * what the villager is currently doing with it.
 */
public final class RoleStatus {

    private RoleStatus() {}

    /** The workstation block a job uses. */
    public static Block workstation(VillageRole role) {
        // The switch expression has no default, so adding a VillageRole constant fails to compile
        // until it gets a block here; Staffing also relies on this mapping to find POI types.
        return switch (role) {
            case POLICE -> ModContent.POLICE_DESK;
            case BUILDER -> ModContent.BUILDER_WORKBENCH;
            case NIGHT_SCOUT -> ModContent.LAMPLIGHTER_POST;
            case BREEDER -> ModContent.FEED_TROUGH;
            case EXPLORER -> ModContent.EXPEDITION_TABLE;
            case MAYOR -> ModContent.TOWN_HALL_DESK;
            case DOCTOR -> ModContent.APOTHECARY_TABLE;
            case SHOPKEEPER -> ModContent.SHOP_COUNTER;
        };
    }

    /** What this villager is doing right now, as a readable sentence. */
    public static String describe(Villager v, VillageRole role, RoleState state) {
        if (v.isBaby()) {
            return "baby (roles are adults only)";
        }
        if (v.isSleeping()) {
            return "asleep";
        }
        // With an expected block, jobSite gives null if there is no claim, if the claim is in
        // another dimension, or if the block at the claim is no longer this role's workstation.
        BlockPos post = RoleUtil.jobSite(v, workstation(role));
        if (post == null && Staffing.needsWorkstation(role)) {
            // A second lookup with no expected block tells "nothing claimed" apart from "claimed,
            // but the wrong block".
            BlockPos claimed = RoleUtil.jobSite(v, null);
            return claimed == null
                    ? "NO WORKSTATION claimed (needs a " + name(workstation(role)) + ")"
                    : "workstation claimed but it is not a " + name(workstation(role));
        }
        // This reads the village cached by RoleUtil.village and never re-resolves it, so the text
        // reflects the last resolution; the breeder, mayor and doctor cases below dereference
        // state.village and depend on this null check.
        if (state.village == null) {
            return "NO VILLAGE found (needs a bell or a claimed bed within "
                    + (int) Config.get().villageRadius + " blocks)";
        }

        return switch (role) {
            case POLICE -> state.target != null
                    ? "engaging " + state.target.getType().getDescription().getString()
                    : state.golem != null ? "guarding the golem" : "on watch (no golem found)";
            case BUILDER -> {
                if (state.site == null) {
                    yield "idle — no build or repair work in range";
                }
                String what = state.site.isRepair() ? "repairing" : "building";
                // For example, a new build at anchor 10, 64, -3 with 5 tasks left, 12 materials
                // carried and a 3-block scaffold reads "building at 10, 64, -3 (5 left, carrying
                // 12, ramp 3)".
                yield what + " at " + state.site.anchor().toShortString()
                        + " (" + state.site.remainingCount() + " left, carrying " + state.carrying
                        + (state.site.hasScaffold() ? ", ramp " + state.site.scaffold().size() : "") + ")";
            }
            case NIGHT_SCOUT -> state.torches > 0
                    ? "lighting (" + state.torches + " torches, "
                            + state.torchesPlaced + " placed tonight)"
                    : "out of torches — restocking";
            case BREEDER -> "tending livestock (feed " + state.feed + ", pens "
                    + state.village.pens().size() + ")";
            case EXPLORER -> state.phase.name().toLowerCase(Locale.ROOT)
                    + " (rations " + state.rations + (state.geared ? ", geared" : ", no gear") + ")";
            case MAYOR -> state.isMayor
                    ? "in office — village priority: " + state.village.priority().name().toLowerCase(Locale.ROOT)
                    : "resigning (this village already has a mayor)";
            case DOCTOR -> {
                int waiting = state.village.graves().size();
                // When graves are waiting, a null targetGrave is reported as waiting for dawn
                // rather than as idle.
                yield waiting == 0 ? "no one to revive"
                        : waiting + " awaiting revival" + (state.targetGrave != null ? " (working on one)" : " (waits for dawn)");
            }
            case SHOPKEEPER -> "minding the shop";
        };
    }

    /**
     * Uses the block's translated display name, so the text follows the language in use.
     */
    private static String name(Block b) {
        return b.getName().getString();
    }
}
