/*
 * Loads classes from the db, filters them in memory, and joins them through toDetails with their
 * type, club, trainer and the user's booking. It also reads participants, visits, bookings,
 * favourites and dialog settings, and deletes classes that have ended.
 */
package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.data.*
import com.talsatro.perfectgym.util.toInstant
import io.reactivex.*
import org.threeten.bp.Instant

/** Classes joined with their type, club, trainer and the user's booking; by start. */
private fun PerfectGymDb.toDetails(classes: List<DbClasses>): List<ClassesDetails> {
    val types = loadAll<DbClassesType>().associateBy { it.id }
    val clubs = loadAll<DbClub>().associateBy { it.id }
    val trainers = loadAll<DbTrainer>().associateBy { it.id }
    // associateBy keeps one live booking per class, the last one loaded. A class with no matching
    // type, club, trainer or booking gets null in that place.
    val bookings = loadAll<DbBooking>().filter { !it.isDeleted }.associateBy { it.classId }
    return classes.sortedBy { it.startDate.toInstant() }.map {
        ClassesDetails(it, types[it.classTypeId], clubs[it.clubId], trainers[it.trainerId], bookings[it.id])
    }
}

fun PerfectGymDb.loadClassesDetails(filter: ClassesFilter): Single<List<ClassesDetails>> = Single.fromCallable {
    // A class passes when it overlaps the range, meaning it ends after from and starts before to.
    // With from 10:00 and to 12:00, a 9:00–10:30 class passes and a 12:00–13:00 class does not.
    // Empty clubIds and null classIds mean no limit, while an empty classIds list matches nothing.
    toDetails(loadAll<DbClasses>().filter {
        (filter.clubIds.isEmpty() || it.clubId in filter.clubIds) &&
            (filter.classIds == null || it.id in filter.classIds) &&
            (filter.from == null || it.endDate.toInstant() > filter.from) &&
            (filter.to == null || it.startDate.toInstant() < filter.to)
    })
}

/**
 * first throws when no class has this id, so the Single fails with NoSuchElementException.
 */
fun PerfectGymDb.loadClassDetails(classId: Long): Single<ClassesDetails> =
    Single.fromCallable { toDetails(loadAll<DbClasses>().filter { it.id == classId }).first() }

fun PerfectGymDb.loadUpcomingClassesDetails(from: Instant, companyId: Long): Single<List<ClassesDetails>> = Single.fromCallable {
    toDetails(loadAll<DbClasses>().filter { it.companyId == companyId && it.startDate.toInstant() >= from })
}

/** The participants of the class the user's visit was to. */
fun PerfectGymDb.loadParticipantsOfClasses(classesVisitId: Long): Single<List<DbClassesParticipant>> = Single.fromCallable {
    // An unknown visit id makes first throw, which fails the Single.
    val visit = loadAll<DbClassesVisit>().first { it.id == classesVisitId }
    loadAll<DbClassesParticipant>().filter { it.classId == visit.classId && !it.isDeleted }
}

fun PerfectGymDb.loadUnratedClasses(): Single<List<DbClassesVisit>> = Single.fromCallable {
    // A visit counts as unrated when no stored rating refers to its id.
    val rated = loadAll<DbClassesRating>().map { it.classesVisitId }.toSet()
    loadAll<DbClassesVisit>().filter { !it.isDeleted && !it.isRatingDismissed && it.id !in rated }
}

fun PerfectGymDb.loadBookings(): Single<List<DbBooking>> = Single.fromCallable { loadAll<DbBooking>().filter { !it.isDeleted } }

fun PerfectGymDb.loadFavouriteClasses(): Single<List<DbFavouriteClassType>> =
    Single.fromCallable { loadAll<DbFavouriteClassType>().filter { !it.isDeleted } }

fun PerfectGymDb.loadFavouriteSettings() =
    Single.fromCallable { loadAll<DbFavouritesSettings>().firstOrNull() ?: DbFavouritesSettings() }

/**
 * Favourite settings and rate-app settings each use the fixed key 1. A default object is returned
 * when none is stored.
 */
fun PerfectGymDb.saveFavouriteSettings(settings: DbFavouritesSettings) = Completable.fromAction { saveAll(listOf(settings)) { 1 } }

fun PerfectGymDb.loadRateAppDialogSettings() =
    Single.fromCallable { loadAll<DbRateAppDialogSettings>().firstOrNull() ?: DbRateAppDialogSettings() }

fun PerfectGymDb.saveRateAppDialogSettings(settings: DbRateAppDialogSettings) = Completable.fromAction { saveAll(listOf(settings)) { 1 } }

fun PerfectGymDb.clearOutdatedClasses(outdatedDatesBeforeDate: Instant): Completable = Completable.fromAction {
    // A class ending exactly at the given instant is kept.
    loadAll<DbClasses>().filter { it.endDate.toInstant() < outdatedDatesBeforeDate }.forEach { delete(DbClasses::class.java, it.id) }
}
