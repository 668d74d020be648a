package com.talsatro.perfectgym.db

import com.talsatro.perfectgym.data.ClassesDetails
import com.talsatro.perfectgym.data.ClassesFilter
import com.talsatro.perfectgym.data.DbBooking
import com.talsatro.perfectgym.data.DbClasses
import com.talsatro.perfectgym.data.DbClassesParticipant
import com.talsatro.perfectgym.data.DbClassesRating
import com.talsatro.perfectgym.data.DbClassesTag
import com.talsatro.perfectgym.data.DbClassesType
import com.talsatro.perfectgym.data.DbClassesTypeTag
import com.talsatro.perfectgym.data.DbClassesTypesRatingSummary
import com.talsatro.perfectgym.data.DbClassesVisit
import com.talsatro.perfectgym.data.DbClub
import com.talsatro.perfectgym.data.DbFavouriteClassType
import com.talsatro.perfectgym.data.DbFavouritesSettings
import com.talsatro.perfectgym.data.DbRateAppDialogSettings
import com.talsatro.perfectgym.data.DbTrainer
import com.talsatro.perfectgym.util.toInstant
import io.reactivex.Completable
import io.reactivex.Single
import org.threeten.bp.Instant

/** Joins classes with their type, club, trainer, the user's booking, rating summary and tags; by start. */
private fun PerfectGymDb.toDetails(classes: List<DbClasses>): List<ClassesDetails> {
    if (classes.isEmpty()) return emptyList()
    val types = loadAll<DbClassesType>().associateBy { it.id }
    val clubs = loadAll<DbClub>().associateBy { it.id }
    val trainers = loadAll<DbTrainer>().associateBy { it.id }
    val bookings = loadAll<DbBooking>().filter { !it.isDeleted }.associateBy { it.classId }
    val summaries = loadAll<DbClassesTypesRatingSummary>().associateBy { it.classTypeId }
    val tags = loadAll<DbClassesTag>().associateBy { it.id }
    val typeTags = loadAll<DbClassesTypeTag>().groupBy({ it.classTypeId }) { tags[it.tagId] }
    return classes.sortedBy { it.startDate.toInstant() }.map {
        ClassesDetails(
            it,
            types[it.classTypeId],
            clubs[it.clubId],
            it.trainerId?.let { id -> trainers[id] },
            bookings[it.id],
            summaries[it.classTypeId],
            typeTags[it.classTypeId].orEmpty().filterNotNull()
        )
    }
}

fun PerfectGymDb.loadClassesDetails(filter: ClassesFilter): Single<List<ClassesDetails>> = Single.fromCallable {
    toDetails(loadAll<DbClasses>().filter {
        (filter.clubIds.isEmpty() || it.clubId in filter.clubIds) &&
            (filter.classIds == null || it.id in filter.classIds) &&
            (filter.from == null || it.endDate.toInstant() > filter.from) &&
            (filter.to == null || it.startDate.toInstant() < filter.to)
    })
}

fun PerfectGymDb.loadClassDetailsResultS(classId: Long): Single<ClassesDetails> = Single.fromCallable {
    val classes = loadAll<DbClasses>().find { it.id == classId } ?: throw NoSuchElementException("Class $classId not found")
    toDetails(listOf(classes)).first()
}

/** The company's classes starting at or after from. */
fun PerfectGymDb.loadUpcomingClassesDetails(from: Instant, companyId: Long): Single<List<ClassesDetails>> = Single.fromCallable {
    toDetails(loadAll<DbClasses>().filter { it.companyId == companyId && it.startDate.toInstant() >= from })
}

/** The participants of the class the user's visit was to. */
fun PerfectGymDb.loadParticipantsOfClasses(classesVisitsId: Long): Single<List<DbClassesParticipant>> = Single.fromCallable {
    val visit = loadAll<DbClassesVisit>().find { it.id == classesVisitsId } ?: throw NoSuchElementException("Visit $classesVisitsId not found")
    loadAll<DbClassesParticipant>().filter { it.classId == visit.classId && !it.isDeleted }
}

/** Visits neither rated nor with the rating dismissed. */
fun PerfectGymDb.loadUnratedClasses(): Single<List<DbClassesVisit>> = Single.fromCallable {
    val rated = loadAll<DbClassesRating>().map { it.classesVisitId }.toSet()
    loadAll<DbClassesVisit>().filter { !it.isDeleted && !it.isRatingDismissed && it.id !in rated }
}

fun PerfectGymDb.loadBookings(): Single<List<DbBooking>> = Single.fromCallable { loadAll<DbBooking>().filter { !it.isDeleted } }

fun PerfectGymDb.loadFavouriteClasses(): Single<List<DbFavouriteClassType>> =
    Single.fromCallable { loadAll<DbFavouriteClassType>().filter { !it.isDeleted } }

fun PerfectGymDb.loadFavouriteSettings(): Single<DbFavouritesSettings> =
    Single.fromCallable { loadAll<DbFavouritesSettings>().firstOrNull() ?: DbFavouritesSettings() }

fun PerfectGymDb.saveFavouriteSettings(settings: DbFavouritesSettings): Completable =
    Completable.fromAction { saveAll(listOf(settings)) { 1 } }

fun PerfectGymDb.loadRateAppDialogSettings(): Single<DbRateAppDialogSettings> =
    Single.fromCallable { loadAll<DbRateAppDialogSettings>().firstOrNull() ?: DbRateAppDialogSettings() }

fun PerfectGymDb.saveRateAppDialogSettings(settings: DbRateAppDialogSettings): Completable =
    Completable.fromAction { saveAll(listOf(settings)) { 1 } }

/** Deletes the classes that ended before the given time. */
fun PerfectGymDb.clearOutdatedClasses(outdatedDatesBeforeDate: Instant): Completable = Completable.fromAction {
    loadAll<DbClasses>().filter { it.endDate.toInstant() < outdatedDatesBeforeDate }.forEach { delete(DbClasses::class.java, it.id) }
}
