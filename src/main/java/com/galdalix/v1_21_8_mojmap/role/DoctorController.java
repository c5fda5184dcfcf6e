package com.galdalix.v1_21_8_mojmap.role;

import com.galdalix.v1_21_8_mojmap.Config;
import com.galdalix.v1_21_8_mojmap.ModContent;
import com.galdalix.v1_21_8_mojmap.GaldaLix;
import com.galdalix.v1_21_8_mojmap.compat.Compat;
import com.galdalix.v1_21_8_mojmap.village.DayPhase;
import com.galdalix.v1_21_8_mojmap.village.Memorial;
import com.galdalix.v1_21_8_mojmap.village.Village;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.phys.AABB;

/**
 * Der Arzt hat zwei Aufgaben: er heilt verletzte Dorfbewohner, und morgens
 * holt er Verstorbene aus ihren Graebern zurueck ins Leben. Beides kostet
 * Vorrat aus dem Dorf.
 *
 * Das Heilen ist einfach gehalten. Der Arzt braucht keine Stille und keine
 * Gefahrenfreiheit.
 */
public final class DoctorController {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private DoctorController() {}

    /**
     * A squared distance of 9 is three blocks, used both for graves and for patients.
     */
    private static final double REACH_SQ = 9.0;

    public static void tick(Villager villager, ServerLevel world, RoleState state, long time) {
        Config cfg = Config.get();
        if (villager.isSleeping()) return;

        Village village = RoleUtil.village(villager, world, state, time);
        // Both jobs draw on village stock, so without a village the doctor does nothing.
        if (village == null) return;

        // Heilen darf, braucht aber KEINE Stille.
        if (cfg.doctorHealing && time >= state.nextHealTick) {
            if (treatSomebody(villager, world, village, cfg)) {
                // A 20-tick retry keeps the doctor checking while busy. The long interval applies
                // only when nobody needs care.
                state.nextHealTick = time + 20; // weitermachen
                return;
            }
            state.nextHealTick = time + cfg.doctorHealInterval;
        }
        // The resurrection switch gates only the revival part below.
        if (!cfg.doctorResurrection) return;

        // Outside the morning the target and count are cleared, so every morning starts with a
        // fresh revival budget.
        if (DayPhase.of(world) != DayPhase.MORNING) {
            state.targetGrave = null;
            state.revivalsThisMorning = 0;
            return;
        }
        if (state.revivalsThisMorning >= cfg.doctorRevivalsPerMorning) return;
        if (time < state.nextReviveTick) return;

        // Ohne Apothekertisch keine Wiederbelebung.
        if (RoleUtil.jobSite(villager, ModContent.APOTHECARY_TABLE) == null) return;

        Village.Grave grave = state.targetGrave;
        // A new target is picked when the held grave is no longer in the village's list.
        if (grave == null || !village.graves().contains(grave)) {
            grave = village.oldestGrave();
            state.targetGrave = grave;
        }
        if (grave == null) return;

        // A grave in an unloaded chunk is not walked to; it is kept for a later tick.
        if (!world.hasChunk(grave.pos().getX() >> 4, grave.pos().getZ() >> 4)) {
            state.targetGrave = null;
            return;
        }

        RoleUtil.lookAt(villager, grave.pos());
        if (villager.blockPosition().distSqr(grave.pos()) > REACH_SQ) {
            RoleUtil.walkToBlock(villager, grave.pos(), 0.6F);
            return;
        }

        // Erst der Vorrat, dann die Wiederbelebung.
        if (!village.takeStock(cfg.doctorRevivalCost)) {
            // Kein Vorrat: spaeter erneut versuchen.
            state.nextReviveTick = time + 200;
            return;
        }

        // The cost was already taken. On success it is spent; on failure it is returned below.
        if (revive(world, village, grave)) {
            village.eraseMemory(grave);
            state.targetGrave = null;
            state.revivalsThisMorning++;
            state.nextReviveTick = time + cfg.doctorReviveInterval;
            celebrate(world, villager, grave.pos());
        } else {
            // Wiederbelebung gescheitert. Wir verlieren das Grab, nicht den Vorrat.
            village.addStock(cfg.doctorRevivalCost);
            // A failed grave is erased, so it is never attempted again.
            village.eraseMemory(grave);
            state.targetGrave = null;
        }
    }

