/*
 * Builds the single status line shown for a worker by running through checks in a fixed order:
 * baby, asleep, workstation claim, village membership, then role-specific detail read from
 * RoleState. Each early check returns at once, so the per-role branches only run for an awake
 * adult who has a village and, where needed, the right station. workstation maps a role to its
 * station block; describe uses it for the claim check and its messages, and Staffing uses it to
 * find the station's POI type.
 */
package com.galdalix.v1_21_11_mojmap.role;

import com.galdalix.v1_21_11_mojmap.Config;
import com.galdalix.v1_21_11_mojmap.ModContent;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;

/**
 * Turns a worker's live state into a one-line account of what they are doing and why.
 */
public final class RoleStatus {

    private RoleStatus() {}

    /** The station block a role is staffed at. */
    public static Block workstation(VillageRole role) {
        // The switch covers all eight roles, so adding a role without a case here will not
        // compile.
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

    /** A plain-language account of a worker's current activity, suitable for a chat line. */
    public static String describe(Villager villager, VillageRole role, RoleState state) {
        if (villager.isBaby()) return "baby (roles are adults only)";
        if (villager.isSleeping()) return "asleep";

        // Null when the job site is unclaimed, in another dimension, or not the role's block.
        BlockPos post = RoleUtil.jobSite(villager, workstation(role));
        // Police and mayor skip this check because needsWorkstation is false for them.
        if (post == null && Staffing.needsWorkstation(role)) {
            // A second lookup with no expected block tells the two causes apart: nothing claimed
            // at all, or a claim on some other block.
            return RoleUtil.jobSite(villager, null) == null
                    ? "NO WORKSTATION claimed (needs a " + name(workstation(role)) + ")"
                    : "workstation claimed but it is not a " + name(workstation(role));
        }
        // Past this point state.village is non-null, which the breeder, mayor and doctor branches
        // rely on when they read pens, priority and graves.
        if (state.village == null) {
            // The cast truncates the configured radius, so 48.7 is shown as 48.
            return "NO VILLAGE found (needs a bell or a claimed bed within "
                    + (int) Config.get().villageRadius + " blocks)";
        }

        return switch (role) {
            case POLICE -> state.target != null
                    ? "engaging " + state.target.getType().getDescription().getString()
                    : state.golem != null ? "guarding the golem" : "on watch (no golem found)";
            case BUILDER -> {
                if (state.site == null) yield "idle — no build or repair work in range";
                String what = state.site.isRepair() ? "repairing" : "building";
                // The ramp size is added only when the site has a scaffold, e.g. "(12 left,
                // carrying 5, ramp 4)".
                yield what + " at " + state.site.anchor().toShortString()
                        + " (" + state.site.remainingCount() + " left, carrying "
                        + state.carrying + (state.site.hasScaffold() ? ", ramp " + state.site.scaffold().size() : "") + ")";
            }
            case NIGHT_SCOUT -> state.torches > 0
                    ? "lighting (" + state.torches + " torches, " + state.torchesPlaced + " placed tonight)"
                    : "out of torches — restocking";
            case BREEDER -> "tending livestock (feed " + state.feed + ", pens " + state.village.pens().size() + ")";
            case EXPLORER -> state.phase.name().toLowerCase(Locale.ROOT)
                    + " (rations " + state.rations + (state.geared ? ", geared" : ", no gear") + ")";
            case MAYOR -> state.isMayor
                    ? "in office — village priority: " + state.village.priority().name().toLowerCase(Locale.ROOT)
                    : "resigning (this village already has a mayor)";
            case DOCTOR -> {
                int waiting = state.village.graves().size();
                // With graves waiting but no targetGrave, the doctor is reported as waiting for
                // dawn.
                yield waiting == 0 ? "no one to revive"
                        : waiting + " awaiting revival" + (state.targetGrave != null ? " (working on one)" : " (waits for dawn)");
            }
            case SHOPKEEPER -> "minding the shop";
        };
    }

    /** The display name of a block. */
    private static String name(Block block) {
        return block.getName().getString();
    }
}
