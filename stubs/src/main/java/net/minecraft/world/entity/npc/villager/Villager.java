// Stand-in for the host (Minecraft 26.2 and its loaders): written from the mod's calls, not the real game.
package net.minecraft.world.entity.npc.villager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * The villager (mixin target). Each tick: customServerAiStep(level) (declared here so the mod's
 * mixin can inject at its TAIL), then a step toward the brain's WALK_TARGET (on the ground where there is
 * ground), which is erased once the villager's block is within the target's range (block Manhattan
 * distance, as vanilla).
 */
public class Villager extends AbstractVillager {
    private final Brain<Villager> brain = new Brain<>();
    private VillagerData villagerData;
    private MerchantOffers offers;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
        defineAttribute(Attributes.MAX_HEALTH, 20.0);
        defineAttribute(Attributes.MOVEMENT_SPEED, 0.5);
        villagerData = new VillagerData(
                BuiltInRegistries.VILLAGER_TYPE.getOrThrow(VillagerData.DEFAULT_TYPE),
                BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NONE),
                1);
    }

    public Brain<Villager> getBrain() {
        return brain;
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData data) {
        this.villagerData = data;
    }

    /**
     * Vanilla runs the brain here. The stand-in brain takes its activity from its schedule at the day time and lets
     * an unemployed villager acquire a job site; it has no other behaviours.
     */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        brain.updateActivityFromSchedule(level);
        acquireJobSite(level);
    }

    /**
     * As vanilla: an unemployed adult claims the nearest free job site (within 48 blocks) that its profession may
     * acquire, walks there, and on arrival takes it with the profession whose job site it is.
     */
    private void acquireJobSite(ServerLevel level) {
        if (isBaby() || !villagerData.profession().is(VillagerProfession.NONE)
                || brain.hasMemoryValue(MemoryModuleType.JOB_SITE)) {
            return;
        }
        PoiManager pois = level.getPoiManager();
        Optional<GlobalPos> potential = brain.getMemory(MemoryModuleType.POTENTIAL_JOB_SITE);
        if (potential.isEmpty()) {
            pois.findClosest(villagerData.profession().value().acquirableJobSite(), blockPosition(), 48,
                    PoiManager.Occupancy.HAS_SPACE).ifPresent(site -> {
                        pois.take(site);
                        brain.setMemory(MemoryModuleType.POTENTIAL_JOB_SITE, GlobalPos.of(level.dimension(), site));
                        brain.setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(site, 0.5F, 1));
                    });
            return;
        }
        BlockPos site = potential.get().pos();
        if (site.distManhattan(blockPosition()) > 2) {
            return;
        }
        brain.eraseMemory(MemoryModuleType.POTENTIAL_JOB_SITE);
        Optional<Holder<PoiType>> type = pois.getType(site);
        Optional<Holder.Reference<VillagerProfession>> job = type.isEmpty() ? Optional.empty()
                : BuiltInRegistries.VILLAGER_PROFESSION.listElements()
                        .filter(p -> p.value().heldJobSite().test(type.get())).findFirst();
        if (job.isEmpty()) {
            pois.release(site);
            return;
        }
        brain.setMemory(MemoryModuleType.JOB_SITE, potential.get());
        villagerData = villagerData.withProfession(job.get());
    }

    /** As vanilla: a villager with a profession is named by it. */
    @Override
    public Component getName() {
        if (hasCustomName() || villagerData.profession().is(VillagerProfession.NONE)) {
            return super.getName();
        }
        return villagerData.profession().value().name();
    }

    /**
     * The villager's offers: built when first asked, from its profession's trade set at its level, as many of the
     * set's trades as its amount, drawn at random without repeats.
     */
    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            ResourceKey<TradeSet> key = villagerData.profession().value().tradeSetsByLevel().get(villagerData.level());
            TradeSet set = key == null ? null : TradeSet.load(key);
            if (set != null) {
                List<MerchantOffer> pool = new ArrayList<>(set.trades());
                for (int i = 0; i < set.amount() && !pool.isEmpty(); i++) {
                    offers.add(pool.remove(getRandom().nextInt(pool.size())).copy());
                }
            }
        }
        return offers;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        walkTowardTarget();
    }

    private void walkTowardTarget() {
        Optional<WalkTarget> memory = brain.getMemory(MemoryModuleType.WALK_TARGET);
        if (memory.isEmpty() || isSleeping()) {
            return;
        }
        WalkTarget walk = memory.get();
        PositionTracker tracker = walk.getTarget();
        if (tracker instanceof EntityTracker et && !et.getEntity().isAlive()) {
            brain.eraseMemory(MemoryModuleType.WALK_TARGET);
            return;
        }
        if (reached(walk)) {
            brain.eraseMemory(MemoryModuleType.WALK_TARGET);
            return;
        }
        Vec3 dest;
        if (tracker instanceof EntityTracker et) {
            dest = et.getEntity().position();
        } else {
            BlockPos pos = tracker.currentBlockPosition();
            dest = new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        }
        double step = walk.getSpeedModifier() * getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (!walkOnGround(dest, step)) {
            PathNavigation.stepToward(this, dest, step, 0.0);
        }
        if (reached(walk)) {
            brain.eraseMemory(MemoryModuleType.WALK_TARGET);
        }
    }

    /**
     * Over ground (a solid block somewhere under its feet) the villager walks as vanilla's does: a level step toward
     * the target, up onto a block at its feet when there is headroom, down onto the highest solid block below. A step
     * into a wall slides along it (the step's x or z part alone), and a step that would leave it farther from the
     * target is not taken: a path ends at the reachable spot nearest its target. Returns false over a column with
     * nothing solid under it (no ground staged there), where the villager moves straight toward the target instead.
     */
    private boolean walkOnGround(Vec3 dest, double step) {
        double x = getX();
        double y = getY();
        double z = getZ();
        int feet = (int) Math.floor(y);
        if (groundBelow(x, feet, z) == null) {
            return false;
        }
        PathNavigation.stepToward(this, new Vec3(dest.x, y, dest.z), step, 0.0);
        double dx = getX() - x;
        double dz = getZ() - z;
        setPos(x, y, z);
        for (double[] move : new double[][] {{dx, dz}, {dx, 0}, {0, dz}}) {
            double nx = x + move[0];
            double nz = z + move[1];
            Integer ground = groundBelow(nx, feet, nz);
            double ny = ground == null ? y : ground + 1;
            boolean blocked = ground != null && ground == feet && (solid(nx, feet + 1, nz) || solid(nx, feet + 2, nz));
            if ((move[0] != 0 || move[1] != 0) && !blocked
                    && dest.distanceToSqr(nx, ny, nz) < dest.distanceToSqr(x, y, z)) {
                setPos(nx, ny, nz);
                return true;
            }
        }
        return true;
    }

    /** The y of the highest solid block at or below {@code fromY} in the column, or null if there is none. */
    private Integer groundBelow(double x, int fromY, double z) {
        for (int y = fromY; y >= Level.MIN_Y; y--) {
            if (solid(x, y, z)) {
                return y;
            }
        }
        return null;
    }

    private boolean solid(double x, int y, double z) {
        return level().getBlockState(BlockPos.containing(x, y, z)).blocksMotion();
    }

    private boolean reached(WalkTarget walk) {
        BlockPos goal = walk.getTarget().currentBlockPosition();
        BlockPos here = blockPosition();
        int manhattan = Math.abs(goal.getX() - here.getX()) + Math.abs(goal.getY() - here.getY())
                + Math.abs(goal.getZ() - here.getZ());
        return manhattan <= walk.getCloseEnoughDist();
    }

    /** As vanilla's hurt sensor: remember who hurt the villager. */
    @Override
    protected void onHurt(DamageSource source, float amount) {
        super.onHurt(source, amount);
        brain.setMemory(MemoryModuleType.HURT_BY, source);
        if (source != null && source.getEntity() instanceof LivingEntity attacker) {
            brain.setMemory(MemoryModuleType.HURT_BY_ENTITY, attacker);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        ValueOutput data = output.child("VillagerData");
        villagerData.type().unwrapKey().ifPresent(k -> data.putString("type", k.identifier().toString()));
        villagerData.profession().unwrapKey().ifPresent(k -> data.putString("profession", k.identifier().toString()));
        data.putInt("level", villagerData.level());
        ValueOutput memories = output.child("Brain");
        writePos(memories, "job_site", brain.getMemory(MemoryModuleType.JOB_SITE));
        writePos(memories, "home", brain.getMemory(MemoryModuleType.HOME));
        writePos(memories, "meeting_point", brain.getMemory(MemoryModuleType.MEETING_POINT));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.child("VillagerData").ifPresent(data -> {
            Holder<VillagerType> type = data.getString("type").map(Identifier::tryParse)
                    .flatMap(id -> BuiltInRegistries.VILLAGER_TYPE.get(id)).<Holder<VillagerType>>map(h -> h)
                    .orElse(villagerData.type());
            Holder<VillagerProfession> profession = data.getString("profession").map(Identifier::tryParse)
                    .flatMap(id -> BuiltInRegistries.VILLAGER_PROFESSION.get(id)).<Holder<VillagerProfession>>map(h -> h)
                    .orElse(villagerData.profession());
            villagerData = new VillagerData(type, profession, data.getIntOr("level", 1));
        });
        input.child("Brain").ifPresent(memories -> {
            readPos(memories, "job_site").ifPresent(p -> brain.setMemory(MemoryModuleType.JOB_SITE, p));
            readPos(memories, "home").ifPresent(p -> brain.setMemory(MemoryModuleType.HOME, p));
            readPos(memories, "meeting_point").ifPresent(p -> brain.setMemory(MemoryModuleType.MEETING_POINT, p));
        });
    }

    private static void writePos(ValueOutput out, String key, Optional<GlobalPos> pos) {
        pos.ifPresent(p -> {
            ValueOutput one = out.child(key);
            one.putString("dimension", p.dimension().identifier().toString());
            one.putLong("pos", p.pos().asLong());
        });
    }

    private static Optional<GlobalPos> readPos(ValueInput in, String key) {
        return in.child(key).flatMap(one -> {
            Identifier dim = Identifier.tryParse(one.getString("dimension").orElse(""));
            Optional<Long> pos = one.getLong("pos");
            if (dim == null || pos.isEmpty()) {
                return Optional.empty();
            }
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dim);
            return Optional.of(new GlobalPos(dimension, BlockPos.of(pos.get())));
        });
    }
}
