package com.galdalix.v1_21_11_fabric.damage;

import com.galdalix.v1_21_11_fabric.Config;
import com.galdalix.v1_21_11_fabric.GaldaLix;
import com.galdalix.v1_21_11_fabric.build.BuildSite;
import com.galdalix.v1_21_11_fabric.build.RepairFilter;
import com.galdalix.v1_21_11_fabric.build.SiteStore;
import com.galdalix.v1_21_11_fabric.village.Village;
import com.galdalix.v1_21_11_fabric.village.VillageRegistry;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/**
 * Turns destroyed blocks inside villages into repair tasks.
 *
 * <p>Each multi-block event records at most the configured per-event cap, and nearby breaks are
 * merged into a single repair site.
 */
public final class DamageTracker {

  /** Break events within this radius of a repair site's anchor join that site. */
  private static final double MERGE_RADIUS = 10.0;

  private DamageTracker() {}

  /** Multi-block damage: radius-filtered, capped per event. */
  public static void recordDestroyed(
      class_3218 world, List<class_2338> positions, String cause) {
    var cfg = Config.get();
    // Returning here when the list is empty also keeps the positions.get(0) below from throwing.
    if (!cfg.repairVillageDamage || positions.isEmpty()) return;
    var origin = positions.get(0);
    // The first position picks the village for the whole batch; the remaining positions are then
    // kept only if they lie within the radius of that village's center.
    Village village = VillageRegistry.lookup(world, origin, cfg.villageRadius);
    if (village == null) village = VillageRegistry.resolve(world, origin);
    if (village == null) return;

    // Squared so it compares directly with the squared distance from method_10262, e.g. a radius
    // of 48 gives 2304.
    double reach = cfg.villageRadius * cfg.villageRadius;
    int recorded = 0;
    for (var pos : positions) {
      // The cap counts only accepted tasks, so skipped or rejected positions never use up the
      // allowance.
      if (recorded >= cfg.maxRepairBlocksPerEvent) break;
      if (village.center().method_10262(pos) > reach) continue;
      var state = world.method_8320(pos);
      if (!RepairFilter.isRepairable(state)) continue;
      if (record(world, pos, state)) recorded++;
    }
    if (recorded > 0) {
      // Marked dirty once per batch, and only when something was actually recorded.
      SiteStore.INSTANCE.markDirty();
      GaldaLix.LOGGER.debug(
          "[GaldaLix] {} damaged {} block(s) near {}", cause, recorded, village.center().method_23854());
    }
  }

  /** Single-block damage. */
  public static void recordDestroyed(
      class_3218 world, class_2338 pos, class_2680 state, String cause) {
    var cfg = Config.get();
    if (!cfg.repairVillageDamage || !RepairFilter.isRepairable(state)) return;
    Village village = VillageRegistry.lookup(world, pos, cfg.villageRadius);
    if (village == null) village = VillageRegistry.resolve(world, pos);
    if (village == null) return;
    if (village.center().method_10262(pos) > cfg.villageRadius * cfg.villageRadius) return;
    if (record(world, pos, state)) {
      SiteStore.INSTANCE.markDirty();
      GaldaLix.LOGGER.debug("[GaldaLix] {} damaged {}", cause, pos.method_23854());
    }
  }

  /** Attaches the task to the first open repair site in range, creating one if none is close enough. */
  private static boolean record(class_3218 world, class_2338 pos, class_2680 state) {
    // A radius of 10 gives 100 in squared units.
    double mergeSquared = MERGE_RADIUS * MERGE_RADIUS;
    for (var site : SiteStore.INSTANCE.sites(world)) {
      // Build sites and finished repair sites never take new repair tasks.
      if (!site.isRepair() || site.isDone()) continue;
      // The first open repair site in range wins, not the nearest one, so overlapping sites depend
      // on store order.
      if (site.anchor().method_10262(pos) <= mergeSquared) {
        return site.addTask(pos, state);
      }
    }
    var site = new BuildSite(
        pos.method_10062(),
        List.of(new BuildSite.Task(pos.method_10062(), state)),
        true);
    SiteStore.INSTANCE.addSite(world, site);
    // A new site holding only this task always counts as recorded.
    return true;
  }
}
