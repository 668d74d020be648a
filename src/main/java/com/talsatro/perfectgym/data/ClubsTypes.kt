/*
 * Models club data: db rows for clubs and their per-club records (limits, photos, contacts,
 * equipment, opening hours with date exceptions, URLs), trainers and their club links, and the
 * user's favourite clubs and trainers. It adds the joined ClubDetails, the check-in QR code reply
 * and the output streams of the clubs, trainers, home-club and check-in features. Per-club rows
 * point to their club by clubId and carry an isDeleted flag that defaults to false.
 */
package com.talsatro.perfectgym.data

import com.talsatro.perfectgym.util.Optional
import io.reactivex.Observable

// Times of day are ISO local times ("06:00"), days ISO dates, dayOfWeek 1 (Monday) to 7 (Sunday).
data class DbClub(val id: Long, val companyId: Long, val name: String, val isDeleted: Boolean = false)

data class DbClubLimit(val id: Long, val clubId: Long, val limit: Int, val isDeleted: Boolean = false)

data class DbClubPhoto(val id: Long, val clubId: Long, val url: String, val isDeleted: Boolean = false)

data class DbContact(val id: Long, val clubId: Long, val value: String, val isDeleted: Boolean = false)

data class DbEquipment(val id: Long, val clubId: Long, val name: String, val isDeleted: Boolean = false)

/**
 * With the formats above, dayOfWeek 3, openTime "06:00" and closeTime "22:00" read as Wednesday
 * from 6:00 to 22:00.
 */
data class DbOpeningHours(
    val id: Long,
    val clubId: Long,
    val dayOfWeek: Int,
    val openTime: String,
    val closeTime: String,
    val isDeleted: Boolean = false
)

/** Other hours on one date (no times: closed). */
data class DbOpeningHoursException(
    val id: Long,
    val clubId: Long,
    val date: String,
    val openTime: String?,
    val closeTime: String?,
    val isDeleted: Boolean = false
)

data class DbTrainer(val id: Long, val name: String, val isDeleted: Boolean = false)

/**
 * A link row, one per trainer per club, so a trainer can work at several clubs.
 */
data class DbTrainerClub(val id: Long, val trainerId: Long, val clubId: Long, val isDeleted: Boolean = false)

data class DbUrl(val id: Long, val clubId: Long, val url: String, val isDeleted: Boolean = false)

/**
 * Favourites point to the club or trainer by id, one row per favourite.
 */
data class DbFavouriteClub(val id: Long, val clubId: Long, val isDeleted: Boolean = false)

data class DbFavouriteTrainer(val id: Long, val trainerId: Long, val isDeleted: Boolean = false)

/** A club with its data; opening hours and exceptions of the days loaded only. */
data class ClubDetails(
    val club: DbClub,
    val companyId: Long,
    val openingHours: List<DbOpeningHours>,
    val openingHoursExceptions: List<DbOpeningHoursException>,
    val limits: List<DbClubLimit>,
    val photos: List<DbClubPhoto>,
    val contacts: List<DbContact>,
    val equipment: List<DbEquipment>,
    val urls: List<DbUrl>,
    val trainers: List<DbTrainer>
)

/** expiresAt: the instant (ISO-8601) the code stops being valid. */
data class GenerateQrCodeResponse(val code: String, val expiresAt: String)

/**
 * One club's count; ClubsAppOutput gives the same data for many clubs as a map from club id to
 * count.
 */
data class PeopleInClub(val clubId: Long, val count: Int)

/**
 * The selected and home club details are Optional and may be empty; peopleInClubsS maps club id to
 * count.
 */
data class ClubsAppOutput(
    val currentFullListS: Observable<List<DbClub>>,
    val selectedClubDetailsS: Observable<Optional<ClubDetails>>,
    val homeClubDetailsS: Observable<Optional<ClubDetails>>,
    val peopleInClubsS: Observable<Map<Long, Int>>,
    val dbChangeS: Observable<Unit>
)

/**
 * favouriteTrainerIdsS is a Set, so each trainer id appears at most once.
 */
data class TrainersAppOutput(
    val selectedTrainerS: Observable<Optional<DbTrainer>>,
    val favouriteTrainerIdsS: Observable<Set<Long>>,
    val dbChangeS: Observable<Unit>
)

/**
 * peopleInClubS is Optional, so it may be empty; isOpenS is a plain flag.
 */
data class HomeClubAppOutput(
    val homeClubS: Observable<Optional<ClubDetails>>,
    val peopleInClubS: Observable<Optional<Int>>,
    val isOpenS: Observable<Boolean>
)

/**
 * The current QR code and its expiry, empty when there is none to show.
 */
data class CheckInAppOutput(val qrCodeS: Observable<Optional<GenerateQrCodeResponse>>)
