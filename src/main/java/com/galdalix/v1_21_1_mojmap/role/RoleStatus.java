/*
 * Builds a status string for a villager's role by running checks in a fixed order: baby, asleep,
 * workstation, village, then role-specific detail read from RoleState. Each early check returns at
 * once, so the role branch only runs for an awake adult with a valid workstation (where one is
 * needed) and a cached village. The workstation() mapping is also used by Staffing to find free
 * workstation POIs for a role.
 */
package com.galdalix.v1_21_1_mojmap.role;

import com.galdalix.v1_21_1_mojmap.Config;
import com.galdalix.v1_21_1_mojmap.ModContent;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Block;

/**
 * Human-readable one-liner of what a villager is doing right now, or why it
 * isn't doing its job. Read-only reporting.
 */
public final class RoleStatus {
    private RoleStatus() {}

    /**
     * The switch expression has no default, so adding a VillageRole constant without a case here
     * fails to compile.
     */
    public static Block workstation(VillageRole role) {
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

    public static String describe(Villager v, VillageRole role, RoleState s) {
        if (v.isBaby()) return "baby (roles are adults only)";
        if (v.isSleeping()) return "asleep";
        // Passing the expected block makes jobSite return null when the claimed site is in another
        // dimension or no longer holds that block.
        BlockPos job = RoleUtil.jobSite(v, workstation(role));
        // Police and Mayor skip this check. The second jobSite call, with no expected block, tells
        // an unclaimed villager apart from one that claimed the wrong block.
        if (job == null && Staffing.needsWorkstation(role)) {
            return RoleUtil.jobSite(v, null) == null
                    ? "NO WORKSTATION claimed (needs a " + name(workstation(role)) + ")"
                    : "workstation claimed but it is not a " + name(workstation(role));
        }
        // Only the cached village is read here; nothing is re-resolved. The cast truncates the
        // radius, so 48.9 shows as 48.
        if (s.village == null) return "NO VILLAGE found (needs a bell or a claimed bed within "
                + (int) Config.get().villageRadius + " blocks)";
        return switch (role) {
            case POLICE -> s.target != null
                    ? "engaging " + s.target.getType().getDescription().getString()
                    : s.golem != null ? "guarding the golem" : "on watch (no golem found)";
            // For example, a repair site with 12 blocks left, 5 carried and a 3-block scaffold
            // reads "repairing at x, y, z (12 left, carrying 5, ramp 3)".
            case BUILDER -> s.site == null ? "idle — no build or repair work in range"
                    : (s.site.isRepair() ? "repairing" : "building") + " at " + s.site.anchor().toShortString()
                    + " (" + s.site.remainingCount() + " left, carrying " + s.carrying
                    + (s.site.hasScaffold() ? ", ramp " + s.site.scaffold().size() : "") + ")";
            case NIGHT_SCOUT -> s.torches > 0
                    ? "lighting (" + s.torches + " torches, " + s.torchesPlaced + " placed tonight)"
                    : "out of torches — restocking";
            // s.village is dereferenced here without a check because the null case already
            // returned above.
            case BREEDER -> "tending livestock (feed " + s.feed + ", pens " + s.village.pens().size() + ")";
            case EXPLORER -> s.phase.name().toLowerCase(Locale.ROOT)
                    + " (rations " + s.rations + (s.geared ? ", geared" : ", no gear") + ")";
            case MAYOR -> s.isMayor
                    ? "in office — village priority: " + s.village.priority().name().toLowerCase(Locale.ROOT)
                    : "resigning (this village already has a mayor)";
            // A set targetGrave means a revival is under way; otherwise pending graves wait for
            // dawn.
            case DOCTOR -> {
                int graves = s.village.graves().size();
                yield graves == 0 ? "no one to revive"
                        : graves + " awaiting revival" + (s.targetGrave != null ? " (working on one)" : " (waits for dawn)");
            }
            case SHOPKEEPER -> "minding the shop";
        };
    }

    private static String name(Block block) {
        return block.getName().getString();
    }
}
