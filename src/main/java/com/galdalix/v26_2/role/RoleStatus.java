/*
 * Builds the one-line status shown when a villager with a mod role is inspected. The describe
 * method checks in a fixed order: baby, asleep, workstation, village, and only then reads the
 * role's own fields from RoleState. So a broken setup always hides the work report. The
 * workstation method maps each role to its block; describe uses it here, and Staffing uses it to
 * find free workstations of the right kind.
 */
package com.galdalix.v26_2.role;

import com.galdalix.v26_2.Config;
import com.galdalix.v26_2.ModContent;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.Block;

/**
 * Role-appropriate villager status text: what the role is doing, or why it
 * cannot work, naming the missing piece (no workstation, the wrong
 * workstation, no village).
 */
public final class RoleStatus {
    private RoleStatus() {}

    /** The workstation block of each role. */
    public static Block workstation(VillageRole role) {
        // This switch expression has no default, so adding a VillageRole constant fails to compile
        // until it gets a block here.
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

    /** The status line shown to whoever inspects the villager. */
    public static String describe(Villager villager, VillageRole role, RoleState state) {
        if (villager.isBaby()) {
            return "baby (roles are adults only)";
        }
        if (villager.isSleeping()) {
            return "asleep";
        }
        Block station = workstation(role);
        BlockPos post = RoleUtil.jobSite(villager, station);
        // Police and mayor skip this check. The second lookup passes null, which skips the
        // block-type check. That tells "no job site at all" apart from "a job site that is some
        // other block". A job site in another dimension counts as none.
        if (post == null && Staffing.needsWorkstation(role)) {
            return RoleUtil.jobSite(villager, null) == null
                    ? "NO WORKSTATION claimed (needs a " + name(workstation(role)) + ")"
                    : "workstation claimed but it is not a " + name(workstation(role));
        }
        // The village is whatever RoleUtil.village last cached; it is not resolved here, so this
        // text can lag behind the world until the next resolve.
        if (state.village == null) {
            return "NO VILLAGE found (needs a bell or a claimed bed within "
                    + (int) Config.get().villageRadius + " blocks)";
        }
        // From here state.village is non-null, which the breeder, mayor and doctor branches rely
        // on when they read pens, priority and graves.
        return switch (role) {
            case POLICE -> state.target != null
                    ? "engaging " + state.target.getType().getDescription().getString()
                    : state.golem != null ? "guarding the golem" : "on watch (no golem found)";
            case BUILDER -> {
                if (state.site == null) {
                    yield "idle — no build or repair work in range";
                }
                String what = state.site.isRepair() ? "repairing" : "building";
                // For example, "building at 10, 64, -3 (12 left, carrying 4, ramp 3)"; the ramp
                // part appears only when the site has a scaffold.
                yield what + " at " + state.site.anchor().toShortString()
                        + " (" + state.site.remainingCount() + " left, carrying " + state.carrying
                        + (state.site.hasScaffold() ? ", ramp " + state.site.scaffold().size() : "") + ")";
            }
            case NIGHT_SCOUT -> state.torches > 0
                    ? "lighting (" + state.torches + " torches, " + state.torchesPlaced + " placed tonight)"
                    : "out of torches — restocking";
            case BREEDER -> "tending livestock (feed " + state.feed
                    + ", pens " + state.village.pens().size() + ")";
            case EXPLORER -> state.phase.name().toLowerCase(java.util.Locale.ROOT)
                    + " (rations " + state.rations + (state.geared ? ", geared" : ", no gear") + ")";
            case MAYOR -> state.isMayor
                    ? "in office — village priority: "
                        + state.village.priority().name().toLowerCase(java.util.Locale.ROOT)
                    : "resigning (this village already has a mayor)";
            case DOCTOR -> {
                int waiting = state.village.graves().size();
                // With graves waiting but no targetGrave chosen yet, the text says the doctor
                // waits for dawn.
                yield waiting == 0
                        ? "no one to revive"
                        : waiting + " awaiting revival" + (state.targetGrave != null ? " (working on one)" : " (waits for dawn)");
            }
            case SHOPKEEPER -> "minding the shop";
        };
    }

    private static String name(Block block) {
        return block.getName().getString();
    }
}
