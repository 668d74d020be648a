/*
 * Reads clubs, trainers and favourites from the db, leaving out rows marked deleted. It also
 * assembles a club's details for a date range in the app's time zone.
 */
package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.DI
import com.talsatro.perfectgym.data.*
import io.reactivex.*
import org.threeten.bp.Instant

private fun PerfectGymDb.clubs() = loadAll<DbClub>().filter { !it.isDeleted }

fun PerfectGymDb.loadClubs(): Single<List<DbClub>> = Single.fromCallable { clubs() }

fun PerfectGymDb.loadClub(clubId: Long): Single<DbClub> = Single.fromCallable { clubs().first { it.id == clubId } }

/** The clubs of the active companies (the model narrows them to the visible ones). */
fun PerfectGymDb.loadVisibleClubs(): Single<List<DbClub>> = Single.fromCallable {
    val companyIds = loadAll<DbCompany>().filter { it.isActive }.map { it.id }
    // The companies' ids are compared with the club's companyId in its string form.
    clubs().filter { it.companyId.toString() in companyIds }
}

/** The club with its data; opening hours and exceptions only of the days from `from` until `to`. */
fun PerfectGymDb.loadClubDetails(clubId: Long, from: Instant, to: Instant): Maybe<ClubDetails> = Maybe.fromCallable {
    clubs().firstOrNull { it.id == clubId }?.let { club ->
        val zone = DI.provideTimeZoneId()
        val first = from.atZone(zone).toLocalDate()
        // The first day is always kept; later days are kept only while their start is before to.
        // For example, Monday 15:00 to Wednesday 00:00 gives Monday and Tuesday, and a from equal
        // to to gives that one day.
        val days = generateSequence(first) { it.plusDays(1) }
            .takeWhile { it == first || it.atStartOfDay(zone).toInstant() < to }.toList()
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, and LocalDate.toString gives
        // yyyy-MM-dd. These are the forms the opening hours and exceptions are matched against.
        val weekDays = days.map { it.dayOfWeek.value }
        val dates = days.map { it.toString() }
        // Trainers are found through the club's non-deleted links and then filtered on their own
        // deleted flag. A missing or deleted club gives an empty Maybe.
        val trainerIds = loadAll<DbTrainerClub>().filter { !it.isDeleted && it.clubId == clubId }.map { it.trainerId }
        ClubDetails(
            club,
            club.companyId,
            loadAll<DbOpeningHours>().filter { !it.isDeleted && it.clubId == clubId && it.dayOfWeek in weekDays },
            loadAll<DbOpeningHoursException>().filter { !it.isDeleted && it.clubId == clubId && it.date in dates },
            loadAll<DbClubLimit>().filter { !it.isDeleted && it.clubId == clubId },
            loadAll<DbClubPhoto>().filter { !it.isDeleted && it.clubId == clubId },
            loadAll<DbContact>().filter { !it.isDeleted && it.clubId == clubId },
            loadAll<DbEquipment>().filter { !it.isDeleted && it.clubId == clubId },
            loadAll<DbUrl>().filter { !it.isDeleted && it.clubId == clubId },
            loadAll<DbTrainer>().filter { !it.isDeleted && it.id in trainerIds }
        )
    }
}

fun PerfectGymDb.loadFavouriteClubs(): Single<List<DbFavouriteClub>> =
    Single.fromCallable { loadAll<DbFavouriteClub>().filter { !it.isDeleted } }

fun PerfectGymDb.loadFavouriteTrainers(): Single<List<DbFavouriteTrainer>> =
    Single.fromCallable { loadAll<DbFavouriteTrainer>().filter { !it.isDeleted } }

fun PerfectGymDb.loadTrainer(trainerId: Long): Single<DbTrainer> =
    Single.fromCallable { loadAll<DbTrainer>().first { it.id == trainerId && !it.isDeleted } }