    /**
     * Findet den am schwersten verletzten Bewohner in der Naehe und behandelt ihn.
     *
     * @return true, solange der Arzt einen Patienten behandelt oder zu ihm unterwegs ist.
     */
    private static boolean treatSomebody(Villager doctor, ServerLevel world,
                                         Village village, Config cfg) {
        AABB box = doctor.getBoundingBox()
                .inflate(cfg.villageRadius / 2.0, 8, cfg.villageRadius / 2.0);

        Villager patient = null;
        // Starting at 1.0 counts only hurt villagers. On equal fractions the first one found is
        // kept.
        float worst = 1.0F;
        for (Villager other : world.getEntitiesOfClass(Villager.class, box,
                v -> v.isAlive() && v.getHealth() < v.getMaxHealth())) {
            float fraction = other.getHealth() / other.getMaxHealth();
            if (fraction < worst) {
                worst = fraction;
                patient = other;
            }
        }
        // At 20 max HP, 17 HP is 0.85 and is treated, while 17.2 HP is 0.86 and is not.
        if (patient == null || worst > 0.85F) return false;

        // This measures entity positions, not block positions.
        if (doctor.distanceToSqr(patient) > REACH_SQ) {
            RoleUtil.walkTo(doctor, patient.blockPosition(), 0.6F, 2);
            RoleUtil.lookAt(doctor, patient.blockPosition());
            // "Noch zu tun, aber noch unterwegs": so haelt die Pause den Heil-Takt in
            // Bewegung statt ihn zu leeren. Wer nichts mehr zu tun hat, darf warten.
            return true;
        }
        // Die Medizin kommt aus dem Dorfvorrat; ist er leer, sieht der Arzt nur zu.
        if (!village.takeStock(cfg.doctorHealCost)) return false;

        float before = patient.getHealth();
        patient.heal(cfg.doctorHealAmount);
        GaldaLix.LOGGER.info("[GaldaLix] doctor treated {} ({} -> {} HP)",
                        patient.getName().getString(),
                        before, patient.getHealth());
        world.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                patient.getX(), patient.getY(1.0), patient.getZ(), 5, 0.3, 0.3, 0.3, 0.0);
        world.playSound((Entity) null, patient.blockPosition(),
                SoundEvents.VILLAGER_WORK_CLERIC, SoundSource.NEUTRAL, 0.7F, 1.2F);

        return true;
    }

    /**
     * Holt den Verstorbenen an einer sicheren Stelle beim Grab zurueck. Ein
     * Golem kommt als Golem zurueck; ein Dorfbewohner bekommt Typ und Beruf aus
     * dem Grab, mit Beruf auf Stufe 2, sonst auf Stufe 1.
     */
    private static boolean revive(ServerLevel world, Village village, Village.Grave grave) {
        BlockPos spot = Memorial.safeSpot(world, grave.pos());
        if (spot == null) return false;

        if (grave.kind() == Village.Grave.Kind.GOLEM) {
            IronGolem golem = Compat.createIronGolem(world);
            if (golem == null) return false;
            // Adding 0.5 centres the entity on the block.
            golem.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0, 0);
            golem.setPersistenceRequired();
            return world.addFreshEntity(golem);
        }

        Villager revived = Compat.createVillager(world);
        if (revived == null) return false;
        revived.snapTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0, 0);
        ResourceKey<VillagerProfession> profession = Memorial.professionKey(grave.professionId());
        // A grave whose profession resolves comes back at level 2. Otherwise the villager comes
        // back at level 1.
        int level = profession == null ? 1 : 2;
        Compat.setTypeAndProfession(revived,
                Memorial.typeKey(grave.typeId()), profession, level);
        revived.setPersistenceRequired();
        return world.addFreshEntity(revived);
    }

    private static void celebrate(ServerLevel world, Villager doctor, BlockPos where) {
        world.sendParticles(ParticleTypes.HEART,
                where.getX() + 0.5, where.getY() + 1.0, where.getZ() + 0.5,
                12, 0.5, 0.6, 0.5, 0.0);
        world.sendParticles(ParticleTypes.END_ROD,
                where.getX() + 0.5, where.getY() + 0.5, where.getZ() + 0.5,
                20, 0.4, 0.8, 0.4, 0.02);
        world.playSound((Entity) null, where, SoundEvents.BEACON_ACTIVATE,
                SoundSource.NEUTRAL, 0.6F, 1.6F);
        world.playSound((Entity) null, doctor.blockPosition(), SoundEvents.VILLAGER_CELEBRATE,
                SoundSource.NEUTRAL, 0.8F, 1.0F);
    }
}
