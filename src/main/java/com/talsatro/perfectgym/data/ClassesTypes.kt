/*
 * Defines classes data as stored locally and as shown to the UI: row types mirroring the db, the
 * joined ClassesDetails view, the ClassesFilter that picks which classes appear, and the output
 * streams of the classes, favourite-classes, favourites-settings and rate-app features. Rows keep
 * their dates as strings, while the filter works in Instant.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.appresult.Failure
import io.reactivex.Observable
import org.threeten.bp.Instant

/**
 * Start and end stay as strings; trainerId is null when the class has no trainer set.
 */
data class DbClasses(
    val id: Long,
    val companyId: Long,
    val clubId: Long,
    val classTypeId: Long,
    val trainerId: Long?,
    val startDate: String,
    val endDate: String
)

data class DbClassesType(val id: Long, val name: String)
data class DbClassesTag(val id: Long)
data class DbClassesTypeTag(val id: Long)
data class DbClassesTypesRatingSummary(val id: Long)
/**
 * With both flags defaulting to false, a row built without them is a visit that is neither
 * dismissed nor deleted.
 */
data class DbClassesVisit(val id: Long, val classId: Long, val isRatingDismissed: Boolean = false, val isDeleted: Boolean = false)
data class DbClassesParticipant(val id: Long, val classId: Long, val isDeleted: Boolean = false)
/**
 * A rating points to a visit by classesVisitId, not to a class directly.
 */
data class DbClassesRating(val id: Long, val classesVisitId: Long)
data class DbBooking(val id: Long, val classId: Long, val isDeleted: Boolean = false)
/**
 * A favourite points to a class type, so it covers every class of that type.
 */
data class DbFavouriteClassType(val id: Long, val classTypeId: Long, val isDeleted: Boolean = false)

/**
 * All three default to false, so with nothing stored no list is narrowed to favourites.
 */
data class DbFavouritesSettings(
    val showOnlyFavouriteClasses: Boolean = false,
    val showOnlyFavouriteTrainers: Boolean = false,
    val showOnlyFavouriteClubs: Boolean = false
)

/** Local: the rate-app question is asked from askAfter on, until answered. */
data class DbRateAppDialogSettings(val askAfter: String? = null, val isAnswered: Boolean = false)

/**
 * Joins a class row with its type, club, trainer and the user's booking; any of the four may be
 * null.
 */
data class ClassesDetails(
    val classes: DbClasses,
    val type: DbClassesType?,
    val club: DbClub?,
    val trainer: DbTrainer?,
    val booking: DbBooking?
)

/**
 * Classes of clubIds (empty = any club) not ended at from and starting before to (null = open);
 * classIds, when given, keeps only those classes.
 */
data class ClassesFilter(
    val clubIds: List<Long>,
    val from: Instant? = null,
    val to: Instant? = null,
    val classIds: List<Long>? = null
)

data class StreamingLinkResponse(val url: String)

/**
 * classDetailsS emits a plain ClassesDetails, not an Optional as the clubs and trainers outputs
 * do; dbChangeS only signals that the db changed.
 */
data class ClassesAppOutput(
    val currentFilterS: Observable<ClassesFilter>,
    val classesS: Observable<List<ClassesDetails>>,
    val classDetailsS: Observable<ClassesDetails>,
    val upcomingClassesS: Observable<List<ClassesDetails>>,
    val participantsS: Observable<List<DbClassesParticipant>>,
    val unratedClassesS: Observable<List<DbClassesVisit>>,
    val bookingsS: Observable<List<DbBooking>>,
    val bookingInProgressS: Observable<Boolean>,
    val failureS: Observable<Failure>,
    val dbChangeS: Observable<Unit>
)

data class FavouriteClassesAppOutput(
    val favouriteClassesS: Observable<List<DbFavouriteClassType>>,
    val isBusyS: Observable<Boolean>,
    val dbChangedS: Observable<Unit>
)

/**
 * The settings stream and a Unit signal for each db change.
 */
data class FavouritesSettingsAppOutput(val settingsS: Observable<DbFavouritesSettings>, val dbChangeS: Observable<Unit>)

/**
 * shouldAskS is a single flag, derived from the stored DbRateAppDialogSettings.
 */
data class RateAppAppOutput(val shouldAskS: Observable<Boolean>, val dbChangeS: Observable<Unit>)
